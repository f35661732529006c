/*
 * Runs the FTP action codes as deliveries against one Apache FtpServer started for the whole
 * class, then checks files on both sides and the variables each action publishes. action builds
 * each action's XML from shared connection parameters plus test-specific ones, and run wraps the
 * actions in one delivery, so they execute in the given order against the same server. The server
 * home persists across tests, so each test works in its own remote subfolder or with distinct
 * names, while local is a fresh folder per test. A small SOCKS5 relay counts the connections in
 * the proxy test.
 */
package com.zenriza.engine.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** The FTP action codes against an embedded FTP/FTPS server. */
class FtpActionCodesTest {

	/**
	 * Static, so a single folder serves the whole class; it holds the server home and, beside it,
	 * the key store the server creates.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set once in start and read by action for its port, so no action can be built before start
	 * has run.
	 */
	static FtpTestServer server;
	static Path home;

	/**
	 * Per-test folder, recreated empty for each test method.
	 */
	@TempDir
	Path local;

	@BeforeAll
	static void start() throws Exception {
		home = dir.resolve("home");
		// Port 0 lets the listener pick a free port; the constructor reads the bound one back into
		// server.port.
		server = new FtpTestServer(0, home, FtpTestServer.USER, FtpTestServer.PASSWORD);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** An action on the test server; params is "NAME=value;NAME=value". */
	static String action(String name, String cls, String params, String code) {
		// name and cls go into single-quoted attributes without escaping, so they must not hold a
		// quote.
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='" + cls + "'>");
		// The defaults come first and params after; a name repeated in params yields a second
		// parameter element, and wrongPasswordFailsTheAction relies on that later FTP_PASSWORD
		// taking effect.
		String all = "FTP_HOSTNAME=127.0.0.1;FTP_PORT=" + server.port + ";FTP_USER=user;FTP_PASSWORD=secret;FTP_FILE_MODE=binary;"
				+ params;
		// split drops trailing empty pieces and the isEmpty check skips empty ones between two
		// semicolons, so params ending in ";" adds nothing.
		for (String p : all.split(";")) {
			if (!p.isEmpty()) {
				// Only the first '=' splits, so a value may itself contain '='; every non-empty
				// piece needs one.
				int eq = p.indexOf('=');
				sb.append("<parameter name='").append(p, 0, eq).append("'>").append(p.substring(eq + 1)).append("</parameter>");
			}
		}
		// Put and get actions pass null and get no code element; the exec actions pass their
		// command lines here.
		if (code != null) {
			sb.append("<code>").append(code).append("</code>");
		}
		return sb.append("</action>").toString();
	}

	/**
	 * Actions are concatenated in argument order inside one delivery named ftp.
	 */
	static Deliveries run(String... actions) throws Exception {
		return Deliveries.run("<delivery name='ftp'>" + String.join("", actions) + "</delivery>");
	}

	static String read(Path p) throws Exception {
		return Files.readString(p);
	}

	@Test
	void putSingleMultipleAndAppend() throws Exception {
		Files.createDirectories(home.resolve("in"));
		Files.writeString(local.resolve("one.txt"), "1");
		Files.writeString(local.resolve("a.csv"), "a");
		Files.writeString(local.resolve("b.csv"), "b");
		// Multi must run before Append: it puts a.csv holding "a" on the server, and Append then
		// adds local b.csv ("b") to it, giving "ab".
		Deliveries d = run(
				action("Single", "FtpPutActionCodeI", "FTP_MULTIPLE_MODE=false;FTP_REMOTE_PATH=in;FTP_LOCAL_PATH=" + local
						+ ";FTP_LOCAL_FILENAME=one.txt;FTP_REMOTE_FILENAME=uno.txt;DELETE_FILE_AFTER_TRANSFERT=true", null),
				action("Multi", "FtpPutActionCodeI", "FTP_REMOTE_PATH=in;FTP_LOCAL_PATH=" + local + ";FTP_LOCAL_FILENAME=*.csv", null),
				action("Append", "FtpPutActionCodeI", "FTP_MULTIPLE_MODE=false;FTP_REMOTE_PATH=in;FTP_LOCAL_PATH=" + local
						+ ";FTP_LOCAL_FILENAME=b.csv;FTP_REMOTE_FILENAME=a.csv;FTP_APPEND=true", null));
		assertTrue(d.ok, d.log);
		assertEquals("1", read(home.resolve("in/uno.txt")));
		// DELETE_FILE_AFTER_TRANSFERT removes the local source once it is uploaded.
		assertFalse(Files.exists(local.resolve("one.txt")));
		assertEquals("ab", read(home.resolve("in/a.csv")));
		assertEquals("b", read(home.resolve("in/b.csv")));
		assertEquals("2", d.var("Multi/FILE_NB"));
	}

	@Test
	void getSingleWildcardsDeleteAndWait() throws Exception {
		Path src = Files.createDirectories(home.resolve("out"));
		Files.writeString(src.resolve("d1.txt"), "one");
		Files.writeString(src.resolve("d2.txt"), "two");
		Files.writeString(src.resolve("other.dat"), "x");
		// Writes late.txt 700 ms after starting, so it appears while the Wait action polls every
		// 100 ms, well inside its 10000 ms timeout.
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(700);
				Files.writeString(src.resolve("late.txt"), "late");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		late.start();
		Deliveries d = run(
				action("Single", "FtpGetActionCodeI", "FTP_MULTIPLE_MODE=false;FTP_REMOTE_PATH=out;FTP_REMOTE_FILENAME=other.dat;FTP_LOCAL_PATH="
						+ local + ";FTP_LOCAL_FILENAME=copy.dat", null),
				action("Wild", "FtpGetActionCodeI", "FTP_REMOTE_PATH=out;FTP_REMOTE_FILENAME=d?.txt;FTP_LOCAL_PATH=" + local
						+ ";DELETE_FILE_AFTER_TRANSFERT=true", null),
				action("Wait", "FtpGetActionCodeI", "FTP_REMOTE_PATH=out;FTP_REMOTE_FILENAME=la*.txt;FTP_LOCAL_PATH=" + local
						+ ";FTP_WAIT_MODE=true;FTP_WAIT_POLLINT=100;FTP_WAIT_TIMEOUT=10000", null));
		// Makes sure the writer thread has ended before the checks run.
		late.join();
		assertTrue(d.ok, d.log);
		assertEquals("x", read(local.resolve("copy.dat")));
		// A single-file get leaves the remote file in place, since no deletion was asked.
		assertTrue(Files.exists(src.resolve("other.dat")));
		assertEquals("one", read(local.resolve("d1.txt")));
		assertEquals("two", read(local.resolve("d2.txt")));
		// d?.txt matches exactly one character after d, so d1.txt and d2.txt are fetched and then
		// deleted on the server, while other.dat and late.txt are not matched.
		assertFalse(Files.exists(src.resolve("d1.txt")) || Files.exists(src.resolve("d2.txt")));
		// other.dat came down only as copy.dat; the wildcard action did not pick it up.
		assertFalse(Files.exists(local.resolve("other.dat")));
		assertEquals("2", d.var("Wild/FILE_NB"));
		assertEquals("late", read(local.resolve("late.txt")));
	}

	@Test
	void getFeedsABoundTarget() throws Exception {
		Path src = Files.createDirectories(home.resolve("bound"));
		Files.writeString(src.resolve("f1.txt"), "1");
		Files.writeString(src.resolve("f2.txt"), "2");
		// Mk names Get as its source, so it runs once per file Get downloads, with
		// :{FILE_TO_FILE}: replaced by that file's name, giving made/f1.txt and then made/f2.txt.
		Deliveries d = run(
				action("Get", "FtpGetActionCodeI", "FTP_REMOTE_PATH=bound;FTP_REMOTE_FILENAME=*.txt;FTP_LOCAL_PATH=" + local, null),
				"<action name='Mk' class='MkDirActionCodeI' source='Get'><parameter name='FILE_DIR'>" + local
						+ "/made/:{FILE_TO_FILE}:</parameter></action>");
		assertTrue(d.ok, d.log);
		assertTrue(Files.isDirectory(local.resolve("made/f1.txt")), d.log);
		assertTrue(Files.isDirectory(local.resolve("made/f2.txt")));
	}

	@Test
	void rawCommandsWithAcceptedReplyCodes() throws Exception {
		Files.createDirectories(home.resolve("raw"));
		Files.writeString(home.resolve("raw/r.txt"), "r");
		// Exec sends raw commands one per line in raw: MKD, a rename through RNFR and RNTO, then a
		// listing that RET_MESS carries. Missing and Fails send the same DELE of an absent file,
		// which the server answers with a 450 reply; FTP_MAX_ACCEPTED_RETURN_CODE=599 makes
		// Missing accept it, while Fails stops on it.
		Deliveries d = run(
				action("Exec", "FtpExecActionCodeI", "FTP_REMOTE_PATH=raw", "MKD sub\nRNFR r.txt\nRNTO s.txt\nls"),
				action("Missing", "FtpExecActionCodeI", "FTP_MAX_ACCEPTED_RETURN_CODE=599", "DELE nothing.txt"),
				action("Fails", "FtpExecActionCodeI", "", "DELE nothing.txt\nMKD never"));
		// Fails makes the whole delivery fail even though Exec and Missing pass.
		assertFalse(d.ok);
		assertTrue(Files.isDirectory(home.resolve("raw/sub")));
		assertTrue(Files.exists(home.resolve("raw/s.txt")));
		assertTrue(d.var("Exec/RET_MESS").contains("s.txt"), d.var("Exec/RET_MESS"));
		assertTrue(d.var("Missing/RET_MESS").startsWith("450"), d.var("Missing/RET_MESS"));
		assertTrue(d.log.contains("Action Missing : OK"), d.log);
		assertTrue(d.var("Fails/CORE_RET_MESS").contains("450"), d.var("Fails/CORE_RET_MESS"));
		// Fails has no remote path, so MKD never would land in the home root; its absence shows
		// that commands after the failing DELE did not run.
		assertFalse(Files.exists(home.resolve("never")));
	}

	@Test
	void commandScriptWithStatistics() throws Exception {
		Files.createDirectories(home.resolve("script"));
		Files.writeString(local.resolve("p1.txt"), "p1");
		Files.writeString(local.resolve("p2.txt"), "p2");
		Path in = local.resolve("cmds.txt");
		// Client-style commands for FromFile: switch the local folder, then fetch q1.txt as
		// back.txt.
		Files.writeString(in, "lcd " + local + "\nget q1.txt back.txt\n");
		Path out = local.resolve("replies.txt");
		// Script uploads p1.txt and p2.txt (2 bytes each), renames p1.txt to q1.txt, lists, and
		// downloads p2.txt into a name with a space, which must be quoted. Order matters: FromFile
		// needs Script's rename, and Older deletes p2.txt only after Script has fetched it.
		Deliveries d = run(
				action("Script", "FtpExecActionCodeCommandI", "FTP_REMOTE_PATH=script;FTP_OUTPUT_FILE=" + out,
						"lcd " + local + "\nmput p*.txt\nrename p1.txt q1.txt\nls\nbinary\nget p2.txt \"got 2.txt\""),
				action("FromFile", "FtpExecActionCodeCommandI", "FTP_REMOTE_PATH=script;FTP_INPUT_FILE=" + in, null),
				action("Older", "FtpExecActionCodeI2", "FTP_REMOTE_PATH=script", "pwd\ndelete p2.txt"),
				action("Fails", "FtpExecActionCodeCommandI", "FTP_REMOTE_PATH=script", "get none.txt\npwd"));
		assertFalse(d.ok);
		assertTrue(Files.exists(home.resolve("script/q1.txt")));
		assertEquals("p2", read(local.resolve("got 2.txt")));
		assertEquals("p1", read(local.resolve("back.txt")));
		// Two uploads and one download give 3 files, and 2 + 2 + 2 bytes give 6.
		assertEquals("3", d.var("Script/FILE_NB"));
		assertEquals("6", d.var("Script/BYTE_NB"));
		String ret = d.var("Script/RET_MESS");
		assertTrue(ret.contains("q1.txt") && ret.contains("p2.txt"), ret);
		// FTP_OUTPUT_FILE receives the same text as RET_MESS, followed by one line separator.
		assertEquals(ret + System.lineSeparator(), read(out));
		// pwd is Older's first command, so its reply opens RET_MESS with the remote path.
		assertTrue(d.var("Older/RET_MESS").startsWith("/script"), d.var("Older/RET_MESS"));
		assertFalse(Files.exists(home.resolve("script/p2.txt")));
		// CORE_RET_MESS names the command that failed.
		assertTrue(d.var("Fails/CORE_RET_MESS").contains("get none.txt"), d.var("Fails/CORE_RET_MESS"));
		assertFalse(Files.exists(local.resolve("none.txt")));
	}

	@Test
	void wrongPasswordFailsTheAction() throws Exception {
		// FTP_PASSWORD=wrong follows the default password in the parameter list.
		Deliveries d = run(action("Get", "FtpGetActionCodeI", "FTP_PASSWORD=wrong;FTP_REMOTE_FILENAME=*;FTP_LOCAL_PATH=" + local, null));
		assertFalse(d.ok);
		assertTrue(d.var("Get/CORE_RET_MESS").contains("login failed"), d.var("Get/CORE_RET_MESS"));
	}

	@Test
	void explicitFtpsWithATrustStore() throws Exception {
		Files.writeString(local.resolve("secure.txt"), "tls");
		// Explicit FTPS on the plain port; the server's own PKCS12 key store serves as trust
		// store, so its keytool-made certificate is accepted. The string ends in ";" so more
		// params can follow directly.
		String tls = "FTP_SECURE_PROTOCOL=TLSv1.2;FTP_IMPLICIT_FTPS=false;FTP_ENCRYPT_CHANNEL_DATA=true;FTP_PROTECTION_BUFFER_SIZE=0;TRUST_STORE="
				+ server.keyStore + ";TRUST_STORE_TYPE=PKCS12;TRUST_STORE_PASSWORD=" + FtpTestServer.STORE_PASSWORD + ";";
		Deliveries d = run(
				action("Put", "FtpPutActionCodeI", tls + "FTP_MULTIPLE_MODE=false;FTP_LOCAL_PATH=" + local
						+ ";FTP_LOCAL_FILENAME=secure.txt;FTP_REMOTE_FILENAME=secure-remote.txt", null),
				action("Get", "FtpGetActionCodeI", tls + "FTP_REMOTE_FILENAME=secure-*.txt;FTP_LOCAL_PATH=" + local, null));
		assertTrue(d.ok, d.log);
		assertEquals("tls", read(home.resolve("secure-remote.txt")));
		assertEquals("tls", read(local.resolve("secure-remote.txt")));
	}

	@Test
	void controlAndDataConnectionsGoThroughASocksProxy() throws Exception {
		Files.writeString(local.resolve("proxied.txt"), "via proxy");
		// Incremented once per tunnel the proxy opens and read after the delivery.
		AtomicInteger tunnels = new AtomicInteger();
		// Binds to the loopback on a free port; closing it at the end of the try makes accept
		// throw and ends the proxy loop.
		try (ServerSocket socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> socks5(socks, tunnels));
			// Daemon, so a proxy thread still blocked in accept does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
			String tls = "PROXY_HOST=127.0.0.1;PROXY_PORT=" + socks.getLocalPort()
					+ ";FTP_SECURE_PROTOCOL=TLS;FTP_IMPLICIT_FTPS=false;FTP_ENCRYPT_CHANNEL_DATA=true;";
			Deliveries d = run(
					action("Put", "FtpPutActionCodeI", tls + "FTP_MULTIPLE_MODE=false;FTP_LOCAL_PATH=" + local
							+ ";FTP_LOCAL_FILENAME=proxied.txt;FTP_REMOTE_FILENAME=proxied-remote.txt", null),
					action("Get", "FtpGetActionCodeI", tls + "PROXY_SOCKET_FACTORY=java;FTP_MULTIPLE_MODE=false;FTP_REMOTE_FILENAME=proxied-remote.txt;FTP_LOCAL_PATH="
							+ local, null));
			assertTrue(d.ok, d.log);
		}
		// Read after the try, once the proxy socket is closed; the file was written during the
		// delivery.
		assertEquals("via proxy", read(local.resolve("proxied-remote.txt")));
		// two control connections, the upload, the download and the listing
		assertEquals(5, tunnels.get());
	}

