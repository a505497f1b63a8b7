package cn.edu.belriza.flowdroid.dextool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * File helpers shared by the desktop tools.
 */
public class FileUtil {

	/**
	 * Loads a properties file; a missing or unreadable file gives empty properties.
	 */
	public static Properties loadProp(String path) {
		Properties prop = new Properties();
		try (FileInputStream fin = new FileInputStream(path)) {
			prop.load(fin);
		} catch (IOException e) {
			System.out.println("[FileUtil] can't load:" + path + " " + e);
		}
		return prop;
	}

	/**
	 * The directory part of path is taken as is and its file part as a regex, e.g.
	 * "./conf/.*_1.0.conf". Matches come back sorted as dir + name; none gives an empty list.
	 */
	public static List<String> getFilesFromRegx(String path) {
		List<String> ret = new ArrayList<String>();
		if (path == null)
			return ret;
		int i = path.lastIndexOf('/');
		String dir = i < 0 ? "./" : path.substring(0, i + 1);
		String regx = path.substring(i + 1);
		File[] files = new File(dir).listFiles();
		if (files == null)
			return ret;
		for (File f : files) {
			if (f.getName().matches(regx))
				ret.add(dir + f.getName());
		}
		Collections.sort(ret);
		return ret;
	}

	/**
	 * The whole file as UTF-8 text, or null when it can't be read.
	 */
	public static String getContent(String path) {
		if (path == null)
			return null;
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("[FileUtil] can't read:" + path);
			return null;
		}
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Copies a file, making the target's folders; errors are printed.
	 */
	public static void copyTo(String from, String to) {
		File target = new File(to);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target, false)) {
			copyTo(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in to out; neither stream is closed.
	 */
	public static void copyTo(InputStream in, OutputStream out) throws IOException {
		byte[] buff = new byte[10240];
		int len;
		while ((len = in.read(buff)) > 0) {
			out.write(buff, 0, len);
		}
	}
}
