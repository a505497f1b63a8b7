package cn.edu.belriza.flowdroid.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files under some root folders into one zip or jar. Subclasses pick the entries
 * (accept) and may rewrite classes (transform); inject adds the Constants class.
 */
public abstract class JarPacker {
	private static final String CONSTANTS = "cn/edu/belriza/apiminier/Constants.class";
	private byte[] injected;

	/**
	 * path is the entry name relative to its root, e.g. "cn/edu/belriza/A.class".
	 */
	public abstract boolean accept(String path);

	public byte[] transform(String clzName, byte[] arr) {
		return arr;
	}

	/**
	 * Adds the class ConstantsInjector builds from constants to the jar being written.
	 */
	public void inject(Map<String, String> constants) {
		injected = ConstantsInjector.inject(constants);
	}

	/**
	 * Writes every accepted file under roots into out; returns the number of classes written.
	 */
	public int generateZip(List<String> roots, String out) {
		int count = 0;
		File outFile = new File(out);
		if (outFile.getParentFile() != null)
			outFile.getParentFile().mkdirs();
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(outFile, false))) {
			Set<String> written = new HashSet<String>();
			for (String root : roots) {
				List<File> files = new ArrayList<File>();
				listFiles(new File(root), files);
				String base = new File(root).getAbsolutePath();
				for (File f : files) {
					String name = f.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
					while (name.startsWith("/"))
						name = name.substring(1);
					if (!accept(name) || written.contains(name) || name.equals(CONSTANTS))
						continue;
					byte[] bytes = Files.readAllBytes(f.toPath());
					if (name.endsWith(".class")) {
						bytes = transform(name.substring(0, name.length() - 6), bytes);
						count++;
					}
					written.add(name);
					zout.putNextEntry(new ZipEntry(name));
					zout.write(bytes);
					zout.closeEntry();
				}
			}
			if (injected != null) {
				zout.putNextEntry(new ZipEntry(CONSTANTS));
				zout.write(injected);
				zout.closeEntry();
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("[JarPacker] " + out + " classes:" + count);
		return count;
	}

	private static void listFiles(File f, List<File> files) {
		File[] subs = f.listFiles();
		if (subs == null) {
			if (f.isFile())
				files.add(f);
			return;
		}
		java.util.Arrays.sort(subs);
		for (File sub : subs)
			listFiles(sub, files);
	}

	/**
	 * Packs ./bin/: all its classes into generatedlib/yanclouddev.jar (the desktop program, with
	 * bin/'s manifest if it has one), and the classes that porters build against, all but
	 * flowdroid's, into generatedlib/yancloudlib.jar.
	 */
	public static void main(String[] args) {
		List<String> roots = new ArrayList<String>();
		roots.add(new File("./bin/").getAbsolutePath());
		new JarPacker() {
			@Override
			public boolean accept(String path) {
				return path.endsWith(".class") || path.equals("META-INF/MANIFEST.MF");
			}
		}.generateZip(roots, "./generatedlib/yanclouddev.jar");
		new JarPacker() {
			@Override
			public boolean accept(String path) {
				return path.endsWith(".class") && !path.contains("flowdroid");
			}
		}.generateZip(roots, "./generatedlib/yancloudlib.jar");
	}
}