	/** A SOCKS5 proxy without authentication that counts its tunnels. */
	static void socks5(ServerSocket server, AtomicInteger tunnels) {
		// Each pass serves one client connection until the server socket is closed.
		while (!server.isClosed()) {
			try {
				Socket c = server.accept();
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				// SOCKS5 greeting: the version byte, then a count of methods whose bytes are read
				// and ignored.
				in.readByte();
				in.readFully(new byte[in.readByte()]);
				// Replies version 5 with method 0, no authentication.
				out.write(new byte[] { 5, 0 });
				// Skips the version, command and reserved byte of the request.
				in.readFully(new byte[3]);
				// The address type is read first; type 1 is a 4-byte IPv4 address, otherwise the
				// next byte gives a host name's length, so the two readByte calls must stay in
				// this order.
				byte[] host = new byte[in.readByte() == 1 ? 4 : in.readByte()];
				in.readFully(host);
				String name = host.length == 4 ? InetAddress.getByAddress(host).getHostAddress() : new String(host, "US-ASCII");
				// The port follows the address as an unsigned big-endian 16-bit value.
				Socket target = new Socket(name, in.readUnsignedShort());
				out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
				tunnels.incrementAndGet();
				// One pump per direction, so client and target talk independently until either
				// side ends.
				pipe(c.getInputStream(), target);
				pipe(target.getInputStream(), c);
			} catch (IOException e) {
				// closed at the end of the test
			}
		}
	}

	/**
	 * Copies from the stream to the socket on a daemon thread, then shuts down the socket's output
	 * so end of stream passes on as a half-close.
	 */
	static void pipe(InputStream from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				from.transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// the other side closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void multiplePutSkipsSubdirectories() throws Exception {
		Files.createDirectories(home.resolve("sub"));
		Files.createDirectories(local.resolve("archive"));
		Files.writeString(local.resolve("a.csv"), "a");
		Files.writeString(local.resolve("b.csv"), "b");
		// The * mask also matches the local archive folder; a FILE_NB of 2 shows that only the two
		// files were sent.
		Deliveries d = run(action("Multi", "FtpPutActionCodeI", "FTP_REMOTE_PATH=sub;FTP_LOCAL_PATH=" + local + ";FTP_LOCAL_FILENAME=*", null));
		assertTrue(d.ok, d.log);
		assertEquals("2", d.var("Multi/FILE_NB"));
		assertEquals("b", read(home.resolve("sub/b.csv")));
	}
}
