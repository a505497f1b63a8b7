/*
 * STAND-IN for the file server files.example (it can't be had here). Built on Apache MINA SSHD:
 *   SFTP on 127.0.0.1:22 for transfer_user with the password of run/conf/global.conf, serving <dir>/sftp/
 *   as its root (so /root/AppProjects/ is <dir>/sftp/root/AppProjects/);
 *   Seafile-style HTTP on 127.0.0.1:80: POST /api2/auth-token/, GET /api2/repos/<repo>/update-link/,
 *   and the multipart upload to the link it gave, storing the file under <dir>/seafile/<parent_dir>/.
 * Its host key is kept in <dir>/hostkey.ser; the line a known_hosts needs for it is written to
 * <dir>/known_hosts_line. The name files.example reaches it through a hosts file given to the
 * program with -Djdk.net.hosts.file.
 *
 * Run: java -cp "yancloud/target/fileserver-lib/*" stubs/fileserver/FileServerStandIn.java <dir>
 */
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.server.SftpErrorStatusDataHandler;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.apache.sshd.sftp.server.SftpSubsystemEnvironment;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FileServerStandIn {
	static final String USER = "transfer_user";
	static final String PASSWORD = "<PASSWORD>";
	static final String SEAFILE_USER = "user@files.example";
	static final String token = UUID.randomUUID().toString().replace("-", "");
	static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]).getAbsoluteFile();
		File root = new File(dir, "sftp");
		root.mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey.ser").toPath());
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		// Status texts as OpenSSH's sftp-server words them ("No such file"), which clients compare.
		SftpErrorStatusDataHandler openSshTexts = new SftpErrorStatusDataHandler() {
			@Override
			public String resolveErrorMessage(SftpSubsystemEnvironment env, int id, Throwable e, int subStatus, int cmd, Object... args) {
				if (subStatus == SftpConstants.SSH_FX_NO_SUCH_FILE)
					return "No such file";
				return SftpErrorStatusDataHandler.super.resolveErrorMessage(env, id, e, subStatus, cmd, args);
			}
		};
		// A POSIX server takes "dir/" and "/./dir" as "dir", as mkdir(2) does; MINA's own resolution keeps them apart.
		SftpFileSystemAccessor posixPaths = new SftpFileSystemAccessor() {
			@Override
			public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws java.io.IOException {
				String path = remotePath.replaceAll("/(\\./)+", "/").replaceAll("(.)/+$", "$1");
				return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, path);
			}
		};
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory.Builder()
				.withSftpErrorStatusDataHandler(openSshTexts).withFileSystemAccessor(posixPaths).build()));
		sshd.start();
		KeyPair kp = keys.loadKeys(null).iterator().next();
		Files.write(new File(dir, "known_hosts_line").toPath(),
				("files.example " + PublicKeyEntry.toString(kp.getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));

		// A plain HTTP/1.1 server on a socket: like the real one it takes request targets that a
		// strict URI parser refuses (raw '<', '>' and UTF-8).
		ServerSocket http = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		// Each connection on its own thread, so that one a client leaves open holds up no other.
		Thread httpThread = new Thread(() -> {
			while (true) {
				try {
					Socket s = http.accept();
					new Thread(() -> {
						try (Socket c = s) {
							handle(c);
						} catch (Exception e) {
							System.out.println("[FileServerStandIn] " + e);
						}
					}).start();
				} catch (Exception e) {
					System.out.println("[FileServerStandIn] " + e);
				}
			}
		});
		httpThread.start();
		System.out.println("[FileServerStandIn] SFTP on 127.0.0.1:22, HTTP on 127.0.0.1:80, folder " + dir);
	}

	static void handle(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		String requestLine = readLine(in);
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int i = line.indexOf(':');
			headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		in.readFully(body);
		String path = requestLine.split(" ")[1].replaceAll("\\?.*", "");
		String auth = headers.get("authorization");
		OutputStream out = s.getOutputStream();
		if (path.equals("/api2/auth-token/")) {
			String form = new String(body, StandardCharsets.UTF_8);
			if (form.equals("username=" + SEAFILE_USER + "&password=" + PASSWORD))
				reply(out, 200, "{\"token\":\"" + token + "\"}");
			else
				reply(out, 400, "{\"non_field_errors\":[\"Unable to login with provided credentials.\"]}");
		} else if (!("Token " + token).equals(auth)) {
			reply(out, 401, "{\"detail\":\"Invalid token\"}");
		} else if (path.matches("/api2/repos/[^/]+/update-link/")) {
			reply(out, 200, "\"http://files.example/upload-api/" + UUID.randomUUID() + "\"");
		} else if (path.startsWith("/upload-api/")) {
			reply(out, 200, upload(headers.get("content-type"), body));
		} else {
			reply(out, 404, "not found");
		}
	}

	static String readLine(DataInputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Stores the multipart form's "file" part under its "parent_dir" and answers its id. */
	static String upload(String contentType, byte[] body) throws Exception {
		String boundary = "--" + contentType.replaceAll(".*boundary=", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String parentDir = "/";
		String fileName = null;
		byte[] data = null;
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0 || part.startsWith("--"))
				continue;
			String head = part.substring(0, headEnd);
			String value = part.substring(headEnd + 4, part.length() - 2);
			if (head.contains("name=\"parent_dir\"")) {
				parentDir = value;
			} else if (head.contains("name=\"file\"")) {
				fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				data = value.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (fileName == null)
			throw new IllegalArgumentException("no file part");
		File target = new File(new File(dir, "seafile"), parentDir + "/" + new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), data);
		return UUID.randomUUID().toString().replace("-", "");
	}

	static void reply(OutputStream out, int code, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Length: " + data.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.flush();
	}
}
