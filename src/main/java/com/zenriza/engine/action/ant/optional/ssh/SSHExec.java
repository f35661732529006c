package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.BuildException;

/**
 * The Ant sshexec task with a proxy and extra connection properties, keeping the standard and
 * error outputs of its last run.
 */
public class SSHExec extends org.apache.tools.ant.taskdefs.optional.ssh.SSHExec {

	private static final AtomicInteger RUNS = new AtomicInteger();

	private final SSHSessionSettings settings = new SSHSessionSettings();
	private String outMessage = null;
	private String errMessage = null;

	public void setProxyHost(String proxyHost) {
		settings.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		settings.proxyPort = proxyPort;
	}

	/** 5 = SOCKS5, 4 = SOCKS4, 1 = HTTP. */
	public void setProxyProtocol(int proxyProtocol) {
		settings.proxyProtocol = proxyProtocol;
	}

	public void setProxyUser(String proxyUser) {
		settings.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		settings.proxyPassword = proxyPassword;
	}

	public void setAdditionalConnectionProperties(Properties properties) {
		settings.additionalConnectionProperties = properties;
	}

	@Override
	public void setKnownhosts(String knownHosts) {
		super.setKnownhosts(knownHosts);
		settings.knownHosts = knownHosts;
	}

	@Override
	protected Session openSession() throws JSchException {
		return settings.open(getUserInfo(), getHost(), getPort());
	}

	/**
	 * Runs the command; the outputs go to properties of this run only, read back even when the run
	 * fails.
	 */
	@Override
	public void execute() throws BuildException {
		String run = "ssh.exec." + RUNS.incrementAndGet();
		setOutputproperty(run + ".out");
		setErrorproperty(run + ".err");
		try {
			super.execute();
		} finally {
			outMessage = getProject().getProperty(run + ".out");
			errMessage = getProject().getProperty(run + ".err");
		}
	}

	/** The standard output of the last run, or null. */
	public String getOutMessage() {
		return outMessage;
	}

	/** The error output of the last run, or null. */
	public String getErrMessage() {
		return errMessage;
	}
}
