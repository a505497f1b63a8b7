/*
 * STAND-IN for the phone and its helper app (a device, not rebuilt here). It is a plain HTTP
 * server on 127.0.0.1 speaking PhoneHelper's protocol (POST /<command>?<params>) on PhoneHelper's
 * port 1727, and DorreLioGet's on 1728. A folder plays the phone:
 *   <phoneDir>/sdcard/   plays /sdcard
 *   <phoneDir>/apps/     the "installed" apps: their apks, package names read with aapt
 * Porter calls (forward) run the project's own DorreLio.get with the newest packed porter jar
 * <runDir>/generatedlib/<md5>.jar on the class path. dumpHeap writes a heap dump of the app's
 * classes in Android's format, which hprof-conv converts.
 *
 * Run: java -cp run/yanclouddev.jar stubs/phone/PhoneStandIn.java <phoneDir> <runDir>
 */
import cn.edu.belriza.apiminier.debug.TraceConf;
import cn.edu.belriza.apiminier.debug.jar.JarGenerator;

import com.google.iasgson.Gson;
import com.google.iasgson.JsonElement;
import com.google.iasgson.JsonParser;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexFileVisitor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Routes each request by its path: getFile streams the file bytes, while every other command goes
 * through answer, whose "error:" prefix is turned into status 500 with the prefix removed. Paths
 * are confined by phoneFile to /sdcard under phoneDir. installed() runs aapt on every apk each
 * time it is called. The state shared between calls is dumpJarConf, which setDumpJarConf replaces
 * and dumpJar reads, so a dumpJar sent before any conf matches no classes.
 */
public class PhoneStandIn {
	static File phoneDir;
	static File runDir;
	static Map<String, String> dumpJarConf = new HashMap<>();

	public static void main(String[] args) throws Exception {
		phoneDir = new File(args[0]).getAbsoluteFile();
		runDir = new File(args.length > 1 ? args[1] : ".").getAbsoluteFile();
		new File(phoneDir, "sdcard/dumpDex").mkdirs();
		new File(phoneDir, "apps").mkdirs();
		for (int port : new int[] { 1727, 1728 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", PhoneStandIn::handle);
			server.start();
		}
		System.out.println("[PhoneStandIn] listening on 127.0.0.1:1727 and 1728, phone folder " + phoneDir);
	}

	static void handle(HttpExchange ex) {
		try {
			String cmd = ex.getRequestURI().getPath().substring(1);
			Map<String, String> p = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (cmd.equals("getFile")) {
				File f = phoneFile(p.get("path"));
				if (!f.isFile()) {
					reply(ex, 404, "no such file:" + p.get("path"));
					return;
				}
				byte[] data = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, data.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(data);
				}
				return;
			}
			String ret = answer(cmd, p, body);
			reply(ex, ret.startsWith("error:") ? 500 : 200, ret.startsWith("error:") ? ret.substring(6) : ret);
		} catch (Throwable e) {
			System.out.println("[PhoneStandIn] " + e);
			try {
				reply(ex, 500, String.valueOf(e));
			} catch (Exception ignored) {
			}
		}
	}

