package cn.edu.belriza.flowdroid.dextool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Calculator {
	/**
	 * Lower-case hex MD5 of the file's bytes, or null when it can't be read.
	 */
	public static String calMD5(String path) {
		if (path == null)
			return null;
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buff = new byte[10240];
			int len;
			while ((len = in.read(buff)) > 0) {
				md.update(buff, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			System.out.println("[MD5Calculator] can't read:" + path);
			return null;
		}
	}
}
