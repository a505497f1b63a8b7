package cn.edu.belriza.flowdroid.cmd;

import static org.junit.Assert.assertTrue;

import cn.edu.belriza.flowdroid.dextool.MD5Calculator;
import cn.edu.belriza.flowdroid.dextool.ScpHelper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that upload to and fetch from files.example, against its stand-in (stubs/fileserver),
 * reached through a hosts file and trusted through a known_hosts, as a user sets them.
 */
public class FileServerJobsTest {
	/**
	 * Shared by every test and created once, so files written by one test stay for the next.
	 */
	static RunFolder run;
	static File files;
	static Process standIn;
	/**
	 * JVM option that points the child's host lookup at the run folder's hosts file.
	 */
	static String hosts;
	/**
	 * JVM option that makes run/home the child's user.home, whose .ssh/known_hosts holds the
	 * server's key.
	 */
	static String home;

	/**
	 * Uploads each file of args[1] (comma separated) to args[2] with ScpHelper's args[0] ("put" or
	 * "putToSeafile").
	 */
	public static void main(String[] args) {
		// Sources are handled in turn with no catch here, so later sources are reached only if
		// ScpHelper returns after a failed one.
		for (String src : args[1].split(",")) {
			ScpHelper.ScpDetail detail = ScpHelper.getDefault(src, args[2]);
			// Any command other than exactly "put" goes to putToSeafile.
			if (args[0].equals("put"))
				ScpHelper.put(detail);
			else
				ScpHelper.putToSeafile(detail);
		}
		// Printed last, so tests can see from the output that main came back after its uploads,
		// failed ones included.
		System.out.println("[FileServerJobsTest] returned");
	}

	@BeforeClass
	public static void startFileServer() throws Exception {
		run = new RunFolder();
		// files is a sibling of run inside the same temporary directory and serves as the server's
		// storage folder.
		files = new File(run.dir.getParentFile(), "files");
		standIn = new ProcessBuilder("java", "-cp", "target/fileserver-lib/*",
				new File("../stubs/fileserver/FileServerStandIn.java").getAbsolutePath(), files.getPath()).inheritIO().start();
		File line = new File(files, "known_hosts_line");
		// Waits up to 150 × 200 ms = 30 s for the key line; if it never appears, the readAllBytes
		// below throws.
		for (int i = 0; i < 150 && !line.exists(); i++)
			Thread.sleep(200);
		// Then waits up to 50 × 200 ms = 10 s for port 80; the loop ends quietly on timeout.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		// The key line becomes the whole known_hosts, so the child knows only this server's key.
		run.write("home/.ssh/known_hosts", new String(Files.readAllBytes(line.toPath())));
		run.write("hosts", "127.0.0.1 files.example\n");
		// RunFolder.apk gives the package version name 1.0, which the expected names below
		// contain.
		run.apk("com.example.app", run.file("input/example.apk"));
		run.write("conf/example.conf", "PackageName=com.example.app\nPorterName=cn.edu.belriza.apiminier.ExamplePorter\n"
				+ "PorterPath=./scripts/ProjectTemplate/bin/\nApkPath=./input/example.apk\nNeedPush=false\n");
		hosts = "-Djdk.net.hosts.file=" + run.file("hosts").getPath();
		home = "-Duser.home=" + run.file("home").getPath();
	}

	@AfterClass
	public static void stopFileServer() {
		// The server process is sent a termination request but is not waited for.
		standIn.destroy();
	}

	@Test
	public void putToSeafileStoresTheFileInTheServersFolder() throws Exception {
		run.write("upload.txt", "to the cloud");
		// a missing file first: the call that fails must not hold up the next one
		String out = run.run(hosts, home, "cn.edu.belriza.flowdroid.cmd.FileServerJobsTest", "putToSeafile",
				run.file("missing.txt").getPath() + "," + run.file("upload.txt").getPath(), "/docs/");
		// putToSeafile's remote folder /docs/ ends up under seafile/ in the server's folder.
		File stored = new File(files, "seafile/docs/upload.txt");
		// out is the failure message, so a failing assertion shows what the child printed.
		assertTrue(out, stored.exists() && new String(Files.readAllBytes(stored.toPath())).equals("to the cloud"));
	}

	/**
	 * Writes conf/confName, which stays for later tests, then runs Main with the one-letter
	 * command in a child JVM that has hosts and home set.
	 */
	private String main(String command, String confName, String conf) throws Exception {
		run.write("conf/" + confName, conf);
		return run.run(hosts, home, "cn.edu.belriza.flowdroid.cmd.Main", command);
	}

	/** Answers what job printed, run with from replaced by to in conf/global.conf. */
	private String withGlobal(String from, String to, Callable<String> job) throws Exception {
		// Keeps the current text so it can be put back.
		String global = new String(Files.readAllBytes(run.file("conf/global.conf").toPath()));
		// String.replace changes every occurrence; if from is absent the job runs on the unchanged
		// conf.
		run.write("conf/global.conf", global.replace(from, to));
		try {
			return job.call();
		} finally {
			// Restored in finally, so a failing job does not leave the changed conf for other
			// tests.
			run.write("conf/global.conf", global);
		}
	}

