/*
 * Runs the JMS send, receive and operation action codes as deliveries against an ActiveMQ broker
 * that lives for the whole class, checking the files and variables they produce. jms builds each
 * action with a shared connection setup and one queue per test, send adds message type, file mask
 * and commit defaults, and prop writes a user property element. Actions in one delivery run in
 * order, so later ones see what earlier ones sent, committed or rolled back.
 */
package com.zenriza.engine.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** The JMS action codes against an embedded ActiveMQ broker on a free local port. */
class JmsTest {

	/**
	 * Started once in startBroker and shared by all tests; url is only set once it has started.
	 */
	static BrokerService broker;
	static String url;

	@TempDir
	Path dir;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("jmstest");
		// No persistence and no JMX, so messages stay in memory and no management port opens.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 picks a free port; getConnectUri after start gives the one actually bound.
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		url = connector.getConnectUri().toString();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	/** A JMS action on queue q; params: name, value... (values may hold XML). */
	static String jms(String name, String cls, String q, String... params) {
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='" + cls + "'>");
		// The queue name goes through dynamicQueues/, which the ActiveMQ JNDI context resolves to
		// a queue of that name without prior setup. Each test uses its own queue, so messages left
		// by one do not reach another.
		String[] common = { "JMS_CONNECTION", "BROKER", "JMS_INITIAL_CONTEXT_FACTORY",
				"org.apache.activemq.jndi.ActiveMQInitialContextFactory", "JMS_PROVIDER_URL", url,
				"JMS_DESTINATION_NAME", "dynamicQueues/" + q };
		// Common parameters come first; params must hold an even count of name/value entries.
		for (String[] list : new String[][] { common, params }) {
			for (int i = 0; i < list.length; i += 2) {
				// CDATA lets a value carry setProperty or getProperty XML without escaping.
				sb.append("<parameter name='" + list[i] + "'><![CDATA[" + list[i + 1] + "]]></parameter>");
			}
		}
		return sb.append("</action>").toString();
	}

	static String send(String name, String q, String type, String file, String... more) {
		// JMS_COMMIT=true is the default; a repeat in more comes after it, and
		// operationsCommitRollbackAndOpenSessions relies on the later false taking effect.
		String[] p = { "JMS_MESSAGE_TYPE", type, "IN_FILE_MASK", file, "JMS_COMMIT", "true" };
		String[] all = new String[p.length + more.length];
		System.arraycopy(p, 0, all, 0, p.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return jms(name, "JMSSendActionCodeI", q, all);
	}

	static String prop(String name, String value) {
		return "<setProperty name=\"" + name + "\">" + value + "</setProperty>";
	}

	@Test
	void sendThenReceiveATextMessageAndAFile() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Path out = Files.createDirectories(dir.resolve("out"));
		Files.writeString(in.resolve("a.txt"), "hello text");
		// 200 is outside the signed byte range and 10 is a line feed, so the byte-for-byte check
		// shows the body was not handled as text.
		byte[] bytes = { 0, 1, 2, (byte) 200, 10 };
		Files.write(in.resolve("b.bin"), bytes);
		// Text keeps its file, while File takes *.bin from IN_FILE_DIR and moves each sent file to
		// JMS_SENT_FILES_DIR. Receive names each file from the kind property and a message count
		// starting at 0: text-0.data, then file-1.data.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ send("Text", "q1", "TextMessage", in.resolve("a.txt").toString(), "JMS_USER_DEFINED_PROPERTIES", prop("kind", "text"))
				+ send("File", "q1", "BytesMessage", "*.bin", "IN_FILE_DIR", in.toString(), "JMS_SENT_FILES_DIR",
						dir.resolve("sent").toString(), "JMS_USER_DEFINED_PROPERTIES", prop("kind", "file"))
				+ jms("Receive", "JMSReceiveActionCodeI", "q1", "OUT_FILE_DIR", out.toString(), "OUT_FILE_PATTERN",
						"[kind]-[JMSMessageCount].data", "JMS_COMMIT", "true")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("hello text", Files.readString(out.resolve("text-0.data")));
		assertArrayEquals(bytes, Files.readAllBytes(out.resolve("file-1.data")));
		assertTrue(Files.exists(in.resolve("a.txt")), "kept by default");
		assertFalse(Files.exists(in.resolve("b.bin")), "moved to JMS_SENT_FILES_DIR");
		assertTrue(Files.exists(dir.resolve("sent/b.bin")));
	}

