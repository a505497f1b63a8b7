/*
 * Runs the phone-facing jobs (Main D, T and P, and direct PhoneHelper calls) in child JVMs against
 * a process from stubs/phone that listens on PhoneHelper.PORT. That process keeps the phone's
 * files in a phone folder beside run. startPhone installs two apks into phone/apps and copies the
 * first to input/example.apk. It then compiles ExamplePorter into the template's bin, starts the
 * process and waits for its port. Tests write confs into the shared run folder and check the files
 * the jobs leave under phone/ or run/, so a conf stays until another test rewrites it.
 */
package cn.edu.belriza.flowdroid.cmd;

import static org.junit.Assert.assertTrue;

import cn.edu.belriza.flowdroid.dextool.MD5Calculator;

import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexFileVisitor;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the phone, against the stand-in of its helper app (stubs/phone).
 */
public class PhoneJobsTest {
	static RunFolder run;
	/**
	 * Folder handed to the phone process; tests read sdcard/ under it for what the jobs pushed or
	 * dumped.
	 */
	static File phone;
	static Process standIn;

	@BeforeClass
	public static void startPhone() throws Exception {
		run = new RunFolder();
		phone = new File(run.dir.getParentFile(), "phone");
		new File(phone, "apps").mkdirs();
		run.apk("com.example.app", new File(phone, "apps/example.apk"));
		// A second installed package, later used by the annotation porter test.
		run.apk("dafasdf", new File(phone, "apps/other.apk"));
		// A byte copy, so its MD5 equals that of the apk on the phone.
		Files.copy(new File(phone, "apps/example.apk").toPath(), run.file("input/example.apk").toPath());
		// The porter classes go where example.conf's PorterPath points.
		run.compile("scripts/ProjectTemplate/bin", "scripts/ProjectTemplate/src/cn/edu/belriza/apiminier/ExamplePorter.java");
		standIn = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				new File("../stubs/phone/PhoneStandIn.java").getAbsolutePath(), phone.getPath(), run.dir.getPath())
				.inheritIO().start();
		// Up to 100 × 200 ms = 20 s; returns on the first accepted connection.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", PhoneHelper.PORT)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		// Thrown from the @BeforeClass method, so no test of the class runs.
		throw new IllegalStateException("stand-in did not start");
	}

	@AfterClass
	public static void stopPhone() {
		standIn.destroy();
	}

	/**
	 * Rewrites pack.conf and example.conf with NeedPush=true on every call, then runs pack job D
	 * with the given TaskType.
	 */
	private String packTask(int task, String packageName) throws Exception {
		run.write("conf/pack.conf", "TaskType=" + task + "\nPackConfList=./conf/example.conf\n");
		run.write("conf/example.conf", "PackageName=" + packageName + "\nPorterName=cn.edu.belriza.apiminier.ExamplePorter\n"
				+ "PorterPath=./scripts/ProjectTemplate/bin/\nApkPath=./input/example.apk\nNeedPush=true\n");
		return run.run("cn.edu.belriza.flowdroid.cmd.Main", "D");
	}

	@Test
	public void dexPackerPushesTheDexKillsTheAppAndDocumentsItsApis() throws Exception {
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		// In the view link, ${id} and ${name} become Parameter keys with "?" values; the plain
		// link has none and yields an empty block.
		run.write("template/example_" + md5, "[{\"type\":\"view\",\"app_url\":\"app://x?a=${id}&b=${name}\"},"
				+ "{\"type\":\"plain\",\"deep_link\":[{\"k\":\"v\"}]}]");
		// a data class, documented through retType, with a float, an array and fields of its own type
		run.write("node/cn/edu/belriza/apiminier/Node.java", "package cn.edu.belriza.apiminier;\n"
				+ "public class Node { public float weight; public int[] ids; public Node next; public java.util.List<Node> children; }\n");
		String porter = new String(Files.readAllBytes(run.file("scripts/ProjectTemplate/src/cn/edu/belriza/apiminier/ExamplePorter.java").toPath()));
		// Cuts the source before its last closing brace and appends an @API method plus that
		// brace, so the class gains node().
		run.write("node/cn/edu/belriza/apiminier/ExamplePorter.java", porter.substring(0, porter.lastIndexOf('}'))
				+ "@API(retType = Node.class, paramExample = \"n\") public static String node(String s) { return \"node:\" + s; } }\n");
		// Compiling into the same bin replaces the earlier ExamplePorter class.
		run.compile("scripts/ProjectTemplate/bin", "node/cn/edu/belriza/apiminier/Node.java", "node/cn/edu/belriza/apiminier/ExamplePorter.java");
		// TaskType 0 pushes the dex named by the MD5 to sdcard/apiminier and kills the app.
		String out = packTask(0, "com.example.app");
		assertTrue(out, new File(phone, "sdcard/apiminier/" + md5 + ".dex").exists());
		assertTrue(out, out.contains("success:killed com.example.app"));
		run.write("conf/tracestarter.conf", "TaskType=0\nPackageName=com.example.app\n");
		// TaskType 4 writes generatedlib/package_version.md.
		out = packTask(4, "com.example.app");
		String doc = new String(Files.readAllBytes(run.file("generatedlib/com.example.app_1.0.md").toPath()));
		assertTrue(doc, doc.contains("DataType:  echo\nAPITags: PrettyPrint, "));
		assertTrue(doc, doc.contains("Return Example:\nphone:13900000000\n"));
		assertTrue(doc, doc.contains("DataType:  node\n") && doc.contains("Return Example:\nnode:n\n"));
		// Each field is listed with its type; the List<Node> field shows as an empty bracket pair.
		for (String field : new String[] { "  weight : float\n", "  ids : int[]\n", "  next : cn.edu.belriza.apiminier.Node\n", "  children : [\n  ]\n" })
			assertTrue(doc, doc.contains(field));
		assertTrue(doc, doc.contains("LinkType:\tview\nParameter:\n{\n\tid:\"?\",\n\tname:\"?\"\n}"));
		assertTrue(doc, doc.contains("LinkType:\tplain\nParameter:\n{\n\n}"));
	}

	@Test
	public void killingAnUnknownPackageReportsTheError() throws Exception {
		// TaskType 3 on an absent package reports the error and the job still ends with Done!.
		String out = packTask(3, "com.unknown");
		assertTrue(out, out.contains("error:no such package:com.unknown"));
		assertTrue(out, out.contains("Done!"));
		// forward(package, api, argument) goes straight to the port; an unknown API yields an
		// error: answer.
		String answer = new PhoneHelper("127.0.0.1").forward("com.example.app", "nope", "x");
		assertTrue(answer, answer.startsWith("error:") && answer.contains("No such API:nope"));
		answer = new PhoneHelper("127.0.0.1").forward("com.unknown", "echo", "x");
		assertTrue(answer, answer.equals("error:no such package:com.unknown"));
	}

	@Test
	public void traceStarterListsPackagesAndAutoTraces() throws Exception {
		run.write("conf/tracestarter.conf", "TaskType=0\nPackageName=com.example.app\n");
		assertTrue(run.run("cn.edu.belriza.flowdroid.cmd.Main", "T").contains("com.example.app"));
		// TaskType 1 with AutoPull traces the app and pulls exactly one .trace into run/trace.
		run.write("conf/tracestarter.conf", "TaskType=1\nAutoPull=true\nConfPath=./conf/trace.conf\nPackageName=com.example.app\n");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "T");
		String[] pulled = run.file("trace").list((d, n) -> n.endsWith(".trace"));
		assertTrue(out, pulled.length == 1);
		assertTrue(Arrays.asList(new File(phone, "sdcard/dumpDex").list()).equals(Arrays.asList("conf.txt")));
	}

	@Test
	public void projectGeneratorMakesTheProjectThenDumpsJarAndDex() throws Exception {
		// TaskType 0 makes the project com.example.app_1.0 beside run, writes its conf and pushes
		// the dex.
		run.write("conf/projectgenerator.conf", "TaskType=0\nApkPath=./input/example.apk\nGenerateCode=0\n");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "P");
		File project = new File(run.dir.getParentFile(), "com.example.app_1.0");
		assertTrue(out, new String(Files.readAllBytes(new File(project, ".project").toPath())).contains("<name>com.example.app_1.0</name>"));
		assertTrue(out, run.file("conf/com.example.app_1.0.conf").exists());
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		assertTrue(out, new File(phone, "sdcard/apiminier/" + md5 + ".dex").exists());

		// The doubled escapes reach the program as \., so the regex matches only classes starting
		// with Test in that package.
		run.write("conf/projectgenerator.conf", "TaskType=1\nApkPath=./input/example.apk\nGenerateCode=0\n"
				+ "ClzRegxs=cn\\\\.edu\\\\.belriza\\\\.apiminier\\\\.debug\\\\.jar\\\\.Test.*\n");
		out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "P");
		// TaskType 1 leaves one jar named after the package in the project's lib.
		assertTrue(out, new File(project, "lib").list((d, n) -> n.startsWith("com.example.app_") && n.endsWith(".jar")).length == 1);

		File dexDir = new File(run.dir.getParentFile(), "dex");
		dexDir.mkdirs();
		Files.copy(run.file("generatedlib/" + md5 + ".dex").toPath(), new File(dexDir, "classes.dex").toPath());
		// aapt add runs in dexDir, so the entry in the installed apk is named classes.dex and
		// holds the generated dex.
		new ProcessBuilder("aapt", "add", new File(phone, "apps/example.apk").getPath(), "classes.dex").directory(dexDir)
				.inheritIO().start().waitFor();
		// TaskType 2 dumps into lib/com.example.app_1.0.zip.
		run.write("conf/projectgenerator.conf", "TaskType=2\nApkPath=./input/example.apk\nGenerateCode=0\n");
		out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "P");
		assertTrue(out, new File(project, "lib/com.example.app_1.0.zip").exists());
	}

	@Test
	public void traceStarterDumpsHeapAndZipsPerformanceTraces() throws Exception {
		// Each row holds the package, the apk file name and the class name; the class is
		// package.Class, e.g. one.Alpha.
		String[][] apps = { { "com.heap.one", "one", "Alpha" }, { "com.heap.two", "two", "Beta" } };
		for (String[] app : apps)
			run.apk(app[0], new File(phone, "apps/" + app[1] + ".apk"), run.dex("heap/" + app[1] + "/classes.dex",
					app[1] + "/" + app[2] + ".java", "package " + app[1] + "; public class " + app[2] + " {}"));
		for (String[] app : apps) {
			run.write("conf/tracestarter.conf", "TaskType=2\nPackageName=" + app[0] + "\n");
			String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "T");
			// Converted heap dumps start with the package name and end in _coverted.hprof.
			File[] converted = run.file("trace").listFiles((d, n) -> n.startsWith(app[0]) && n.endsWith("_coverted.hprof"));
			assertTrue(out, converted.length == 1);
			// ISO-8859-1 maps each byte to one char, so the binary dump survives the conversion to
			// String.
			String hprof = new String(Files.readAllBytes(converted[0].toPath()), StandardCharsets.ISO_8859_1);
			// Each dump must name its own app's class and not the other app's.
			assertTrue(out, hprof.startsWith("JAVA PROFILE 1.0.2\0") && hprof.contains(app[1] + "." + app[2])
					&& !hprof.contains(app == apps[0] ? "two.Beta" : "one.Alpha"));
		}
		// TaskType 4 zips the performance traces into one ptResult_ zip with 4 entries.
		run.write("conf/tracestarter.conf", "TaskType=4\nPackageName=com.example.app\n");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "T");
		File[] zips = run.file("trace").listFiles((d, n) -> n.startsWith("ptResult_com.example.app_"));
		assertTrue(out, zips.length == 1 && new java.util.zip.ZipFile(zips[0]).size() == 4);
	}

	@Test
	public void dexPackerPacksAndPushesTheCommonLib() throws Exception {
		// bin gets the program's classes plus iasgson's as the packing input.
		run.fillBin();
		// TaskType 5 packs bin into yancloudpub.dex on the phone.
		String out = packTask(5, "com.example.app");
		List<String> classes = new ArrayList<String>();
		// Names come as type descriptors of the form L...; and returning null skips each class's
		// members.
		new DexFileReader(Files.readAllBytes(new File(phone, "sdcard/apiminier/yancloudpub.dex").toPath())).accept(new DexFileVisitor() {
			@Override
			public DexClassVisitor visit(int access, String name, String superClass, String[] interfaces) {
				classes.add(name);
				return null;
			}
		});
		assertTrue(out, classes.containsAll(Arrays.asList("Lcn/edu/belriza/apiminier/ContextService;", "Lcn/edu/belriza/apiminier/DorreLio;",
				"Lcom/dorrelio/android/manager/ConnectService;", "Lcom/google/iasgson/Gson;")));
		// No class from flowdroid or from apiminier/debug may be packed.
		for (String name : classes)
			assertTrue(name, !name.contains("flowdroid") && !name.contains("apiminier/debug"));
	}

	@Test
	public void annotationExamplePorterCallsItsApisOnThePhone() throws Exception {
		// dafasdf is the second apk that startPhone installed.
		run.write("conf/annotation.conf", "PackageName=dafasdf\nPorterName=cn.edu.belriza.apiminier.semantics.AnnotationExamplePorter\n"
				+ "PorterPath=./annotation/\nApkPath=./input/example.apk\nNeedPush=false\n");
		run.write("annotation/porter.txt", "the porter is in the program itself");
		run.write("conf/pack.conf", "TaskType=0\nPackConfList=./conf/annotation.conf\n");
		// With NeedPush=false the pack leaves generatedlib/<md5>.jar, which is deleted in finally
		// so later tests do not see it.
		run.run("cn.edu.belriza.flowdroid.cmd.Main", "D");
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		File jar = run.file("generatedlib/" + md5 + ".jar");
		try {
			// dorrelio.ip points the porter at 127.0.0.1.
			String out = run.run("-Ddorrelio.ip=127.0.0.1", "cn.edu.belriza.apiminier.semantics.AnnotationExamplePorter");
			assertTrue(out, out.contains("{\"phone\":\"139000000001\"}"));
			assertTrue(out, !out.contains("error:"));
		} finally {
			jar.delete();
		}
	}
}
