package com.zenriza.engine.action.ant.optional.ssh;

import com.zenriza.engine.actionCodes.proxy.JCraftProxyFactory;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.Properties;

import org.apache.tools.ant.taskdefs.optional.ssh.SSHUserInfo;

/**
 * The connection settings that the Ant ssh tasks lack (connect timeout, proxy, extra JSch
 * properties), and the session opening shared by {@link Scp} and {@link SSHExec}.
 */
class SSHSessionSettings {

	long timeout = 0;
	String knownHosts = System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts";
	String proxyHost = null;
	Integer proxyPort = null;
	/** 5 = SOCKS5, 4 = SOCKS4, 1 = HTTP. */
	int proxyProtocol = 5;
	String proxyUser = null;
	String proxyPassword = null;
	Properties additionalConnectionProperties = null;

	/**
	 * Opens a session as the Ant tasks do (identity, known hosts unless trusted, user info), with
	 * the extra properties, the proxy and the timeout.
	 */
	Session open(SSHUserInfo userInfo, String host, int port) throws JSchException {
		JSch jsch = new JSch();
		if (userInfo.getKeyfile() != null) {
			jsch.addIdentity(userInfo.getKeyfile());
		}
		if (!userInfo.getTrust() && knownHosts != null) {
			jsch.setKnownHosts(knownHosts);
		}
		Session session = jsch.getSession(userInfo.getName(), host, port);
		session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
		session.setUserInfo(userInfo);
		if (additionalConnectionProperties != null) {
			for (String name : additionalConnectionProperties.stringPropertyNames()) {
				session.setConfig(name, additionalConnectionProperties.getProperty(name));
			}
		}
		if (proxyHost != null) {
			int type = proxyProtocol == 4 ? JCraftProxyFactory.SOCKS4
					: proxyProtocol == 1 ? JCraftProxyFactory.HTTP : JCraftProxyFactory.SOCKS5;
			session.setProxy(new JCraftProxyFactory(type, proxyHost, proxyPort, proxyUser, proxyPassword).getProxy());
		}
		if (timeout > 0) {
			session.setTimeout((int) timeout);
		}
		session.connect();
		return session;
	}
}