	static String answer(String cmd, Map<String, String> p, byte[] body) throws Exception {
		System.out.println("[PhoneStandIn] " + cmd + " " + p.keySet());
		switch (cmd) {
		case "sendFile": {
			File f = phoneFile(p.get("path"));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), body);
			return "success";
		}
		case "lsDir": {
			String[] names = phoneFile(p.get("path")).list();
			if (names == null)
				return "error:no such dir:" + p.get("path");
			Arrays.sort(names);
			return String.join("\n", names);
		}
		case "rmFile":
			return phoneFile(p.get("path")).delete() ? "success" : "error:no such file:" + p.get("path");
		case "listPackages":
			return String.join(",", installed().keySet());
		case "killApp":
			return installed().containsKey(p.get("pkg")) ? "success:killed " + p.get("pkg") : "error:no such package:" + p.get("pkg");
		case "dumpDex":
			return dumpDex(p.get("pkg"));
		case "dumpHeap": {
			File apk = installed().get(p.get("pkg"));
			if (apk == null)
				return "error:no such package:" + p.get("pkg");
			File out = dumpFile(p.get("pkg") + "_" + System.currentTimeMillis() + ".hprof");
			Files.write(out.toPath(), heapDump(apk));
			return "success:" + out.getName();
		}
		case "setDumpJarConf":
			dumpJarConf = p;
			return "success";
		case "dumpJar":
			return dumpJar(p.get("prefix"));
		case "autoTrace": {
			TraceConf conf = new Gson().fromJson(p.get("conf"), TraceConf.class);
			Files.write(dumpFile("conf.txt").toPath(), conf.getConfCode().getBytes(StandardCharsets.UTF_8));
			Files.write(dumpFile(p.get("pkg") + "_" + System.currentTimeMillis() + ".trace").toPath(),
					("trace of " + p.get("pkg") + "\n" + conf.getConfCode() + "\n").getBytes(StandardCharsets.UTF_8));
			return "stop";
		}
		case "forward":
			return forward(p.get("pkg"), p.get("method"), p.get("arg"));
		default:
			return "error:unknown command:" + cmd;
		}
	}

	static String forward(String pkg, String method, String arg) throws Exception {
		if (!installed().containsKey(pkg))
			return "error:no such package:" + pkg;
		if (method.equals("performanceTest")) {
			int i = 0;
			for (JsonElement conf : JsonParser.parseString(arg).getAsJsonObject().getAsJsonArray("confs")) {
				TraceConf tc = new Gson().fromJson(conf, TraceConf.class);
				Files.write(dumpFile(pkg + "_pt" + (i++) + ".trace").toPath(), tc.getConfCode().getBytes(StandardCharsets.UTF_8));
			}
			return "success:" + i + " traces";
		}
		File porter = newestPorterJar();
		if (porter == null)
			return "error:no packed porter in " + new File(runDir, "generatedlib");
		List<URL> urls = new ArrayList<>();
		urls.add(porter.toURI().toURL());
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(path).toURI().toURL());
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Class<?> dorreLio = loader.loadClass("cn.edu.belriza.apiminier.DorreLio");
			try {
				return (String) dorreLio.getMethod("get", String.class, String.class, String.class).invoke(null, pkg, method, arg);
			} catch (java.lang.reflect.InvocationTargetException e) {
				return "error:" + e.getCause();
			}
		}
	}

	static File newestPorterJar() {
		File[] jars = new File(runDir, "generatedlib").listFiles((d, n) -> n.matches("[0-9a-f]{32}\\.jar"));
		if (jars == null || jars.length == 0)
			return null;
		Arrays.sort(jars, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return jars[0];
	}

	static String dumpDex(String pkg) throws Exception {
		File apk = installed().get(pkg);
		if (apk == null)
			return "error:no such package:" + pkg;
		Map<String, byte[]> dexes = dexes(apk);
		for (Map.Entry<String, byte[]> dex : dexes.entrySet())
			Files.write(dumpFile(pkg + "_" + dex.getKey()).toPath(), dex.getValue());
		return "success:" + dexes.size() + " dex";
	}

	/** The apk's classes*.dex entries, by name. */
	static Map<String, byte[]> dexes(File apk) throws Exception {
		Map<String, byte[]> ret = new java.util.TreeMap<>();
		try (ZipFile zf = new ZipFile(apk)) {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().matches("classes[0-9]*\\.dex"))
					try (InputStream in = zf.getInputStream(entry)) {
						ret.put(entry.getName(), in.readAllBytes());
					}
			}
		}
		return ret;
	}

	/**
	 * A heap dump of the app as a phone writes it (JAVA PROFILE 1.0.3, 4-byte ids): a string and a
	 * load-class record for each class of its dexes, then one heap-dump segment holding the app
	 * heap's info and a sticky-class root for each class, then heap-dump end.
	 */
	static byte[] heapDump(File apk) throws Exception {
		List<String> classes = new ArrayList<>();
		for (byte[] dex : dexes(apk).values())
			new DexFileReader(dex).accept(new DexFileVisitor() {
				@Override
				public DexClassVisitor visit(int access, String name, String superClass, String[] interfaces) {
					classes.add(name.substring(1, name.length() - 1).replace('/', '.'));
					return null;
				}
			});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write("JAVA PROFILE 1.0.3\0".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(4);
		out.writeLong(System.currentTimeMillis());
		// ids: 1 is the heap's name, 2 + i class i's name, 0x10000 + i its class object
		hprofRecord(out, 0x01, hprofString(1, "app"));
		ByteArrayOutputStream heap = new ByteArrayOutputStream();
		DataOutputStream heapOut = new DataOutputStream(heap);
		heapOut.writeByte(0xFE);
		heapOut.writeInt('A');
		heapOut.writeInt(1);
		for (int i = 0; i < classes.size(); i++) {
			hprofRecord(out, 0x01, hprofString(2 + i, classes.get(i)));
			// serial, class object, stack trace serial, name
			hprofRecord(out, 0x02, ByteBuffer.allocate(16).putInt(i + 1).putInt(0x10000 + i).putInt(0).putInt(2 + i).array());
			heapOut.writeByte(0x05);
			heapOut.writeInt(0x10000 + i);
		}
		hprofRecord(out, 0x1C, heap.toByteArray());
		hprofRecord(out, 0x2C, new byte[0]);
		return bytes.toByteArray();
	}

	static byte[] hprofString(int id, String text) {
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + utf8.length).putInt(id).put(utf8).array();
	}

	static void hprofRecord(DataOutputStream out, int tag, byte[] body) throws Exception {
		out.writeByte(tag);
		out.writeInt(0);
		out.writeInt(body.length);
		out.write(body);
	}

	/**
	 * Stub classes, by the project's JarGenerator, of the classes on this stand-in's class path
	 * whose names match the regexes (ClzRegxs, comma separated) of the conf last sent.
	 */
	static String dumpJar(String prefix) throws Exception {
		String regxs = dumpJarConf.getOrDefault("clzRegxs", "");
		JarGenerator.clzRegx = regxs.split(",");
		JarGenerator.dumpCode = true;
		List<Class<?>> classes = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			List<String> names = new ArrayList<>();
			File root = new File(path);
			if (root.isDirectory()) {
				try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
					files.forEach(f -> names.add(root.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
				}
			} else if (path.endsWith(".jar")) {
				try (JarFile jar = new JarFile(path)) {
					for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();)
						names.add(e.nextElement().getName());
				}
			}
			for (String name : names) {
				if (!name.endsWith(".class") || name.contains("-"))
					continue;
				String clz = name.substring(0, name.length() - 6).replace('/', '.');
				for (String r : JarGenerator.clzRegx)
					if (!r.isEmpty() && clz.matches(r))
						classes.add(Class.forName(clz, false, PhoneStandIn.class.getClassLoader()));
			}
		}
		File out = dumpFile(prefix + ".jar");
		new JarGenerator().generate(classes.toArray(), out.getPath());
		return "success:" + out.getName() + " classes:" + classes.size();
	}

	/** Package name to apk of every apk in apps/, read with aapt. */
	static Map<String, File> installed() throws Exception {
		Map<String, File> ret = new java.util.TreeMap<>();
		File[] apks = new File(phoneDir, "apps").listFiles((d, n) -> n.endsWith(".apk"));
		if (apks == null)
			return ret;
		for (File apk : apks) {
			Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
			try (Scanner sc = new Scanner(p.getInputStream())) {
				while (sc.hasNextLine()) {
					String line = sc.nextLine();
					if (line.startsWith("package: name='"))
						ret.put(line.substring(15, line.indexOf('\'', 15)), apk);
				}
			}
			p.waitFor();
		}
		return ret;
	}

	static File dumpFile(String name) {
		return new File(phoneDir, "sdcard/dumpDex/" + name);
	}

	static File phoneFile(String path) {
		if (path == null || !path.startsWith("/sdcard/") && !path.equals("/sdcard"))
			throw new IllegalArgumentException("not on /sdcard:" + path);
		return new File(phoneDir, path.substring(1));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null)
			return map;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static void reply(HttpExchange ex, int code, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
