package cn.edu.belriza.flowdroid.cmd;

import static org.junit.Assert.assertTrue;

import cn.edu.belriza.flowdroid.dextool.ScpHelper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that upload to and fetch from files.example, against its stand-in (stubs/fileserver),
 * reached through a hosts file and trusted through a known_hosts, as a user sets them.
 */
public class FileServerJobsTest {
	static RunFolder run;
	static File files;
	static Process standIn;
	static String hosts;
	static String home;

	/** Uploads args[0] with ScpHelper.putToSeafile to args[1]. */
	public static void main(String[] args) {
		ScpHelper.ScpDetail detail = ScpHelper.getDefault(args[0], args[1]);
		ScpHelper.putToSeafile(detail);
	}

	@BeforeClass
	public static void startFileServer() throws Exception {
		run = new RunFolder();
		files = new File(run.dir.getParentFile(), "files");
		standIn = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				new File("../stubs/fileserver/FileServerStandIn.java").getAbsolutePath(), files.getPath()).inheritIO().start();
		File line = new File(files, "known_hosts_line");
		for (int i = 0; i < 150 && !line.exists(); i++)
			Thread.sleep(200);
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		run.write("home/.ssh/known_hosts", new String(Files.readAllBytes(line.toPath())));
		run.write("hosts", "127.0.0.1 files.example\n");
		hosts = "-Djdk.net.hosts.file=" + run.file("hosts").getPath();
		home = "-Duser.home=" + run.file("home").getPath();
	}

	@AfterClass
	public static void stopFileServer() {
		standIn.destroy();
	}

	@Test
	public void putToSeafileStoresTheFileInTheServersFolder() throws Exception {
		run.write("upload.txt", "to the cloud");
		String out = run.run(hosts, home, "cn.edu.belriza.flowdroid.cmd.FileServerJobsTest", run.file("upload.txt").getPath(), "/docs/");
		File stored = new File(files, "seafile/docs/upload.txt");
		assertTrue(out, stored.exists() && new String(Files.readAllBytes(stored.toPath())).equals("to the cloud"));
	}
}