	@Test
	void receiveWithASelectorFeedsABoundTargetAndLeavesTheOthers() throws Exception {
		Files.writeString(dir.resolve("red.txt"), "red body");
		Files.writeString(dir.resolve("blue.txt"), "blue body");
		Path out = Files.createDirectories(dir.resolve("out"));
		// Selected takes only the blue message and passes its color as COLOR and its body as BODY
		// to Show, which echoes them with the correlation id. Rest then drains what the selector
		// left, the red message, stopping 300 ms after the last one.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ send("Red", "q2", "TextMessage", dir.resolve("red.txt").toString(), "JMS_USER_DEFINED_PROPERTIES", prop("color", "red"))
				+ send("Blue", "q2", "TextMessage", dir.resolve("blue.txt").toString(), "JMS_USER_DEFINED_PROPERTIES",
						prop("color", "blue"), "JMS_PROPERTIES", prop("JMSCorrelationID", "c-blue"))
				+ jms("Selected", "JMSReceiveActionCodeI", "q2", "JMS_MESSAGE_SELECTOR", "color = 'blue'",
						"JMS_USER_DEFINED_PROPERTIES", "<getProperty name=\"color\" sqlAlias=\"COLOR\"/>",
						"JMS_MESSAGE_CONTENT", "<getMessageContent name=\"BODY\" sqlType=\"VARCHAR\"/>", "JMS_COMMIT", "true")
				+ "<action name='Show' class='OperatingSystemActionCodeI' source='Selected'>"
				+ "<code>echo :{JMSCorrelationID}: :{COLOR}: :{BODY}:</code></action>"
				+ jms("Rest", "JMSReceiveActionCodeI", "q2", "OUT_FILE_DIR", out.toString(), "OUT_FILE_PATTERN",
						"[color].data", "JMS_RECEIVE_TIMEOUT", "300", "JMS_COMMIT", "true")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("c-blue blue blue body", d.var("Show/OS_RET_MESS").trim());
		assertEquals("red body", Files.readString(out.resolve("red.data")));
		// Only red.data was written, so the blue message was consumed by Selected.
		assertEquals(1, out.toFile().list().length);
	}

	@Test
	void receiveOnAnEmptyQueueEndsAfterItsTimeout() throws Exception {
		Path out = Files.createDirectories(dir.resolve("out"));
		// %s takes the receive timeout in milliseconds.
		String receive = jms("Receive", "JMSReceiveActionCodeI", "q3", "OUT_FILE_DIR", out.toString(),
				"OUT_FILE_PATTERN", "m.data", "JMS_RECEIVE_TIMEOUT", "%s");
		long start = System.currentTimeMillis();
		assertTrue(Deliveries.run("<delivery name='d'>" + String.format(receive, "0") + "</delivery>").ok);
		long noWait = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		assertTrue(Deliveries.run("<delivery name='d'>" + String.format(receive, "1500") + "</delivery>").ok);
		long waited = System.currentTimeMillis() - start;
		// With 1500 ms the empty receive lasts at least that long, and longer than with 0.
		assertTrue(waited >= 1500 && waited > noWait, noWait + " / " + waited);
		assertEquals(0, out.toFile().list().length);
	}

