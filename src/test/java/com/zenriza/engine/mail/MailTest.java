/*
 * Runs SendMailActionCodeI and ReadMailActionCodeI deliveries against a GreenMail server that is
 * started on free ports before each test and stopped after it. Each test then checks the published
 * variables, the files written under the temp folder and the messages left on the server. send and
 * read each build one action from shared connection parameters plus pairs the test adds. Tests
 * chain these actions inside one delivery, so a read runs after the sends before it. One test
 * starts its own SSL server, one its own token endpoint, and one saves mail headers to an
 * in-memory H2 database.
 */
package com.zenriza.engine.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static com.zenriza.engine.Deliveries.action;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.zenriza.engine.Deliveries;

/** SendMail and ReadMail against GreenMail (SMTP, IMAP, POP3) on free local ports. */
class MailTest {

	/**
	 * A new server for each test, so the messages counted by getReceivedMessages come only from
	 * that test's deliveries.
	 */
	GreenMail mail;

	@TempDir
	Path dir;

	@BeforeEach
	void start() {
		// Ports 0 let the server take free ports, so the helpers read the real port numbers back
		// from mail instead of fixing them.
		mail = LocalMailServer.start(0, 0, 0);
	}

	@AfterEach
	void stop() {
		// Stopping after every test frees the ports and the mailboxes before the next test starts
		// its own server.
		mail.stop();
	}

	/**
	 * Builds a send action aimed at the SMTP port with the given sender, login and body. The ten
	 * fixed strings come first and more is appended, so send(..., "MAIL_TO", "bob@localhost")
	 * yields twelve strings.
	 */
	String send(String name, String from, String user, String password, String code, String... more) {
		String[] p = { "MAIL_HOSTNAME", "127.0.0.1", "MAIL_PORT", "" + mail.getSmtp().getPort(), "MAIL_FROM", from,
				"MAIL_USER", user, "MAIL_PASSWORD", password };
		return action(name, "SendMailActionCodeI", code, concat(p, more));
	}

	String read(String name, String protocol, String password, String... more) {
		// Any protocol other than "imap" takes the POP3 port.
		int port = protocol.equals("imap") ? mail.getImap().getPort() : mail.getPop3().getPort();
		// The reader always logs in as bob and writes to dir/in, which is where the assertions
		// look for MSG1.txt and the attachments.
		String[] p = { "MAIL_HOSTNAME", "127.0.0.1", "MAIL_PORT", "" + port, "MAIL_PROTOCOL", protocol, "MAIL_USER",
				"bob", "MAIL_PASSWORD", password, "MAIL_FILES_FOLDER", dir.resolve("in").toString() };
		return action(name, "ReadMailActionCodeI", null, concat(p, more));
	}