	@Test
	public void dexPackerUploadsTheProjectZipAndProjectGeneratorImportsItByRegex() throws Exception {
		String out = main("D", "pack.conf", "TaskType=1\nPackConfList=./conf/example.conf\n");
		File projects = new File(files, "sftp/root/AppProjects");
		String[] zips = projects.list();
		// Exactly one zip, named package_version_ followed by digits, e.g. com.example.app_1.0_
		// plus a number.
		assertTrue(out, zips != null && zips.length == 1 && zips[0].matches("com\\.example\\.app_1\\.0_[0-9]+\\.zip"));
		assertTrue(out, new ZipFile(new File(projects, zips[0])).getEntry("config/com.example.app_1.0.apk") != null);

		// The Java literal yields \\. in the conf, which the program reads as \. in the regex, as
		// the "Regx:none.*\.zip" message below shows.
		String regex = "ApkPath=Server139://root/AppProjects/com\\\\.example\\\\.app_1\\\\.0_.*\\\\.zip\n";
		out = main("P", "projectgenerator.conf", "TaskType=0\nGenerateCode=0\n" + regex);
		assertTrue(out, run.file("input/com.example.app_1.0.zip").exists());
		assertTrue(out, new File(run.dir.getParentFile(), "com.example.app_1.0/.project").exists());
		assertTrue(out, run.file("conf/com.example.app_1.0.conf").exists());

		// A regex that matches nothing is reported together with the server path built from it.
		out = main("P", "projectgenerator.conf", "TaskType=0\nGenerateCode=0\nApkPath=Server139://root/AppProjects/none.*\\\\.zip\n");
		assertTrue(out, out.contains("Empty file, Regx:none.*\\.zip serverPath:/root/AppProjects/none.*\\.zip"));
		// A second name that the same regex matches makes the import ambiguous.
		Files.copy(new File(projects, zips[0]).toPath(), new File(projects, "com.example.app_1.0_1.zip").toPath());
		out = main("P", "projectgenerator.conf", "TaskType=0\nGenerateCode=0\n" + regex);
		assertTrue(out, out.contains("Multiple Zip File Matced") && out.contains("com.example.app_1.0_1.zip\n"));
	}

	@Test
	public void dexPackerUploadsApkAndDexAndReportsTheMissingDoc() throws Exception {
		String md5 = MD5Calculator.calMD5(run.file("input/example.apk").getPath());
		run.write("generatedlib/" + md5 + ".dex", "dex");
		// PushApk is on only for this run; withGlobal restores global.conf afterwards.
		String out = withGlobal("PushApk=false", "PushApk=true", () -> main("D", "pack.conf", "TaskType=2\nPackConfList=./conf/example.conf\n"));
		File version = new File(files, "sftp/home/transfer_user/apkAndDex/com.example.app/1.0");
		assertTrue(out, new File(version, md5 + ".dex").exists());
		assertTrue(out, version.list((d, n) -> n.matches("com\\.example\\.app_1\\.0_[0-9]+\\.apk")).length == 1);
		// The job reports the missing .md yet still reaches Done!.
		assertTrue(out, out.contains("Missing documentaion:./generatedlib/com.example.app_1.0.md") && out.contains("Done!"));
	}

	@Test
	public void traceStarterUploadsEveryPerformanceResult() throws Exception {
		run.write("trace/ptResult_a_1.zip", "a");
		run.write("trace/ptResult_b_2.zip", "b");
		// other.zip does not start with ptResult_ and must not be uploaded.
		run.write("trace/other.zip", "c");
		String out = main("T", "tracestarter.conf", "TaskType=5\nPackageName=com.example.app\n");
		String[] uploaded = new File(files, "sftp/PTResult").list();
		// File.list gives no defined order, so the names are sorted before comparing.
		Arrays.sort(uploaded);
		assertTrue(out, Arrays.asList(uploaded).equals(Arrays.asList("ptResult_a_1.zip", "ptResult_b_2.zip")));
	}

	@Test
	public void putStoresEachFileAndEndsItsSessions() throws Exception {
		run.write("put/a.txt", "a");
		run.write("put/b.txt", "b");
		// the JVM ends only when no session thread is left running
		String out = run.run(hosts, home, "cn.edu.belriza.flowdroid.cmd.FileServerJobsTest", "put",
				run.file("put/a.txt").getPath() + "," + run.file("put/b.txt").getPath(), "/put/");
		assertTrue(out, Arrays.asList(new File(files, "sftp/put").list()).containsAll(Arrays.asList("a.txt", "b.txt")));
	}

	@Test
	public void aWrongPasswordOrUnknownHostKeyFailsWithTheLibrarysError() throws Exception {
		run.write("refused.txt", "refused");
		// Only this child sees the changed password line.
		String out = withGlobal("Password=<PASSWORD>", "Password=wrong", () -> run.run(hosts, home, "cn.edu.belriza.flowdroid.cmd.FileServerJobsTest",
				"put", run.file("refused.txt").getPath(), "/refused/"));
		assertTrue(out, out.contains("com.jcraft.jsch.JSchException: Auth fail") && out.contains("[FileServerJobsTest] returned"));
		// An empty known_hosts in a second home leaves the server's key unknown.
		run.write("stranger/.ssh/known_hosts", "");
		out = run.run(hosts, "-Duser.home=" + run.file("stranger").getPath(), "cn.edu.belriza.flowdroid.cmd.FileServerJobsTest", "put",
				run.file("refused.txt").getPath(), "/refused/");
		assertTrue(out, out.contains("com.jcraft.jsch.JSchException: reject HostKey: files.example") && out.contains("[FileServerJobsTest] returned"));
		// Neither refused attempt created the remote folder.
		assertTrue(!new File(files, "sftp/refused").exists());
	}
}
