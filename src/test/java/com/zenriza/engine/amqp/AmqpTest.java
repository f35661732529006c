/*
 * Tests the AMQP action codes against an embedded Qpid broker, started once for the class with one
 * in-memory virtual host and the user guest/guest. start writes the broker's JSON configuration
 * into a work folder, starts the broker and reads back the port it bound; the helpers put that
 * port into every action they build. Both tests run whole deliveries and check the variables each
 * action leaves. Queues stay in the broker across the class, so the second test can receive from
 * "empty" without declaring it again.
 */
package com.zenriza.engine.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Port;
import org.apache.qpid.server.model.SystemConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** The AMQP action codes against an embedded Qpid Broker-J (AMQP 0-9-1) on a free local port. */
class AmqpTest {

	/**
	 * Shared by the tests and main; set by start and shut down after all tests.
	 */
	static SystemLauncher broker;
	/**
	 * The port the broker bound; when 0 is asked for, the system picks a free one.
	 */
	static int port;

	@TempDir
	Path dir;

	/** Starts the broker for a try of examples/amqp.deliv: {@code AmqpTest PORT WORK_DIR}. */
	public static void main(String[] args) throws Exception {
		// Arguments are port then work folder, the reverse of start's parameters.
		start(Path.of(args[1]), Integer.parseInt(args[0]));
		System.out.println("AMQP broker on 127.0.0.1:" + port + " (guest/guest)");
	}

	@BeforeAll
	static void startBroker(@TempDir Path work) throws Exception {
		// Port 0: the broker binds any free port, read back at the end of start.
		start(work, 0);
	}

	static void start(Path work, int listenPort) throws Exception {
		Files.createDirectories(work);
		Path config = work.resolve("config.json");
		Files.writeString(config, "{\"name\":\"broker\",\"modelVersion\":\"9.0\","
				+ "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
				+ "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
				+ "\"ports\":[{\"name\":\"AMQP\",\"port\":" + listenPort + ",\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":\"plain\","
				+ "\"virtualhostaliases\":[{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
				+ "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
				+ "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}");
		// An in-memory system configuration read from the file above, startup logging kept off
		// standard output, and the work folder passed as qpid.work_dir.
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("type", "Memory");
		attributes.put("initialConfigurationLocation", config.toUri().toString());
		attributes.put("startupLoggedToSystemOut", false);
		attributes.put("context", Map.of("qpid.work_dir", work.toString()));
		// A one-element array lets the anonymous listener hand out the resolved configuration, as
		// an inner class can capture only effectively final locals.
		SystemConfig<?>[] system = new SystemConfig<?>[1];
		broker = new SystemLauncher(new org.apache.qpid.server.SystemLauncherListener.DefaultSystemLauncherListener() {
			@Override
			public void onContainerResolve(SystemConfig<?> s) {
				system[0] = s;
			}
		});
		broker.startup(attributes);
		// Only one port is configured, so the loop leaves port at its bound number.
		for (Port<?> p : ((Broker<?>) system[0].getContainer(Broker.class)).getPorts()) {
			port = p.getBoundPort();
		}
	}

	@AfterAll
	static void stopBroker() {
		// broker is null when start failed before creating the launcher.
		if (broker != null) {
			broker.shutdown();
		}
	}

	/** An AMQP action with the connection parameters. */
	private static String action(String name, String cls, String params) {
		// Every action gets the same connection parameters with the right password.
		return "<action name='" + name + "' class='" + cls + "'>" + connection("guest") + params + "</action>";
	}

	private static String connection(String password) {
		// The password varies: "wrong" makes the broker refuse the login.
		return "<parameter name='AMQP_CONNECTION'>broker</parameter>"
				+ "<parameter name='AMQP_ADDRESSES'>127.0.0.1:" + port + "</parameter>"
				+ "<parameter name='AMQP_LOGIN'>guest</parameter><parameter name='AMQP_PASSWORD'>" + password + "</parameter>";
	}

	private static String p(String name, String value) {
		return "<parameter name='" + name + "'>" + value + "</parameter>";
	}

