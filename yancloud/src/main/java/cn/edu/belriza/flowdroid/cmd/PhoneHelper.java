package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.TraceConf;
import cn.edu.belriza.flowdroid.dextool.FileUtil;

import com.google.iasgson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the helper app on the phone. Protocol: one HTTP POST to http://<ip>:PORT/<command>
 * per call, its parameters in the query string (UTF-8, URL-encoded) and, for sendFile, the
 * file's bytes as the body. The answer is the helper's text reply; getFile's answer is the
 * file's bytes. A failed call answers "error:<reason>".
 */
public class PhoneHelper {
	public static final int PORT = 1727;
	private final String ip;
	private final int port;

	public PhoneHelper(String ip) {
		this(ip, PORT);
	}

	public PhoneHelper(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String listPackages() {
		return call("listPackages", null, null);
	}

	public String killApp(String pkgName) {
		return call("killApp", params("pkg", pkgName), null);
	}

	public String sendFile(String localPath, String phonePath) {
		try {
			return call("sendFile", params("path", phonePath), Files.readAllBytes(new File(localPath).toPath()));
		} catch (Exception e) {
			return "error:" + e;
		}
	}

	public String lsDir(String phoneDir) {
		return call("lsDir", params("path", phoneDir), null);
	}

	/**
	 * Copies the phone's file into localDir under its own name.
	 */
	public String getFile(String phonePath, String localDir) {
		try {
			HttpURLConnection conn = open("getFile", params("path", phonePath));
			File out = new File(localDir, new File(phonePath).getName());
			try (InputStream in = conn.getInputStream(); OutputStream fout = new FileOutputStream(out, false)) {
				FileUtil.copyTo(in, fout);
			}
			return "success:" + out.getPath();
		} catch (Exception e) {
			return "error:" + e;
		}
	}

	public String rmFile(String phonePath) {
		return call("rmFile", params("path", phonePath), null);
	}

	public String dumpHeap(String pkgName) {
		return call("dumpHeap", params("pkg", pkgName), null);
	}

	public String dumpDex(String pkgName) {
		return call("dumpDex", params("pkg", pkgName), null);
	}

	public String setDumpJarConf(String pkgName, ProjectGenerator.GenConf conf) {
		return call("setDumpJarConf", params("pkg", pkgName, "genCode", String.valueOf(conf.genCode), "clzRegxs", conf.clzRegxs), null);
	}

	public String dumpJar(String pkgName, String prefix) {
		return call("dumpJar", params("pkg", pkgName, "prefix", prefix), null);
	}

	/**
	 * Sends the trace conf as Gson JSON.
	 */
	public String autoTrace(String pkgName, TraceConf conf) {
		return call("autoTrace", params("pkg", pkgName, "conf", new Gson().toJson(conf)), null);
	}

	/**
	 * Calls method of the app pkgName with arg, e.g. a porter's API with its argument.
	 */
	public String forward(String pkgName, String method, String arg) {
		return call("forward", params("pkg", pkgName, "method", method, "arg", arg), null);
	}

	private static Map<String, String> params(String... kv) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	private HttpURLConnection open(String command, Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder("http://" + ip + ":" + port + "/" + command);
		if (params != null) {
			char sep = '?';
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null)
					continue;
				sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	private String call(String command, Map<String, String> params, byte[] body) {
		try {
			HttpURLConnection conn = open(command, params);
			try (OutputStream out = conn.getOutputStream()) {
				if (body != null)
					out.write(body);
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null)
				FileUtil.copyTo(in, bytes);
			String ret = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			return conn.getResponseCode() < 400 ? ret : "error:" + ret;
		} catch (Exception e) {
			System.out.println("[PhoneHelper] " + command + " failed:" + e);
			return "error:" + e;
		}
	}
}