	@Test
	void operationsCommitRollbackAndOpenSessions() throws Exception {
		Files.writeString(dir.resolve("lost.txt"), "lost");
		Files.writeString(dir.resolve("kept.txt"), "kept");
		Files.writeString(dir.resolve("auto.txt"), "auto");
		Path out = Files.createDirectories(dir.resolve("out"));
		// Rollback discards Lost's uncommitted send, and Commit, which has no JMS_OPERATION,
		// publishes Kept's. Open creates session T2 with auto-acknowledge, where Auto's send is
		// delivered without a commit. Receive then finds kept first and auto second.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ send("Lost", "q4", "TextMessage", dir.resolve("lost.txt").toString(), "JMS_COMMIT", "false")
				+ jms("Rollback", "JMSOperationActionCodeI", "q4", "JMS_OPERATION", "Rollback")
				+ send("Kept", "q4", "TextMessage", dir.resolve("kept.txt").toString(), "JMS_COMMIT", "false")
				+ jms("Commit", "JMSOperationActionCodeI", "q4")
				+ jms("Open", "JMSOperationActionCodeI", "q4", "JMS_OPERATION", "opensession", "JMS_SESSION_NAME", "T2",
						"JMS_ACKNOWLEDGE_MODE", "AUTO_ACKNOWLEDGE")
				+ send("Auto", "q4", "TextMessage", dir.resolve("auto.txt").toString(), "JMS_COMMIT", "false",
						"JMS_SESSION_NAME", "T2", "JMS_ACKNOWLEDGE_MODE", "AUTO_ACKNOWLEDGE")
				+ jms("Receive", "JMSReceiveActionCodeI", "q4", "OUT_FILE_DIR", out.toString(), "OUT_FILE_PATTERN",
						"[JMSMessageCount].data", "JMS_RECEIVE_TIMEOUT", "300", "JMS_COMMIT", "true")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("kept", Files.readString(out.resolve("0.data")));
		assertEquals("auto", Files.readString(out.resolve("1.data")));
		assertEquals(2, out.toFile().list().length);

		// Both opens use the default session, which the error names T1, so the second one fails.
		Deliveries again = Deliveries.run("<delivery name='d'>"
				+ jms("Open", "JMSOperationActionCodeI", "q4", "JMS_OPERATION", "opensession")
				+ jms("Open again", "JMSOperationActionCodeI", "q4", "JMS_OPERATION", "opensession")
				+ "</delivery>");
		assertFalse(again.ok);
		assertEquals("The JMS session T1 already exists", again.var("Open again/CORE_RET_MESS"));
	}

	@Test
	void wrongSettingsFailTheAction() throws Exception {
		// toleratedError is spliced into each start tag, so every action runs and reports its own
		// error. Factory names a missing context factory, Relative gives a relative mask without
		// IN_FILE_DIR, No target has neither OUT_FILE_PATTERN nor a bound target, and Ack uses
		// AUTO while AUTO_ACKNOWLEDGE is accepted in the session test.
		String errors = "<delivery name='d'>"
				+ jms("Factory", "JMSReceiveActionCodeI", "q5", "JMS_INITIAL_CONTEXT_FACTORY", "org.example.NoSuchFactory",
						"OUT_FILE_PATTERN", dir.resolve("m.data").toString()).replace("class=", "toleratedError='true' class=")
				+ jms("Relative", "JMSSendActionCodeI", "q5", "JMS_MESSAGE_TYPE", "TextMessage", "IN_FILE_MASK", "a.txt")
						.replace("class=", "toleratedError='true' class=")
				+ jms("No target", "JMSReceiveActionCodeI", "q5").replace("class=", "toleratedError='true' class=")
				+ jms("Ack", "JMSOperationActionCodeI", "q5", "JMS_ACKNOWLEDGE_MODE", "AUTO").replace("class=", "toleratedError='true' class=")
				+ "</delivery>";
		Deliveries d = Deliveries.run(errors);
		// A tolerated failure is still logged as FAILED.
		assertTrue(d.log.contains("Action Factory : FAILED"), d.log);
		assertTrue(d.var("Factory/CORE_RET_MESS").contains("org.example.NoSuchFactory"));
		assertEquals("Without IN_FILE_DIR, IN_FILE_MASK must be an absolute path", d.var("Relative/CORE_RET_MESS"));
		assertEquals("Without OUT_FILE_PATTERN, the action must be the source of a bind", d.var("No target/CORE_RET_MESS"));
		assertEquals("Unknown JMS_ACKNOWLEDGE_MODE: AUTO", d.var("Ack/CORE_RET_MESS"));
	}

	@Test
	void exampleDeliveryRunsOnAnInProcessBroker() throws Exception {
		// DIR is passed as a variable so the example writes under this test's folder.
		Deliveries d = Deliveries.run(Files.readString(Path.of("examples/jms.deliv")), "DIR", dir.toString());
		assertTrue(d.ok, d.log);
		String[] received = dir.resolve("out").toFile().list();
		assertArrayEquals(new String[] { "demo-0.txt" }, received);
		String first = Files.readString(dir.resolve("out/demo-0.txt")).trim();
		String second = d.var("Show/OS_RET_MESS").trim();
		// The example's two messages may arrive in either order: one goes to demo-0.txt, the other
		// to Show with a demo prefix.
		assertTrue((first.equals("Hello JMS") && second.equals("demo Second message"))
				|| (first.equals("Second message") && second.equals("demo Hello JMS")), first + " / " + second);
		// Both sent files were moved to the sent folder.
		assertEquals(2, dir.resolve("sent").toFile().list().length);
	}
}