	@Test
	void declareSendAndReceiveAMessageAndAFile() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Path out = Files.createDirectories(dir.resolve("out"));
		Files.writeString(in.resolve("a.csv"), "1;one\n");
		Files.writeString(in.resolve("skip.txt"), "x");
		// Declares queues msg and files (declareQueue and declarequeue both work), binds msg to
		// exchange ex with key k, sends one text and one .csv file, then receives both back.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("Q1", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "declareQueue") + p("AMQP_QUEUE_NAME", "msg"))
				+ action("Q2", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "declarequeue") + p("AMQP_QUEUE_NAME", "files"))
				+ action("X", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "declareexchange") + p("AMQP_EXCHANGE_NAME", "ex"))
				+ action("B", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "bindqueue") + p("AMQP_EXCHANGE_NAME", "ex")
						+ p("AMQP_QUEUE_NAME", "msg") + p("AMQP_ROUTING_KEY", "k"))
				+ action("Send", "AMQPSendMessageActionCodeI", p("AMQP_EXCHANGE_NAME", "ex") + p("AMQP_ROUTING_KEY", "k")
						+ p("AMQP_COMMIT", "true") + p("AMQP_CONTENT_ENCODING", "ISO-8859-1") + p("AMQP_HEADER_ORIGIN", "test")
						+ "<code>hello ${WHO}</code>")
				+ action("SendFile", "AMQPSendFileActionCodeI", p("AMQP_QUEUE_NAME", "files") + p("AMQP_COMMIT", "true")
						+ p("IN_FILE_DIR", in.toString()) + p("IN_FILE_MASK", "*.csv") + p("AMQP_SENT_FILES_BEHAVIOUR", "delete"))
				+ action("Receive", "AMQPReceiveMessageActionCodeI", p("AMQP_QUEUE_NAME", "msg") + p("AMQP_COMMIT", "true")
						+ p("AMQP_RECEIVE_TIMEOUT", "300"))
				+ "<action name='Show' class='OperatingSystemActionCodeI' source='Receive'>"
				+ "<code>echo :{AMQP_STRING_CONTENT}:/:{AMQP_CONTENT_ENCODING}:/:{AMQP_ROUTING_KEY}:/:{ORIGIN}:</code></action>"
				+ action("ReceiveFile", "AMQPReceiveFileActionCodeI", p("AMQP_QUEUE_NAME", "files") + p("AMQP_COMMIT", "true")
						+ p("AMQP_RECEIVE_TIMEOUT", "300") + p("OUT_FILE_DIR", out.toString())
						+ p("OUT_FILE_PATTERN", "got-[AMQP_MESSAGE_NUMBER].csv"))
				+ action("Delete", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "deletequeue") + p("AMQP_QUEUE_NAME", "files"))
				+ "</delivery>", "WHO", "world");
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("Send/MQ_MESSAGE_SENT"));
		assertEquals("RELEASED", d.var("Send/AMQP_CHANNEL_STATUS"));
		assertEquals("1", d.var("Receive/MQ_MESSAGE_RECEIVED"));
		// Show is bound to Receive and reads the received message's fields as :{NAME}:
		// placeholders, with ORIGIN from AMQP_HEADER_ORIGIN.
		assertEquals("hello world/ISO-8859-1/k/test", d.var("Show/OS_RET_MESS").trim());
		// The sent .csv is deleted as AMQP_SENT_FILES_BEHAVIOUR asks; skip.txt does not match the
		// mask and stays.
		assertFalse(Files.exists(in.resolve("a.csv")));
		assertTrue(Files.exists(in.resolve("skip.txt")));
		assertEquals("1", d.var("ReceiveFile/OUT_NB_FILES"));
		assertEquals("6", d.var("ReceiveFile/OUT_FILE_SIZE"));
		// The name comes from OUT_FILE_PATTERN with [AMQP_MESSAGE_NUMBER] as 0 for the first
		// message; its 6 bytes are "1;one" and a line feed.
		assertEquals("1;one\n", Files.readString(out.resolve("got-0.csv")));
	}

	@Test
	void receiveTimeoutAndFailures() throws Exception {
		// an empty queue: the receive ends after its timeout with no row
		long start = System.currentTimeMillis();
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("Q", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "declarequeue") + p("AMQP_QUEUE_NAME", "empty"))
				+ action("Receive", "AMQPReceiveMessageActionCodeI", p("AMQP_QUEUE_NAME", "empty") + p("AMQP_RECEIVE_TIMEOUT", "200"))
				+ "<action name='Show' class='OperatingSystemActionCodeI' source='Receive'><code>echo :{AMQP_STRING_CONTENT}:</code></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		// The 200 ms receive timeout must end the wait well within 10 seconds.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertNull(d.var("Receive/MQ_MESSAGE_RECEIVED"));
		// Show, bound to Receive, has no row to run on, so neither variable is set.
		assertNull(d.var("Show/OS_RET_MESS"));

		// a receive of messages needs a bound target
		d = Deliveries.run("<delivery name='d'>"
				+ action("Receive", "AMQPReceiveMessageActionCodeI", p("AMQP_QUEUE_NAME", "empty")) + "</delivery>");
		assertFalse(d.ok);
		// With no action whose source is Receive, the action fails with this message.
		assertEquals("This action must be bound to a target action", d.var("Receive/CORE_RET_MESS"));

		// a missing receive folder fails before any message is taken from the queue
		d = Deliveries.run("<delivery name='d'>"
				+ action("Q", "AMQPOperationActionCodeI", p("AMQP_OPERATION", "declarequeue") + p("AMQP_QUEUE_NAME", "held"))
				+ action("Send", "AMQPSendMessageActionCodeI", p("AMQP_QUEUE_NAME", "held") + p("AMQP_COMMIT", "true") + "<code>kept</code>")
				+ action("ReceiveFile", "AMQPReceiveFileActionCodeI", p("AMQP_QUEUE_NAME", "held") + p("AMQP_RECEIVE_TIMEOUT", "300")
						+ p("OUT_FILE_DIR", dir.resolve("missing").toString())).replace("<action ", "<action toleratedError='true' ")
				+ action("Receive", "AMQPReceiveMessageActionCodeI", p("AMQP_QUEUE_NAME", "held") + p("AMQP_COMMIT", "true")
						+ p("AMQP_RECEIVE_TIMEOUT", "300"))
				+ "<action name='Show' class='OperatingSystemActionCodeI' source='Receive'><code>echo :{AMQP_STRING_CONTENT}:</code></action>"
				+ "</delivery>");
		// ReceiveFile fails on its missing folder but is tolerated; the message sent before it is
		// still queued for the next Receive.
		assertTrue(d.ok, d.log);
		assertTrue(d.var("ReceiveFile/CORE_RET_MESS").contains("missing"), d.var("ReceiveFile/CORE_RET_MESS"));
		assertEquals("kept", d.var("Show/OS_RET_MESS").trim());

		// a refused login fails the action
		d = Deliveries.run("<delivery name='d'><action name='Send' class='AMQPSendMessageActionCodeI'>" + connection("wrong")
				+ p("AMQP_QUEUE_NAME", "empty") + "<code>x</code></action></delivery>");
		// guest with the password "wrong" is refused, so nothing is sent.
		assertFalse(d.ok);
		assertNull(d.var("Send/MQ_MESSAGE_SENT"));
	}
}
