/*
 * Connects to a remote host over SSH with JSch, opens an SFTP channel and runs commands through an
 * SFtpSession, publishing their joined output and transfer statistics as engine variables. prepare
 * must run first: it reads host, user, command, credentials, key file, host-key policy and proxy
 * settings into fields. executeSimpleCode then calls initSftp, which builds the session, applies
 * setProxy and connects, and it disposes the FTP session in its finally block once one exists.
 * Secret values are read inside secret(...) statements, which supply the ISecretContext their
 * decrypt and get calls need.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.actionCodes.proxy.JCraftProxyFactory;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.ftp.exceptions.FtpCommandException;
import com.stambia.ftp.utils.FtpStatisticListener;
import com.stambia.ftp.utils.IFtpSession;
import com.stambia.sftp.SFtpSession;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SFtpExecActionCodeI

		extends AntActionCodeTypeI {

	public SFtpExecActionCodeI() {
		this.actionCodeName = "SFTP Exec Class";
		this.actionClassName = "SFtpExecActionCodeI";
		this.bNullCodeAllowed = true;
	}

	String sshCommand = null;
	String sshCommandFile = null;
	String sshOutputFile = null;
	Integer sshTimeout = null;
	ISecretValue sshHostname = null;
	ISecretValue sshPort = null;
	ISecretValue sshUser = null;
	ISecretValue sshPassword = null;
	/**
	 * prepare replaces this default of trusting host keys.
	 */
	Boolean sshTrust = Boolean.valueOf(true);
	String sshKnownHosts = null;
	String sshKeyFile = null;
	ISecretValue sshPassPhrase = null;

	protected final static int defaultProxyPort = 1080;

	protected ISecretValue proxyPort = null;
	protected ISecretValue proxyHost = null;
	protected ISecretValue proxyUser = null;
	protected ISecretValue proxyPassword = null;
	private Integer proxyProtocol;

	private Logger logger = null;

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		// The logger is created here rather than at construction, so prepare must come before any
		// method that logs.
		logger = LogManager.getLogger(this.runtimeContext.comIndyEngineActionCodes);
		write(this.sessionName, this.actionClassName + "=>prepareSimpleExecuteCode",
				this.actionName + Messages.getString("SFtpExecActionCodeI.0"), 3, this.actionLevel,
				"DEBUG");

		try {
			this.sshHostname = getLocalSecretBindedParameter(rSet, "SSH_HOST", null);

			this.sshUser = getLocalSecretBindedParameter(rSet, "SSH_USER", null);
		} catch (EngineExceptionI e) {
			if ((this.sshHostname == null) || (this.sshUser == null)) {
				publishVariable(VariableType.CORE_RET_MESS.getName(),
						Messages.getString("SFtpExecActionCodeI.1"), "String", false);

				throw new EngineExceptionI(Messages.getString("SFtpExecActionCodeI.2"));
			}
		}
		// Non-empty action text, bound against the current row, takes precedence over the
		// SSH_COMMAND parameter.
		if ((this.actionTxtCode != null) && (!this.actionTxtCode.equals(""))) {
			this.sshCommand = getFinalBindedCode(rSet, this.actionTxtCode);
		} else {
			this.sshCommand = getLocalStringBindedParameter(rSet, "SSH_COMMAND", null);
		}
		// The secret password falls back to the plain SSH_UNCRYPTED_PASSWORD value; the pass
		// phrase and proxy password below follow the same pattern.
		this.sshPassword = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD",
				getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD", null));

		this.sshTimeout = getLocalIntegerBindedParameter(rSet, "SSH_TIMEOUT", null);
		this.sshPort = getLocalSecretBindedParameter(rSet, "SSH_PORT", null);

		this.sshKnownHosts = getLocalStringBindedParameter(rSet, "SSH_KNOWN_HOSTS_FILE", null);
		// When SSH_TRUST_HOSTS is not bound, host keys are trusted exactly when no known-hosts
		// file was given.
		this.sshTrust = getLocalBooleanBindedParameter(rSet, "SSH_TRUST_HOSTS", Boolean.valueOf(this.sshKnownHosts == null));

		this.sshKeyFile = getLocalStringBindedParameter(rSet, "SSH_PRIVATE_KEY_FILE",
				getLocalStringBindedParameter(rSet, "SSH_PUBLIC_KEY_FILE", null));

		this.sshPassPhrase = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD_PHRASE",
				getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD_PHRASE", null));

		this.proxyHost = getLocalSecretBindedParameter(rSet, "PROXY_HOST", null);
		this.proxyPort = getLocalSecretBindedParameter(rSet, "PROXY_PORT", String.valueOf(1080));
		this.proxyUser = getLocalSecretBindedParameter(rSet, "PROXY_USER", null);

		this.proxyPassword = getLocalSecretBindedParameter(rSet, "PROXY_PASSWORD",
				getLocalStringBindedParameter(rSet, "PROXY_UNCRYPTED_PASSWORD", null));

		// An unknown protocol name maps to null, which, like DISABLE, leaves the session without a
		// proxy.
		this.proxyProtocol = map.get(getLocalStringBindedParameter(rSet, "PROXY_PROTOCOL", "SOCKS5"));

		write(this.sessionName, this.actionClassName + "=>prepareSimpleExecuteCode",
				this.actionName + Messages.getString("SFtpExecActionCodeI.3"), 3, this.actionLevel,
				"DEBUG");
		return ret;
	}

	/**
	 * Maps PROXY_PROTOCOL names to the integer codes passed to JCraftProxyFactory; setProxy treats
	 * -1 as disabled.
	 */
	final static Map<String, Integer> map = new HashMap<>();
	static {
		map.put("SOCKS5", 0);
		map.put("SOCKS4", 1);
		map.put("SOCKS", 3);
		map.put("HTTP", 2);
		map.put("DISABLE", -1);
	}

	private ChannelSftp initSftp() throws EngineExceptionI, JSchException {
		JSch jsch = new JSch();
		if (this.sshKnownHosts != null) {
			try {
				jsch.setKnownHosts(this.sshKnownHosts);
			} catch (JSchException e) {
				this.logger.error(Messages.getString("SFtpExecActionCodeI.4"));
			}
		}
		if (this.sshKeyFile != null) {
			// The identity is added inside a secret statement so that the pass phrase can be
			// decrypted with the supplied context.
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					if (sshPassPhrase != null) {
						jsch.addIdentity(sshKeyFile, sshPassPhrase.decryptString(context));
					} else {
						jsch.addIdentity(sshKeyFile);
					}
					logger.info(Messages.getString("SFtpExecActionCodeI.5"));

					return null;
				}

			});
		}

		Session session = (Session) secret(
				new ISecretStatement<Object>() {
					public Object execute(ISecretContext context) throws Throwable {
						// When the port's value is null, JSch's default SSH port is used;
						// otherwise the string is parsed as an integer.
						if (!sshPort.isNull()) {
							return jsch.getSession(sshUser.getString(context), sshHostname.getString(context),
									Integer.valueOf(sshPort.getString(context)).intValue());
						}

						return jsch.getSession(sshUser.getString(context), sshHostname.getString(context));
					}
				});

		Properties config = new Properties();
		// Turning off strict host-key checking lets hosts that are not listed in a known-hosts
		// file connect.
		if (this.sshTrust) {
			config.put("StrictHostKeyChecking", "no");
		}
		session.setConfig(config);

		if (this.sshPassword != null) {
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					session.setPassword(sshPassword.decryptString(context));
					return null;
				}
			});
		}

		if (this.sshTimeout != null) {
			session.setTimeout(this.sshTimeout.intValue());
		}
		// Password, timeout and proxy are all set before connect, as they apply to establishing
		// the connection.
		setProxy(session);

		session.connect();

		try {
			Channel channel = session.openChannel("sftp");
			channel.connect();

			return (ChannelSftp) channel;
		} catch (JSchException e) {
			session.disconnect();
			throw e;
		}
	}

	void setProxy(Session session) throws EngineExceptionI {
		secret(new ISecretStatement() {
			public Object execute(ISecretContext context) throws Throwable {
				JCraftProxyFactory psf = null;
				// A proxy is built only when a non-null host is set and the protocol is known and
				// not DISABLE; otherwise the session connects directly.
				if ((proxyHost != null) && (!proxyHost.isNull()) && (proxyProtocol != null)
						&& (proxyProtocol.intValue() != -1)) {
					String tmp = proxyPassword.decryptString(context);
					psf = new JCraftProxyFactory(proxyProtocol.intValue(), proxyHost.getString(context),
							proxyPort.getInteger(context), proxyUser.getString(context), tmp);

					psf.setLogger(logger);
				}
				if (psf != null) {
					session.setProxy(psf.getProxy());
				}
				return null;
			}
		});
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		IFtpSession ftpSession = null;
		try {
			ChannelSftp channel = initSftp();

			ftpSession = new SFtpSession(channel.getSession(), channel);

			final Map<String, Long> statistics = new HashMap<>();
			// Sums each statistic by name across events, e.g. two events of 100 and 50 for the
			// same statistic store 150.
			ftpSession.addListener(new FtpStatisticListener() {
				public void statisticEvent(FtpStatisticListener.Statistic statistic, long value) {
					String name = statistic.name();
					long newValue = value;
					if (statistics.containsKey(name)) {
						newValue = ((Long) statistics.get(name)).longValue() + value;
					}
					statistics.put(name, Long.valueOf(newValue));
				}
			});
			ftpSession.setRaiseException(true);

			if ((this.sshCommand != null) && (!this.sshCommand.isEmpty())) {
				List<String> tempCmds = new ArrayList<>();
				String[] codes;
				// Each line of the command text runs as a separate command, in order, and the
				// outputs are joined with no separator.
				int length = (codes = this.sshCommand.split("\n")).length;
				for (int i = 0; i < length;) {
					String _cmd = codes[i];

					tempCmds.add(_cmd);
					i++;
				}
				StringBuilder msg = new StringBuilder("");
				try {
					for (String _command : tempCmds) {
						msg.append(ftpSession.executeCommand(_command));
					}
					publishVariable("RET_MESS", msg, "String");

					for (Map.Entry<String, Long> statistic : statistics.entrySet()) {
						String name = (String) statistic.getKey();
						long value = ((Long) statistic.getValue()).longValue();
						// Statistics are published only after every command has succeeded.
						publishCumulativeVariable(name, value, "Integer", false);
					}
				} catch (FtpCommandException e) {
					throw new EngineExceptionI(e);
				}
			}
		} catch (Exception e) {
			publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false);
			// Engine errors, including a wrapped FtpCommandException, are rethrown as they are and
			// other exceptions are wrapped, each after the message is published with the
			// class-name prefix.
			if ((e instanceof EngineExceptionI))
				throw ((EngineExceptionI) e);
			throw new EngineExceptionI(e);
		} finally {
			try {
				// The session is null when initSftp failed, so nothing is disposed then; a dispose
				// failure is logged so it does not replace the original error.
				if (ftpSession != null)
					ftpSession.dispose();
			} catch (IOException e) {
				this.logger.error(e.getMessage(), e);
			}
		}
		return ret;
	}

	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws EngineExceptionI {
		// The row is bound during prepare, and the result is always 0 because executeSimpleCode's
		// value is ignored.
		prepare(sourceRSet);
		int ret = 0;

		executeSimpleCode();

		return ret;
	}
}