	/**
	 * Joins two arrays in order; with a of length 10 and b of length 4 the result has 14 slots,
	 * with b starting at index 10.
	 */
	static String[] concat(String[] a, String[] b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void sendWithAttachmentThenReadItBackOverImap() throws Exception {
		// Holds zero, a byte above 127 and the CR and LF bytes, so any text conversion of the
		// attachment would break the byte-for-byte comparison below.
		byte[] bytes = { 0, 1, 2, (byte) 200, 10, 13 };
		Path att = Files.write(dir.resolve("report.bin"), bytes);
		// nanoTime makes the database name unique per run, and DB_CLOSE_DELAY=-1 keeps the
		// in-memory database after its connections close, so Deliveries.rows can still query it.
		String db = "jdbc:h2:mem:mail" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		// ${WHO} in the body is filled from the WHO=Bob pair given to runOnH2, which is why the
		// saved body reads "Hello Bob". The subject filter "report" matches "Monthly report".
		Deliveries d = Deliveries.runOnH2(db, send("Send", "alice@localhost", "alice", "apw", "Hello ${WHO}", "MAIL_TO", "bob@localhost",
						"MAIL_SUBJECT", "Monthly report", "MAIL_ATTACH", att.toString())
				+ read("Read", "imap", "bpw", "MAIL_SUBJECT_FILTER", "report", "SQL_CONNECTION", "H2"), "WHO", "Bob");
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("Send/MAIL_NB"));
		assertEquals("1", d.var("Read/MAIL_NB"));
		assertEquals("Hello Bob", Files.readString(dir.resolve("in/MSG1.txt")).trim());
		assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("in/report.bin")));
		// read mail is deleted from the server
		assertEquals(0, mail.getReceivedMessages().length);
		// One expected row per saved header: subject, sender, action type, and the count of ATTACH
		// info rows naming report.bin, with the columns joined by |.
		assertEquals(List.of("Monthly report|alice@localhost|RECEIVE|1"), Deliveries.rows(db, "select MAIL_SUBJECT, MAIL_FROM,"
				+ " MAIL_ACT_TYPE, (select count(*) from IND_SESSION_MAIL_LST_INFO where INFO_TYPE='ATTACH' and INFO_VALUE='report.bin')"
				+ " from IND_SESSION_MAIL_HEADER"));
	}

	@Test
	void pop3FiltersHtmlBodyKeepOnServerAndNoMail() throws Exception {
		// The Html mail goes to bob with carol in copy; the Text mail comes from zed with bob only
		// in blind copy. The ^alice sender filter and the carol copy filter leave only the Html
		// mail, so one message is read and saved as MSG1.html.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ send("Html", "alice@localhost", "alice", "apw", "<p>Hi</p>", "MAIL_TO", "bob@localhost",
						"MAIL_CC", "carol@localhost", "MAIL_SUBJECT", "html", "MAIL_HTML_MODE", "true")
				+ send("Text", "zed@localhost", "alice", "apw", "plain", "MAIL_BCC", "bob@localhost", "MAIL_SUBJECT", "text")
				+ read("Read", "pop3", "bpw", "MAIL_FROM_FILTER", "^alice", "MAIL_CC_FILTER", "carol",
						"MAIL_KEEP_ON_SERVER", "true")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("Read/MAIL_NB"));
		assertEquals("<p>Hi</p>", Files.readString(dir.resolve("in/MSG1.html")).trim());
		// MSG2.txt would be the filtered-out text mail.
		assertFalse(Files.exists(dir.resolve("in/MSG2.txt")));
		// bob's two mails and carol's copy stay
		assertEquals(3, mail.getReceivedMessages().length);

		// The earlier mails stay on the server, but the subject filter "nothing" matches none of
		// them, and MAIL_NO_MAIL_ERROR turns that into a failed action.
		Deliveries none = Deliveries.run("<delivery name='d'>"
				+ read("Read", "pop3", "bpw", "MAIL_SUBJECT_FILTER", "nothing", "MAIL_NO_MAIL_ERROR", "true") + "</delivery>");
		assertFalse(none.ok);
		assertEquals("Cannot read the mail: No mail found", none.var("Read/CORE_RET_MESS"));
	}

	@Test
	void sslWithoutHostnameValidation() throws Exception {
		// dynamicPort gives the SMTPS and POP3S services free ports, apart from the plain server
		// started in start().
		GreenMail ssl = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_POP3S));
		ssl.start();
		ssl.setUser("bob@localhost", "bob", "bpw");
		try {
			// These two pairs are appended to both the send and the read parameters.
			String[] tls = { "MAIL_USE_SSL", "true", "MAIL_ENABLE_HOSTNAME_VALIDATION", "false" };
			Deliveries d = Deliveries.run("<delivery name='d'>"
					+ action("Send", "SendMailActionCodeI", "secure", concat(new String[] { "MAIL_HOSTNAME", "127.0.0.1",
							"MAIL_PORT", "" + ssl.getSmtps().getPort(), "MAIL_FROM", "x@localhost", "MAIL_TO", "bob@localhost" }, tls))
					+ action("Read", "ReadMailActionCodeI", null, concat(new String[] { "MAIL_HOSTNAME", "127.0.0.1",
							"MAIL_PORT", "" + ssl.getPop3s().getPort(), "MAIL_USER", "bob", "MAIL_PASSWORD", "bpw",
							"MAIL_FILES_FOLDER", dir.toString() }, tls))
					+ "</delivery>");
			assertTrue(d.ok, d.log);
			assertEquals("secure", Files.readString(dir.resolve("MSG1.txt")).trim());
		} finally {
			// The finally block stops this extra server even when an assertion fails.
			ssl.stop();
		}
	}

	@Test
	void wrongPasswordFailsTheAction() throws Exception {
		// alice logs in with the wrong password "bad", so the send must fail with a message
		// starting "Exception : " and deliver nothing.
		Deliveries s = Deliveries.run("<delivery name='d'>"
				+ send("Send", "alice@localhost", "alice", "bad", "x", "MAIL_TO", "bob@localhost") + "</delivery>");
		assertFalse(s.ok);
		assertTrue(s.var("Send/CORE_RET_MESS").startsWith("Exception : "), s.var("Send/CORE_RET_MESS"));
		assertEquals(0, mail.getReceivedMessages().length);
		// A read with a wrong password fails with the "Cannot read the mail: " prefix instead.
		Deliveries r = Deliveries.run("<delivery name='d'>" + read("Read", "imap", "bad") + "</delivery>");
		assertFalse(r.ok);
		assertTrue(r.var("Read/CORE_RET_MESS").startsWith("Cannot read the mail: "), r.var("Read/CORE_RET_MESS"));
	}

	@Test
	void oauth2TokenIsUsedAsThePassword() throws Exception {
		// carol's server password is the token that the endpoint returns. The login therefore
		// succeeds only when the token stands in for the password: "wrong" in the send, and no
		// password at all in the read.
		mail.setUser("carol@localhost", "carol", "tok-42");
		// A CopyOnWriteArrayList, because the handler runs on the HTTP server's threads while the
		// test thread reads the list.
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the Authorization header and body of each call, and answers with the same bearer
		// token JSON every time.
		http.createContext("/token", ex -> {
			requests.add(ex.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = "{\"access_token\":\"tok-42\",\"token_type\":\"Bearer\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			// Client-credentials settings passed to both actions through SECURITY_MD_TO_JSON.
			String json = "{\"tokenEndpoint\":\"http://127.0.0.1:" + http.getAddress().getPort()
					+ "/token\",\"flowType\":\"client_credentials\",\"clientId\":\"app\",\"clientSecret\":\"s\"}";
			Deliveries d = Deliveries.run("<delivery name='d'>"
					+ send("Send", "carol@localhost", "carol", "wrong", "via token", "MAIL_TO", "carol@localhost",
							"SECURITY_MD_TO_JSON", json)
					+ action("Read", "ReadMailActionCodeI", null, "MAIL_HOSTNAME", "127.0.0.1", "MAIL_PORT",
							"" + mail.getImap().getPort(), "MAIL_PROTOCOL", "imap", "MAIL_USER", "carol",
							"SECURITY_MD_TO_JSON", json, "MAIL_FILES_FOLDER", dir.toString())
					+ "</delivery>");
			assertTrue(d.ok, d.log);
			assertEquals("via token", Files.readString(dir.resolve("MSG1.txt")).trim());
			// fetched once (then cached), client credentials in a Basic header
			assertEquals(List.of("Basic YXBwOnM= grant_type=client_credentials"), requests);
		} finally {
			// stop(0) closes the endpoint without waiting for open exchanges.
			http.stop(0);
		}
	}

	@Test
	void subjectFolderHoldsTheBody() throws Exception {
		// With MAIL_FOLDER_OPTIONS set to subject, the mail lands in a subfolder named after its
		// subject, with the space turned into an underscore: "Monthly report" becomes
		// in/Monthly_report/MSG1.txt.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ send("Send", "alice@localhost", "alice", "apw", "body", "MAIL_TO", "bob@localhost", "MAIL_SUBJECT", "Monthly report")
				+ read("Read", "imap", "bpw", "MAIL_FOLDER_OPTIONS", "subject") + "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("body", Files.readString(dir.resolve("in/Monthly_report/MSG1.txt")).trim());
	}
}
