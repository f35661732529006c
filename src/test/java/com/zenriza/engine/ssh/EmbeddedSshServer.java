package com.zenriza.engine.ssh;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SSH server on 127.0.0.1 for the tests and for trying the ssh deliveries: password login
 * tester/secret, key login with the keys of an authorized keys file, commands run by /bin/sh, scp
 * and sftp over one folder (its "/").
 */
public final class EmbeddedSshServer {

	private EmbeddedSshServer() {
	}

	/** Starts the server; port 0 takes a free port. authorizedKeys may be null. */
	public static SshServer start(int port, Path root, Path authorizedKeys) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("EC");
		server.setKeyPairProvider(hostKey);
		server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		if (authorizedKeys != null) {
			server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
		}
		server.setCommandFactory(new ScpCommandFactory.Builder()
				.withDelegate((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel))
				.build());
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
		return server;
	}

	/** Arguments: port, folder[, authorized keys file]. Runs until stopped. */
	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath(),
				args.length > 2 ? Path.of(args[2]) : null);
		System.out.println("SSH server on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
		Thread.currentThread().join();
	}
}
