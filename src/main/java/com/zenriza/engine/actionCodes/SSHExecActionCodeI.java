/*
 * Runs one remote command over SSH through an SSHExec task and publishes what it printed. prepare
 * reads the bound parameters into fields, from a source row or with a null row. executeSimpleCode
 * builds a fresh task from those fields, runs it and publishes its standard output and error as
 * variables. Secret parameters are only turned into strings inside secret(...) callbacks, which
 * hand out the context needed to read them. prepare must run before executeSimpleCode, because
 * several fields start null and are dereferenced there; executeDirectBindedFetch runs both for
 * each fetched row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.Global;
import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.optional.ssh.SSHExec;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.externalvalueresolver.IExternalValueResolverPlugin;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHExecActionCodeI extends AntActionCodeTypeI {
	/**
	 * Built in the constructor but replaced by a new instance on every executeSimpleCode call, so
	 * settings from an earlier row never carry into the next run.
	 */
	SSHExec antSSHExecManager;

	public SSHExecActionCodeI() {
		super();
		actionCodeName = "SSH Exec Class";
		actionClassName = "SSHExecActionCodeI";
		bNullCodeAllowed = true;
		antSSHExecManager = new SSHExec();
		antSSHExecManager.setProject(project);
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	String sshCommand = null;
	String sshCommandFile = null;
	String sshOutputFile = null;
	/**
	 * Defaults to false until prepare reads SSH_APPEND_OUTPUT_FILE.
	 */
	Boolean sshOutputFileAppend = false;
	String sshOutputProperty = null;
	String sshErrorProperty = null;

	/**
	 * A null timeout leaves the task's own timeout untouched.
	 */
	Long sshTimeout = null;
	ISecretValue sshHostname = null;
	ISecretValue sshPort = null;
	ISecretValue sshUser = null;
	ISecretValue sshPassword = null;
	Boolean sshTrust = true;
	String sshKnownHosts = null;
	String sshKeyFile = null;
	ISecretValue sshPassPhrase = null;

	ISecretValue proxyPort = null;
	ISecretValue proxyHost = null;
	ISecretValue proxyUser = null;
	ISecretValue proxyPassword = null;
	String proxyProtocol = null;
	String additionalConnectionProperties = null;

	/**
	 * A logger.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A null rSet is passed for simple execution. With a row, each parameter is resolved against
	 * that row, and the last argument of each lookup is the default used when the parameter is
	 * absent.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		write(sessionName, actionClassName + "=>prepareSimpleExecuteCode", actionName + Messages.getString("SSHExecActionCodeI.0"), 3, actionLevel, "DEBUG");

		try {
			sshHostname = getLocalSecretBindedParameter(rSet, "SSH_HOST", null);
			sshUser = getLocalSecretBindedParameter(rSet, "SSH_USER", null);

		} catch (EngineExceptionI e) {
			// Host and user are mandatory: a failed lookup is written to the action's
			// return-message variable before the exception is rethrown.
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
			                + VariableType.CORE_RET_MESS.getName(), actionClassName + "=>prepareSimpleExecuteCode, missing mandatory parameter : "
			                                + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		// Reset so a command file from a previous row is not reused when this row supplies an
		// inline command.
		sshCommandFile = null;
		// With no action text, SSH_COMMAND is used. Only if that is also absent is
		// SSH_COMMAND_FILE looked up, without a default, so its absence fails the action.
		if ((actionTxtCode == null) || (actionTxtCode.equals(""))) {

			sshCommand = getLocalStringBindedParameter(rSet, "SSH_COMMAND", null);
			if (sshCommand == null) {
				try {
					sshCommandFile = getLocalStringBindedParameter(rSet, "SSH_COMMAND_FILE");
				} catch (EngineExceptionI e) {
					addVariableWithULog(Global.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
					                + VariableType.CORE_RET_MESS.getName(), actionClassName + Messages.getString("SSHExecActionCodeI.1")
					                                + e.getMessage(), "String", false);

					throw new EngineExceptionI(Messages.getString("SSHExecActionCodeI.2"), e);
				}

			}
		} else {

			// When the action has text code, the bound text itself is the command, and
			// SSH_COMMAND_FILE stays null.
			sshCommand = getFinalBindedCode(rSet, actionTxtCode);
		}

		sshOutputFile = getLocalStringBindedParameter(rSet, "SSH_OUTPUT_FILE", null);
		sshOutputFileAppend = getLocalBooleanBindedParameter(rSet, "SSH_APPEND_OUTPUT_FILE", false);
		sshOutputProperty = getLocalStringBindedParameter(rSet, "SSH_OUTPUT_PROPERTY", null);

		sshErrorProperty = getLocalStringBindedParameter(rSet, "SSH_ERROR_OUTPUT_PROPERTY", null);

		// SSH_PASSWORD falls back to the plain SSH_UNCRYPTED_PASSWORD value, then to null.
		sshPassword = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD", null));
		sshTimeout = getLocalLongBindedParameter(rSet, "SSH_TIMEOUT", null);
		sshPort = getLocalSecretBindedParameter(rSet, "SSH_PORT", null);
		sshKnownHosts = getLocalStringBindedParameter(rSet, "SSH_KNOWN_HOSTS_FILE", null);
		// Trust defaults to true only when no known-hosts file is given; with SSH_KNOWN_HOSTS_FILE
		// set and SSH_TRUST_HOSTS absent, trust is false.
		sshTrust = getLocalBooleanBindedParameter(rSet, "SSH_TRUST_HOSTS", sshKnownHosts == null);
		// A private key file takes precedence over a public key file.
		sshKeyFile = getLocalStringBindedParameter(rSet, "SSH_PRIVATE_KEY_FILE", getLocalStringBindedParameter(rSet, "SSH_PUBLIC_KEY_FILE", null));

		sshPassPhrase =
						getLocalSecretBindedParameter(rSet, "SSH_PASSWORD_PHRASE", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD_PHRASE", null));

		proxyHost = getLocalSecretBindedParameter(rSet, "PROXY_HOST", null);
		// "-1" marks an absent proxy port; executeSimpleCode skips setProxyPort for that value.
		proxyPort = getLocalSecretBindedParameter(rSet, "PROXY_PORT", "-1");
		proxyProtocol = getLocalStringBindedParameter(rSet, "PROXY_PROTOCOL", null);
		proxyUser = getLocalSecretBindedParameter(rSet, "PROXY_USER", null);
		proxyPassword = getLocalSecretBindedParameter(rSet, "PROXY_PASSWORD", getLocalStringBindedParameter(rSet, "PROXY_UNCRYPTED_PASSWORD", ""));
		additionalConnectionProperties =
						getLocalStringBindedParameter(rSet, "SSH_ADDITIONAL_CONNECTION_PROPERTIES", null);

		write(sessionName, actionClassName + "=>prepareSimpleExecuteCode", actionName + " : Parameters OK", 3, actionLevel, "DEBUG");

		return ret;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int executeSimpleCode() throws EngineExceptionI {

		antSSHExecManager = new SSHExec();
		antSSHExecManager.setProject(project);
		// Host, user, port and password are secret values, so they are read only inside this
		// callback, through its context.
		this.secret(context -> {
			antSSHExecManager.setHost(sshHostname.getString(context));
			antSSHExecManager.setUsername(sshUser.getString(context));
			if (sshTimeout != null) {
				antSSHExecManager.setTimeout(sshTimeout);
			}
			// SECRET : Utiliser la valeur en clair.
			if (!sshPort.isNull()) {
				// The port string is parsed as an int, so a non-numeric value throws from inside
				// the callback.
				antSSHExecManager.setPort(Integer.parseInt(sshPort.getString(context)));
			}
			if (!sshPassword.isNull()) {
				antSSHExecManager.setPassword(sshPassword.decryptString(context));
			}
			return null;
		});
		if (sshCommand != null) {
			antSSHExecManager.setCommand(sshCommand);
		}
		if (sshCommandFile != null) {
			antSSHExecManager.setCommandResource(sshCommandFile);
		}
		if (sshOutputFile != null) {
			antSSHExecManager.setOutput(new File(sshOutputFile));
		}
		if (sshOutputFileAppend != null) {
			antSSHExecManager.setAppend(sshOutputFileAppend);
		}
		if (sshOutputProperty != null) {
			antSSHExecManager.setOutputproperty(sshOutputProperty);
		}

		antSSHExecManager.setTrust(sshTrust);
		if (sshKeyFile != null) {
			antSSHExecManager.setKeyfile(sshKeyFile);
		}
		if (sshKnownHosts != null) {
			antSSHExecManager.setKnownhosts(sshKnownHosts);
		}
		// The passphrase lookup defaults to null, so this branch is skipped when neither
		// passphrase parameter is bound.
		if (!sshPassPhrase.isNull()) {
			this.secret(context -> {
				antSSHExecManager.setPassphrase(sshPassPhrase.decryptString(context));
				return null;
			});
		}
		if (!proxyHost.isNull()) {
			this.secret(context -> {
				antSSHExecManager.setProxyHost(proxyHost.getString(context));
				// For example, PROXY_PORT "8080" sets port 8080, while the default "-1" leaves the
				// proxy port unset.
				if (proxyPort.getInteger(context) != -1) {
					antSSHExecManager.setProxyPort(proxyPort.getInteger(context));
				}
				return null;
			});
			if (proxyProtocol != null) {
				// The match is exact and case-sensitive: SOCKS5 maps to 5, SOCKS4 to 4 and HTTP to
				// 1, and any other value leaves the protocol unset.
				if (proxyProtocol.equals("SOCKS5")) {
					antSSHExecManager.setProxyProtocol(5);
				} else if (proxyProtocol.equals("SOCKS4")) {
					antSSHExecManager.setProxyProtocol(4);

				} else if (proxyProtocol.equals("HTTP")) {
					antSSHExecManager.setProxyProtocol(1);

				}
			}
			// Proxy credentials are sent only when a proxy user is given; the password then
			// defaults to an empty string.
			if (!proxyUser.isNull()) {
				this.secret(context -> {
					antSSHExecManager.setProxyUser(proxyUser.getString(context));
					antSSHExecManager.setProxyPassword(proxyPassword.decryptString(context));
					return null;
				});
			}
		}
		// The text is parsed in java.util.Properties format, so "a=1\nb=2" yields two entries. A
		// blank string is skipped entirely.
		if ((additionalConnectionProperties != null) && (!additionalConnectionProperties.trim().isEmpty())) {
			Properties props = new Properties();
			try {
				props.load(new StringReader(additionalConnectionProperties));
			} catch (IOException e) {
				throw new EngineExceptionI(Messages.getString("SSHExecActionCodeI.3"));
			}
			antSSHExecManager.setAdditionalConnectionProperties(props);
		}

		// Execute the SSH and get outputs.
		this.secret((ISecretContext context) -> {
			// A failure is held back so that any output gathered so far is still published before
			// the exception propagates.
			Exception executionException = null;
			try {
				antSSHExecManager.execute();
			} catch (Exception e1) {
				// Kept to be thrown again below, once the outputs are published.
				logger.warn("unexpected", e1);
				executionException = e1;
			}
			// SSH_RET_MESS is the default target only when the secret context reports no secret
			// value. If a property was named explicitly and a secret value is present, the code
			// below throws instead of publishing.
			if ((sshOutputProperty == null) && (!context.hasSecretValue())) {
				sshOutputProperty = "SSH_RET_MESS";
			}
			if (sshOutputProperty != null) {
				// SECRET : Ne surtout pas publier la valeur en clair. Lever une exception et la
				// renseigner dans le bloquant.
				if (context.hasSecretValue()) {
					throw new IExternalValueResolverPlugin.ExternalValueResolverException(Messages.getString("SSHExecActionCodeI.4"));
				}
				String result = antSSHExecManager.getOutMessage();
				if (result != null) {
					// Everything up to and including the first " : " is stripped, then the rest is
					// trimmed, so "host : done \n" publishes "done". Empty results are not
					// published.
					int index = result.indexOf(" : ");
					if (index > -1) {
						result = result.substring(index + 3);
					}
					result = result.trim();
					if (result.length() > 0) {
						publishVariable(sshOutputProperty, result);
					}
				}
			}

			// Publication of all ouput errors.
			if ((sshErrorProperty == null) && (!context.hasSecretValue())) {
				// The same rules as for standard output, with SSH_ERR_MESS as the default variable
				// name.
				sshErrorProperty = "SSH_ERR_MESS";
			}
			if (sshErrorProperty != null) {
				// SECRET : Ne surtout pas publier la valeur en clair. Lever une exception et la
				// renseigner dans le bloquant.
				if (context.hasSecretValue()) {
					throw new IExternalValueResolverPlugin.ExternalValueResolverException(Messages.getString("SSHExecActionCodeI.5"));
				}
				String result = antSSHExecManager.getErrMessage();
				if (result != null) {
					int index = result.indexOf(" : ");
					if (index > -1) {
						result = result.substring(index + 3);
					}
					result = result.trim();
					if (result.length() > 0) {
						publishVariable(sshErrorProperty, result);
					}
				}
			}

			// The original exception is rethrown as caught, after both outputs have been handled.
			if (executionException != null) {
				// Throws the exception again, not wrapped.
				throw executionException;
			}
			return null;

		});

		// Always 0; failures surface only as exceptions.
		return 0;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		// Each fetched row is re-read into the fields before the command runs, so every row can
		// target its own host and command.
		prepare(sourceRSet);
		int ret = 0;

		executeSimpleCode();
		return ret;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

}
