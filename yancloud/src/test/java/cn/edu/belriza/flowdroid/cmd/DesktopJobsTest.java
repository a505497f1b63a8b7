/*
 * Runs the desktop command-line jobs in a RunFolder and checks what each prints or writes. The
 * jobs are Main's help text, DexPacker's packing and API checks of a porter compiled against the
 * project template, the project generators, TemplatePacker, ExtractClass, the stub-jar Test and
 * PrepareDorreLioStandAlone. Most tests start a main class through RunFolder.run and pass its
 * captured log as the assertion message, so a failure shows what the job printed.
 */
package cn.edu.belriza.flowdroid.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.edu.belriza.flowdroid.dextool.MD5Calculator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DesktopJobsTest {

	@Test
	public void mainWithoutOrWithUnknownCommandPrintsHelp() {
		// System.out is swapped for a buffer and restored in finally, so both help texts are
		// captured and a failing main still leaves stdout working for later tests.
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo));
		try {
			Main.main(new String[0]);
			Main.main(new String[] { "X" });
		} finally {
			System.setOut(old);
		}
		String out = bo.toString();
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences exactly. 2 means the call with no command and the call with unknown "X" each
		// printed the usage once.
		assertEquals(2, out.split("java -jar yanclouddev.jar", -1).length - 1);
		assertTrue(out.contains("DexPacker[D]"));
	}

	private RunFolder packFolder() throws Exception {
		RunFolder run = new RunFolder();
		// The packer's outputs are named after this file's MD5, so any fixed content works here.
		run.write("input/example.apk", "not a real apk");
		return run;
	}

	@Test
	public void dexPackerPacksVerifiesTheTemplatePorter() throws Exception {
		RunFolder run = packFolder();
		// Compiles the template porter and view handler into the template's bin folder before
		// command D packs them.
		run.compile("scripts/ProjectTemplate/bin", "scripts/ProjectTemplate/src/cn/edu/belriza/apiminier/ExamplePorter.java",
				"scripts/ProjectTemplate/src/cn/edu/belriza/apiminier/ExampleViewHandler.java");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "D");
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		File jar = run.file("generatedlib/" + md5 + ".jar");
		// The packed jar must hold both the injected Constants class and the porter;
		// try-with-resources closes the ZipFile.
		try (ZipFile zf = new ZipFile(jar)) {
			assertNotNull(zf.getEntry("cn/edu/belriza/apiminier/Constants.class"));
			assertNotNull(zf.getEntry("cn/edu/belriza/apiminier/ExamplePorter.class"));
		}
		assertTrue(out, run.file("generatedlib/" + md5 + ".dex").length() > 0);
		// The verifier's report for the String type tagged Phone must appear, and no failure line.
		assertTrue(out, out.contains("verify Result, clz:Ljava/lang/String; tags:Phone"));
		assertFalse(out, out.contains("Verify Failed!"));
	}

	/**
	 * Replaces ExamplePorter with a class whose body is the given members, compiles it over the
	 * template bin and returns DexPacker's log. Each call packs a different porter in a new
	 * folder.
	 */
	private String packPorter(String body) throws Exception {
		RunFolder run = packFolder();
		run.write("bad/cn/edu/belriza/apiminier/ExamplePorter.java", "package cn.edu.belriza.apiminier;\n"
				+ "import cn.edu.belriza.apiminier.semantics.API;\n"
				+ "import cn.edu.belriza.apiminier.semantics.tag.Tag;\n"
				+ "public class ExamplePorter {\n" + body + "}\n");
		run.compile("scripts/ProjectTemplate/bin", "bad/cn/edu/belriza/apiminier/ExamplePorter.java");
		return run.run("cn.edu.belriza.flowdroid.cmd.Main", "D");
	}

	@Test
	public void apiVerifierRejectsDuplicateNamesExtraParametersAndMistypedTags() throws Exception {
		// Two @API methods named get differ only in parameter type; the verifier rejects the pair
		// by name and fails the whole pack.
		String out = packPorter("  @API public static String get(String a) { return a; }\n"
				+ "  @API public static String get(Integer a) { return null; }\n");
		assertTrue(out, out.contains("Duplicate api method name:get"));
		assertTrue(out, out.contains("Verify Failed!"));
		// An @API method must take exactly one parameter. Two or zero both report Unsupported
		// parameter number, the zero case naming the method in dex form.
		out = packPorter("  @API public static String two(String a, String b) { return a; }\n");
		assertTrue(out, out.contains("Unsupported parameter number"));
		out = packPorter("  @API public static String none() { return null; }\n");
		assertTrue(out, out.contains("Unsupported parameter number:Lcn/edu/belriza/apiminier/ExamplePorter;->none()"));
		// A self-referencing return type, Node holding a Node and a List of Node, must verify and
		// reach Done!, so the type walk has to end on cycles.
		out = packPorter("  public static class Node { public Node next; public java.util.List<Node> children; }\n"
				+ "  @API public static Node tree(String a) { return null; }\n");
		assertTrue(out, out.contains("verify Result, clz:Lcn/edu/belriza/apiminier/ExamplePorter$Node;") && !out.contains("Verify Failed!") && out.contains("Done!"));
		// A GeoCoordinate return tag on a method returning String fails the return check.
		out = packPorter("  @API(retTag=Tag.GeoCoordinate) public static String geo(String a) { return a; }\n");
		assertTrue(out, out.contains("verify return failed"));
		assertTrue(out, out.contains("Verify Failed!"));
	}

	@Test
	public void projectGeneratorsImportAZipWithDirectoryEntries() throws Exception {
		RunFolder run = new RunFolder();
		// Lays out a project tree with a class file and config/app.conf and zips it with the JDK
		// jar tool. cfM writes no manifest, and -C adds the folder's contents, including directory
		// entries.
		run.write("zipped/bin/a/A.class", "A");
		run.write("zipped/config/app.conf", "PackageName=com.z\n");
		RunFolder.exec("jar", "cfM", run.file("input/proj.zip").getPath(), "-C", run.file("zipped").getPath(), ".");
		// TaskType=0 and GenerateCode=0, with ApkPath pointing at the zip, make command P import
		// it as a project.
		run.write("conf/projectgenerator.conf", "TaskType=0\nGenerateCode=0\nApkPath=./input/proj.zip\n");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.Main", "P");
		// The project is unpacked beside the run folder under the zip's base name, and
		// conf/app.conf appears in the run folder.
		assertTrue(out, new File(run.dir.getParentFile(), "proj/bin/a/A.class").exists() && run.file("conf/app.conf").exists());
		// the Windows generator names its folder after the path up to the last backslash
		out = run.run("cn.edu.belriza.flowdroid.cmd.ProjectGenerator4Win");
		// Unlike command P, this generator's folder keeps the input/ part of ApkPath, so it lands
		// at input/proj beside the run folder.
		assertTrue(out, new File(run.dir.getParentFile(), "input/proj/bin/a/A.class").exists());
	}

	@Test
	public void templatePackerCopiesTemplateAndExtractorUnderTheApkMd5() throws Exception {
		RunFolder run = packFolder();
		// Template and extractor sources are matched by the APK's base name, example, and copied
		// under example_<md5>.
		run.write("template/example", "[deeplinks]");
		run.write("template/example_exc", "[extractor]");
		run.run("cn.edu.belriza.flowdroid.cmd.TemplatePacker");
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		assertTrue(run.file("template/example_" + md5).exists());
		assertTrue(run.file("extractor/example_" + md5).exists());
	}

	@Test
	public void extractClassPrintsTheClassesOfMethodLines() throws Exception {
		String out = new RunFolder().run("cn.edu.belriza.apiminier.debug.ExtractClass");
		assertEquals("com.example.app.MainActivity", out.trim());
	}

	@Test
	public void jarTestWritesStubClasses() throws Exception {
		RunFolder run = new RunFolder();
		// The job writes generated.jar into the run folder with the nested Test$innerClass and
		// Testable.
		run.run("cn.edu.belriza.apiminier.debug.jar.Test");
		try (ZipFile zf = new ZipFile(run.file("generated.jar"))) {
			assertNotNull(zf.getEntry("cn/edu/belriza/apiminier/debug/jar/Test$innerClass.class"));
			assertNotNull(zf.getEntry("cn/edu/belriza/apiminier/debug/jar/Testable.class"));
		}
	}

	@Test
	public void prepareStandAloneCopiesTheJarsBesideTheRunFolder() throws Exception {
		RunFolder run = new RunFolder();
		// fillBin puts the built classes in the run folder; the standalone layout's three target
		// folders are created beside it first.
		run.fillBin();
		File standAlone = new File(run.dir.getParentFile(), "DorrelioPubStandAlone");
		new File(standAlone, "generatedlib").mkdirs();
		new File(standAlone, "yanclouddev_lib").mkdirs();
		new File(standAlone, "scripts/ProjectTemplate/lib").mkdirs();
		run.run("cn.edu.belriza.flowdroid.cmd.PrepareDorreLioStandAlone");
		try (ZipFile dev = new ZipFile(new File(standAlone, "yanclouddev.jar"))) {
			assertNotNull(dev.getEntry("cn/edu/belriza/flowdroid/cmd/Main.class"));
			// The dev jar holds Main but neither the JSch classes nor a manifest.
			assertNull(dev.getEntry("com/jcraft/jsch/JSch.class"));
			assertNull(dev.getEntry("META-INF/MANIFEST.MF"));
		}
		assertTrue(new File(standAlone, "yanclouddev_lib/yancloudlib.jar").exists());
		assertTrue(new File(standAlone, "generatedlib/yancloudpub.dex").length() > 0);
	}
}
