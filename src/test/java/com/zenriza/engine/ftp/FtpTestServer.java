package com.zenriza.engine.ftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache MINA FtpServer on 127.0.0.1 for the tests and for a try by hand: one user whose home is a
 * folder, plain FTP and explicit FTPS (AUTH TLS) on the same port, with a PKCS12 key store made by keytool.
 * <p>
 * By hand: {@code java -cp ... com.zenriza.engine.ftp.FtpTestServer PORT HOME [USER PASSWORD]}.
 */
public class FtpTestServer {

	public static final String USER = "user";
	public static final String PASSWORD = "secret";
	public static final String STORE_PASSWORD = "changeit";

	public final FtpServer server;
	public final int port;
	/** The server's key store, also good as the client's trust store. */
	public final File keyStore;

	/** file, holding a key pair for localhost and 127.0.0.1 made by keytool if it did not exist (PKCS12, STORE_PASSWORD). */
	public static File keyStore(File file) throws Exception {
		if (!file.exists()) {
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
					"-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass",
					STORE_PASSWORD).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		return file;
	}

	public FtpTestServer(int port, Path home, String user, String password) throws Exception {
		Files.createDirectories(home);
		keyStore = keyStore(home.resolveSibling(home.getFileName() + "-keystore.p12").toFile());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keyStore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(STORE_PASSWORD);
		ssl.setKeyPassword(STORE_PASSWORD);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.toString());
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(u);

		server = factory.createServer();
		server.start();
		this.port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		FtpTestServer s = new FtpTestServer(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath(),
				args.length > 2 ? args[2] : USER, args.length > 3 ? args[3] : PASSWORD);
		System.out.println("FTP server on 127.0.0.1:" + s.port + ", home " + args[1] + ", key store " + s.keyStore);
	}
}
