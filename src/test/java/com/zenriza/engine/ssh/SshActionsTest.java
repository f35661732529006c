/*
 * Runs the SSH exec, scp and sftp actions against one EmbeddedSshServer shared by all tests,
 * rooted at the remote folder that holds in. Each test checks published variables, files on both
 * sides, and failure messages. startServer makes an ECDSA key pair protected by a passphrase and
 * authorizes its public key, so login can build either password parameters for tester or key
 * parameters. Tests share the static temp folder and the server, so most work under their own
 * subfolders, while several use /in.
 */
package com.zenriza.engine.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zenriza.engine.Deliveries;

/** SSH exec, scp and sftp actions against an embedded SSH server (password and key logins). */
class SshActionsTest {

	@TempDir
	static Path dir;
	static Path remote;
	static Path key;
	static SshServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// createDirectories returns remote/in, and getParent gives remote, the server's root, so
		// /in exists on the server from the start.
		remote = Files.createDirectories(dir.resolve("remote/in")).getParent();
		key = dir.resolve("id_ecdsa");
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		// The private key file is encrypted with "phrase", which login passes as
		// SSH_PASSWORD_PHRASE.
		pair.writePrivateKey(key.toString(), "phrase".getBytes(StandardCharsets.UTF_8));
		pair.writePublicKey(key + ".pub", "test");
		// The .pub file serves as the authorized keys file.
		server = EmbeddedSshServer.start(0, remote, Path.of(key + ".pub"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(true);
	}

	/** The connection parameters; password login unless a key file is given. */
	static String login(String password) {
		// null picks the key login: user keyuser with the key file and passphrase. Any other value
		// is sent as tester's password, so "wrong" is refused.
		return "<parameter name='SSH_HOST'>127.0.0.1</parameter><parameter name='SSH_PORT'>" + server.getPort() + "</parameter>"
				+ (password == null
						? "<parameter name='SSH_USER'>keyuser</parameter><parameter name='SSH_PRIVATE_KEY_FILE'>" + key
								+ "</parameter><parameter name='SSH_PASSWORD_PHRASE'>phrase</parameter>"
						: "<parameter name='SSH_USER'>tester</parameter><parameter name='SSH_PASSWORD'>" + password + "</parameter>");
	}

	@Test
	void sshExecPublishesOutputsWritesTheOutputFileAndFailsOnExitStatus() throws Exception {
		Path out = dir.resolve("out.txt");
		// X writes hello to stdout and oops to stderr, with the XML escaped. Bad exits with 3, but
		// toleratedError keeps the delivery ok while its message records the exit status.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='X' class='SSHExecActionCodeI'>" + login("secret")
				+ "<parameter name='SSH_OUTPUT_FILE'>" + out + "</parameter><code>echo hello; echo oops &gt;&amp;2</code></action>"
				+ "<action name='Bad' class='SSHExecActionCodeI' toleratedError='true'>" + login("secret") + "<code>exit 3</code></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("hello", d.var("X/SSH_RET_MESS"));
		assertEquals("oops", d.var("X/SSH_ERR_MESS"));
		// The output file keeps the trailing newline, while the published SSH_RET_MESS is compared
		// without it.
		assertEquals("hello\n", Files.readString(out));
		assertTrue(d.var("Bad/CORE_RET_MESS").contains("exit status 3"), d.var("Bad/CORE_RET_MESS"));
	}

	@Test
	void refusedLoginFailsTheAction() throws Exception {
		Deliveries exec = Deliveries.run("<delivery name='d'><action name='X' class='SSHExecActionCodeI'>" + login("wrong")
				+ "<code>echo hello</code></action></delivery>");
		assertFalse(exec.ok);
		assertTrue(exec.var("X/CORE_RET_MESS").contains("Auth fail"), exec.var("X/CORE_RET_MESS"));
		Deliveries get = Deliveries.run("<delivery name='d'><action name='G' class='ScpGetActionCodeI'>" + login("wrong")
				+ "<parameter name='SCP_REMOTE_FILE'>/in/a.csv</parameter><parameter name='SCP_LOCAL_DIR'>" + dir
				+ "</parameter></action></delivery>");
		assertFalse(get.ok);
		assertTrue(get.var("G/CORE_RET_MESS").contains("Auth fail"), get.var("G/CORE_RET_MESS"));
	}

	@Test
	void aKnownHostsFileThatLacksTheServerRefusesTheHost() throws Exception {
		// An empty known hosts file has no entry for this server, so every one of the four action
		// types must refuse the host key. toleratedError lets all four run and report.
		String known = "<parameter name='SSH_KNOWN_HOSTS_FILE'>" + Files.writeString(dir.resolve("known_hosts"), "") + "</parameter>";
		StringBuilder actions = new StringBuilder("<delivery name='d'>");
		for (String[] a : new String[][] { { "X", "SSHExecActionCodeI", "<code>echo hello</code>" },
				{ "S", "SFtpExecActionCodeI", "<code>ls /</code>" },
				{ "G", "ScpGetActionCodeI", "<parameter name='SCP_REMOTE_FILE'>/in/a.csv</parameter><parameter name='SCP_LOCAL_DIR'>" + dir + "</parameter>" },
				{ "P", "ScpPutActionCodeI", "<parameter name='SCP_LOCAL_FILE'>" + key + ".pub</parameter><parameter name='SCP_REMOTE_DIR'>/in</parameter>" } }) {
			actions.append("<action name='" + a[0] + "' class='" + a[1] + "' toleratedError='true'>" + login("secret") + known + a[2] + "</action>");
		}
		Deliveries d = Deliveries.run(actions + "</delivery>");
		for (String name : List.of("X", "S", "G", "P")) {
			// String.valueOf turns a missing message into "null", so the assertion fails instead
			// of throwing.
			assertTrue(String.valueOf(d.var(name + "/CORE_RET_MESS")).contains("HostKey"), name + ": " + d.log);
		}
	}

	@Test
	void scpPutsTheIncludedFilesAndGetsThemForItsTarget() throws Exception {
		Path local = Files.createDirectories(dir.resolve("scp/local"));
		Path back = Files.createDirectories(dir.resolve("scp/back"));
		Files.writeString(local.resolve("a.csv"), "a");
		Files.writeString(local.resolve("b.csv"), "bb");
		Files.writeString(local.resolve("c.txt"), "c");
		Path names = dir.resolve("scp/names.txt");
		// Put sends only the *.csv files, and Get copies them back. Each runs once per file Get
		// copied, with :{FILE_TO_FILE}: as the file name, and appends each echo to names.txt.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='Put' class='ScpPutActionCodeI'>" + login("secret")
				+ "<parameter name='SCP_LOCAL_DIR'>" + local + "</parameter><parameter name='SCP_FILE_INCLUDES'>*.csv</parameter>"
				+ "<parameter name='SCP_REMOTE_DIR'>/in</parameter></action>"
				+ "<action name='Get' class='ScpGetActionCodeI'>" + login("secret")
				+ "<parameter name='SCP_REMOTE_FILE'>/in/*.csv</parameter><parameter name='SCP_LOCAL_DIR'>" + back + "</parameter></action>"
				+ "<action name='Each' class='SSHExecActionCodeI' source='Get'>" + login("secret")
				+ "<parameter name='SSH_OUTPUT_FILE'>" + names + "</parameter><parameter name='SSH_APPEND_OUTPUT_FILE'>true</parameter>"
				+ "<code>echo :{FILE_TO_FILE}:</code></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("2", d.var("Put/FILE_NB"));
		assertEquals("bb", Files.readString(remote.resolve("in/b.csv")));
		assertFalse(Files.exists(remote.resolve("in/c.txt")));
		assertEquals("2", d.var("Get/FILE_NB"));
		assertEquals("a", Files.readString(back.resolve("a.csv")));
		// The lines are sorted, so the check does not depend on the order in which they were
		// appended.
		assertEquals(List.of("a.csv", "b.csv"), Files.readAllLines(names).stream().sorted().toList());
	}

	@Test
	void sftpPutAndGetWithAKeyFile() throws Exception {
		Path file = Files.writeString(dir.resolve("report.txt"), "sftp data");
		Path back = Files.createDirectories(dir.resolve("sftp/back"));
		// Both actions log in with the key and transfer over sftp.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='Put' class='ScpPutActionCodeI'>" + login(null) + "<parameter name='SCP_USE_SFTP'>true</parameter>"
				+ "<parameter name='SCP_LOCAL_FILE'>" + file + "</parameter><parameter name='SCP_REMOTE_DIR'>/in</parameter></action>"
				+ "<action name='Get' class='ScpGetActionCodeI'>" + login(null) + "<parameter name='SCP_USE_SFTP'>true</parameter>"
				+ "<parameter name='SCP_REMOTE_FILE'>/in/report.txt</parameter><parameter name='SCP_LOCAL_DIR'>" + back + "</parameter></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("Put/FILE_NB"));
		assertEquals("sftp data", Files.readString(remote.resolve("in/report.txt")));
		assertEquals("1", d.var("Get/FILE_NB"));
		assertEquals("sftp data", Files.readString(back.resolve("report.txt")));
	}

	@Test
	void sftpExecRunsAScriptWithStatisticsAndFailsOnAFailedCommand() throws Exception {
		Path local = Files.createDirectories(dir.resolve("script"));
		Files.writeString(local.resolve("data.txt"), "12345");
		// The script creates /box, uploads data.txt, renames it and lists the folder. It then
		// downloads the file as copy.txt into the local folder set by lcd.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='S' class='SFtpExecActionCodeI'>" + login("secret") + "<code>mkdir /box\nlcd " + local
				+ "\nput data.txt /box\nrename /box/data.txt /box/moved.txt\nls /box\nget /box/moved.txt copy.txt</code></action>"
				+ "<action name='Bad' class='SFtpExecActionCodeI' toleratedError='true'>" + login("secret") + "<code>cd /nowhere</code></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("moved.txt", d.var("S/RET_MESS").trim());
		// Two transfers of the five-byte file, put and get, give FILE_NB 2 and BYTE_NB 10.
		assertEquals("2", d.var("S/FILE_NB"));
		assertEquals("10", d.var("S/BYTE_NB"));
		assertEquals("12345", Files.readString(remote.resolve("box/moved.txt")));
		assertEquals("12345", Files.readString(local.resolve("copy.txt")));
		// A cd to a missing folder fails the action, with the command in the message.
		assertTrue(d.var("Bad/CORE_RET_MESS").contains("cd /nowhere"), d.var("Bad/CORE_RET_MESS"));
	}
}
