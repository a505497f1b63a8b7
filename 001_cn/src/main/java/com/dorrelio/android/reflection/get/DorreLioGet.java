package com.dorrelio.android.reflection.get;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client that calls a porter's API on the phone: an HTTP POST to http://<ip>:<port>/forward with
 * pkg, method and arg in the query, as PhoneHelper.forward sends it. A failed call answers
 * "error:<reason>".
 */
public class DorreLioGet {
	private final String ip;
	private final int port;

	public DorreLioGet(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String get(String pkgName, String method, String arg) {
		try {
			String url = "http://" + ip + ":" + port + "/forward?pkg=" + URLEncoder.encode(pkgName, "UTF-8")
					+ "&method=" + URLEncoder.encode(method, "UTF-8") + "&arg=" + URLEncoder.encode(arg, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.flush();
			}
			boolean ok = conn.getResponseCode() < 400;
			try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
				String ret = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return ok ? ret : "error:" + ret;
			}
		} catch (Exception e) {
			return "error:" + e;
		}
	}
}
