package cn.edu.belriza.flowdroid.cmd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * A copy of the shipped run folder in a temporary directory, where the program runs as a user runs
 * it: a separate JVM whose working directory is the folder.
 */
class RunFolder {
	final File dir;

	RunFolder() throws IOException {
		File parent = Files.createTempDirectory("yancloud").toFile();
		dir = new File(parent, "run");
		copy(new File("../run").toPath(), dir.toPath());
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (p.getFileName().toString().equals("yanclouddev.jar"))
					continue;
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	File file(String path) {
		return new File(dir, path);
	}

	void write(String path, String content) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs command and fails unless it exits with 0. */
	static void exec(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("failed:" + Arrays.toString(command));
	}

	/** Builds with aapt an apk of package pkg, version name 1.0, at out, holding the classes.dex files given. */
	void apk(String pkg, File out, File... classesDex) throws Exception {
		write("manifests/" + pkg + "/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"3\" android:versionName=\"1.0\"><application/></manifest>");
		exec("aapt", "package", "-f", "-M", file("manifests/" + pkg + "/AndroidManifest.xml").getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
		for (File dex : classesDex)
			exec("aapt", "add", "-k", out.getPath(), dex.getPath());
	}

	/** Compiles the sources (path, text, path, text...) and converts them into the dex at dexPath. */
	File dex(String dexPath, String... sources) throws Exception {
		String build = "build/" + dexPath.replaceAll("\\W", "_");
		String[] paths = new String[sources.length / 2];
		for (int i = 0; i < sources.length; i += 2) {
			write(build + "/src/" + sources[i], sources[i + 1]);
			paths[i / 2] = build + "/src/" + sources[i];
		}
		compile(build + "/bin", paths);
		exec("jar", "cf", file(build + "/classes.jar").getPath(), "-C", file(build + "/bin").getPath(), ".");
		file(dexPath).getParentFile().mkdirs();
		ProcessBuilder pb = new ProcessBuilder("sh", "scripts/dir2dex2.sh", build + "/classes.jar", file(dexPath).getPath());
		pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		pb.directory(dir).inheritIO().start().waitFor();
		return file(dexPath);
	}

	/**
	 * Fills bin/ as the README does: the program's own classes, then iasgson's.
	 */
	void fillBin() throws Exception {
		copy(new File("target/classes").toPath(), file("bin").toPath());
		Process p = new ProcessBuilder("jar", "xf", new File("../iasgson/target/iasgson-1.0.jar").getAbsolutePath(), "com")
				.directory(file("bin")).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("jar xf failed");
	}

	/**
	 * Compiles porter sources into outDir as a porter project builds them (class files for dx).
	 */
	void compile(String outDir, String... sources) {
		List<String> args = new ArrayList<String>(Arrays.asList("--release", "8", "-nowarn", "-d", file(outDir).getPath(),
				"-cp", System.getProperty("java.class.path")));
		for (String s : sources)
			args.add(file(s).getPath());
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
			throw new IllegalStateException("compile failed");
	}

	/**
	 * Runs mainClass with args in this folder and answers what it printed; JVM options
	 * ("-D...") may come before mainClass.
	 */
	String run(String... mainClassAndArgs) throws Exception {
		String cp = System.getProperty("java.class.path");
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", cp));
		cmd.addAll(Arrays.asList(mainClassAndArgs));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("CLASSPATH", cp);
		File log = File.createTempFile("run", ".log");
		pb.redirectOutput(log);
		Process p = pb.start();
		if (!p.waitFor(180, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("timed out");
		}
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}
}
