/*
 * Downloads remote files over SCP, or over SFTP when requested, through an AntScp task, then
 * records each downloaded file. prepare reads and checks the bound parameters into fields.
 * executeSimpleCode builds a new task from those fields, opens the action's connection and creates
 * the FILE table when a connection name is set, and runs the task inside a secret callback. For
 * each downloaded name it can insert a row into that FILE table and into a bound target statement.
 * Finally it publishes the task's file count as FILE_NB. prepare must run before
 * executeSimpleCode; executeDirectBindedFetch runs both for each source row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntScp;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class ScpGetActionCodeI extends AntActionCodeTypeI {
	String scpLocalDir;
	String scpRemoteFile = null;
	Long sshTimeout = null;
	ISecretValue scpHostname = null;
	ISecretValue scpPort = null;
	ISecretValue scpUser = null;
	ISecretValue scpPassword = null;
	Boolean scpTrust = true;
	String scpKnownHosts = null;
	String scpKeyFile = null;
	ISecretValue scpPassPhrase = null;
	Boolean scpUseSFTP = false;
	Boolean scpPreserveFileDate = false;
	ISecretValue proxyPort = null;
	ISecretValue proxyHost = null;
	ISecretValue proxyUser = null;
	ISecretValue proxyPassword = null;
	String proxyProtocol = null;
	/**
	 * Both flags are passed to the AntScp constructor and default to true when their parameters
	 * are absent.
	 */
	private boolean casesensitive;
	private boolean defaultExcludes;
	String additionalConnectionProperties = null;

	public ScpGetActionCodeI() {
		super();
		actionCodeName = "Scp get File Class";
		actionClassName = "ScpGetActionCodeI";
		bNullCodeAllowed = true;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The remote file spec and the local directory come from separate parameters. Host, user,
	 * remote file and local directory are all mandatory, and a missing one fails the action after
	 * a message is set.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog("prepare", Messages.getString("ScpGetActionCodeI.0"), 3, "DEBUG");
		scpHostname = getLocalSecretBindedParameter(rSet, "SSH_HOST", null);
		scpUser = getLocalSecretBindedParameter(rSet, "SSH_USER", null);
		scpRemoteFile = getLocalStringBindedParameter(rSet, "SCP_REMOTE_FILE", null);
		scpLocalDir = getLocalStringBindedParameter(rSet, "SCP_LOCAL_DIR", null);
		if (scpHostname.isNull() || scpUser.isNull() || (scpRemoteFile == null) || (scpLocalDir == null)) {
			addVariableWithULog(VariableType.CORE_RET_MESS.getName(), Messages.getString("ScpGetActionCodeI.1"), "String", false);

			throw new EngineExceptionI(Messages.getString("ScpGetActionCodeI.2"));
		}
		scpPassword = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD", null));
		sshTimeout = getLocalLongBindedParameter(rSet, "SSH_TIMEOUT", null);
		scpPort = getLocalSecretBindedParameter(rSet, "SSH_PORT", null);

		setStandardConnectionParameters(rSet);
		scpKnownHosts = getLocalStringBindedParameter(rSet, "SSH_KNOWN_HOSTS_FILE", null);
		scpTrust = getLocalBooleanBindedParameter(rSet, "SSH_TRUST_HOSTS", scpKnownHosts == null);
		scpUseSFTP = getLocalBooleanBindedParameter(rSet, "SCP_USE_SFTP", false);
		// A private key file takes precedence; the public key file is read only when no private
		// key is given.
		scpKeyFile = getLocalStringBindedParameter(rSet, "SSH_PRIVATE_KEY_FILE", null);
		if (scpKeyFile == null) {
			scpKeyFile = getLocalStringBindedParameter(rSet, "SSH_PUBLIC_KEY_FILE", null);
		}
		// The passphrase falls back to SSH_UNCRYPTED_PASSWORD_PHRASE, and then to an empty string
		// rather than to null.
		scpPassPhrase = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD_PHRASE", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD_PHRASE", ""));

		proxyHost = getLocalSecretBindedParameter(rSet, "PROXY_HOST", null);
		// "-1" marks an absent proxy port and is checked before setProxyPort is called.
		proxyPort = getLocalSecretBindedParameter(rSet, "PROXY_PORT", "-1");
		proxyProtocol = getLocalStringBindedParameter(rSet, "PROXY_PROTOCOL", null);
		proxyUser = getLocalSecretBindedParameter(rSet, "PROXY_USER", null);
		proxyPassword = getLocalSecretBindedParameter(rSet, "PROXY_PASSWORD", getLocalStringBindedParameter(rSet, "PROXY_UNCRYPTED_PASSWORD", ""));

		casesensitive = getLocalBooleanBindedParameter(rSet, "SCP_CASE_SENSITIVE", true);
		defaultExcludes = getLocalBooleanBindedParameter(rSet, "SCP_DEFAULT_EXLUDES", true);

		scpPreserveFileDate = getLocalBooleanBindedParameter(rSet, "SCP_PRESERVE_FILE_DATE", false);

		additionalConnectionProperties = getLocalStringBindedParameter(rSet, "SSH_ADDITIONAL_CONNECTION_PROPERTIES", null);

		write(sessionName, actionClassName + "=>prepareSimpleExecuteCode", actionName + Messages.getString("ScpGetActionCodeI.3"), 3, actionLevel, "DEBUG");
		return ret;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);

	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The target statement is created lazily on the first downloaded file. It is shared across the
	 * loop of one run, then ended and cleared so the next run prepares its own.
	 */
	IPreparedStatementToResultSet jpstrs = null;

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		// A new task is built on every run, so options set for one row do not leak into the next.
		AntScp antScpManager = new AntScp(this.casesensitive, this.defaultExcludes);
		antScpManager.setProject(project);
		// The FILE table is used only when a connection name is set. The table is created when it
		// does not yet exist, and isRdbmsLinked then turns on the per-file insert below.
		if ((this.connectionName != null) && (!this.connectionName.equals(""))) {
			// Uniquement dans le cas ou on veut écrire dans la table file
			debugLog("executeSimpleCode", Messages.getString("ScpGetActionCodeI.4") + this.connectionName, 3, "DEBUG");

			this.jdbcConnection = setConnection(this.connectionName, sqlTransName, sqlTransType);
			if (!existsFileTable()) {
				// Création de la table FILE
				debugLog("executeSimpleCode", Messages.getString("ScpGetActionCodeI.5"), 3, "DEBUG");
				createFileTable();
			}
			isRdbmsLinked = true;
		}
		if (sshTimeout != null) {
			antScpManager.setTimeout(sshTimeout);
		}
		this.secret(new ISecretStatement<Object>() {
			@Override
			public Object execute(ISecretContext context) throws Throwable {
				// The remote spec is user[:password]@host:path. For user "u", password "p", host
				// "h" and file "/data/a.txt", it is "u:p@h:/data/a.txt"; with no password it is
				// "u@h:/data/a.txt".
				antScpManager.setRemoteFile(scpUser.getString(context)
				                + (!scpPassword.isNull() ? (":" + scpPassword.decryptString(context)) : "") + "@" + scpHostname.getString(context) + ":"
				                + scpRemoteFile);
				return null;
			}
		});
		File fd = null;
		try {
			fd = new File(scpLocalDir);
			// The local target must already exist as a directory; any other path fails the action
			// before the download starts.
			if (!fd.isDirectory()) {
				// Il faut que ce soit un répertoire
				throw new EngineExceptionI(Messages.getString("ScpGetActionCodeI.6"));
			}
			antScpManager.setLocalTodir(scpLocalDir);
		} catch (SecurityException e) {
			throw new EngineExceptionI(e);
		}

		antScpManager.setSftp(scpUseSFTP);
		antScpManager.setTrust(scpTrust);
		antScpManager.setPreserveFileDate(scpPreserveFileDate);
		if (!scpPort.isNull()) {
			this.secret(new ISecretStatement<Object>() {
				@Override
				public Object execute(ISecretContext context) throws Throwable {
					// The port string is parsed as an int inside the callback, so a non-numeric
					// value throws there.
					antScpManager.setPort(Integer.parseInt(scpPort.getString(context)));
					return null;
				}
			});
		}
		if (scpKeyFile != null) {
			antScpManager.setKeyfile(scpKeyFile);
		}
		if (scpKnownHosts != null) {
			antScpManager.setKnownhosts(scpKnownHosts);
		}
		if (!scpPassPhrase.isNull()) {
			this.secret(new ISecretStatement<Object>() {
				@Override
				public Object execute(ISecretContext context) throws Throwable {
					antScpManager.setPassphrase(scpPassPhrase.decryptString(context));
					return null;
				}
			});
		}
		if (!proxyHost.isNull()) {
			this.secret(new ISecretStatement<Object>() {
				@Override
				public Object execute(ISecretContext context) throws Throwable {
					antScpManager.setProxyHost(proxyHost.getString(context));
					if (proxyPort.getInteger(context) != -1) {
						antScpManager.setProxyPort(proxyPort.getInteger(context));
					}
					return null;
				}
			});

			// The match is exact and case-sensitive: SOCKS5 maps to 5, SOCKS4 to 4 and HTTP to 1,
			// and any other value leaves the protocol unset.
			if (proxyProtocol != null) {
				if (proxyProtocol.equals("SOCKS5")) {
					antScpManager.setProxyProtocol(5);
				} else if (proxyProtocol.equals("SOCKS4")) {
					antScpManager.setProxyProtocol(4);
				} else if (proxyProtocol.equals("HTTP")) {
					antScpManager.setProxyProtocol(1);
				}
			}
			if (!proxyUser.isNull()) {
				this.secret(new ISecretStatement<Object>() {
					@Override
					public Object execute(ISecretContext context) throws Throwable {
						antScpManager.setProxyUser(proxyUser.getString(context));
						antScpManager.setProxyPassword(proxyPassword.decryptString(context));
						return null;
					}
				});
			}
		}
		// The text is parsed in java.util.Properties format; blank text is skipped, and a parse
		// failure keeps the IOException as the cause.
		if ((additionalConnectionProperties != null) && (!additionalConnectionProperties.trim().isEmpty())) {
			Properties props = new Properties();
			try {
				props.load(new StringReader(additionalConnectionProperties));
			} catch (IOException e) {
				throw new EngineExceptionI(Messages.getString("ScpGetActionCodeI.7"), e);
			}
			antScpManager.setAdditionalConnectionProperties(props);
		}
		this.secret(new ISecretStatement<Object>() {
			@Override
			public Object execute(ISecretContext context) throws Throwable {
				antScpManager.execute();
				return null;
			}
		});
		// Prise en compte du séparateur sous linux et windows <=> \ ou /
		String fileName = "";
		// The extracted name keeps its leading separator, and backslash is checked before slash.
		// For "/data/in/a.txt", fileName is "/a.txt", so the replace below yields "/data/in" as
		// the source directory.
		if (scpRemoteFile.contains("\\")) {
			fileName = scpRemoteFile.substring(scpRemoteFile.lastIndexOf("\\"));
		} else if (scpRemoteFile.contains("/")) {
			fileName = scpRemoteFile.substring(scpRemoteFile.lastIndexOf("/"));
		} else {
			fileName = scpRemoteFile;
		}
		List<String> downloadedFileNameList = antScpManager.getDownloadedFileNameList();
		if ((downloadedFileNameList != null) && (!downloadedFileNameList.isEmpty())) {
			// A 1-based position is passed with each file as its sequence number in both inserts.
			int i = 1;
			for (String downloadeFileName : downloadedFileNameList) {
				// A failed FILE-table insert is only logged, so the remaining files are still
				// recorded.
				if (isRdbmsLinked) {
					try {
						insertFileInTableFile(i, scpRemoteFile.replace(fileName, ""), downloadeFileName, scpLocalDir, downloadeFileName, "ScpGet",
										new File(scpLocalDir, downloadeFileName), new File(scpLocalDir, downloadeFileName).lastModified());
					} catch (EngineExceptionI e) {
						// Ne pas interrompre le traitement si une erreur est déclenchée
						logger.warn("unexpected", e);
					}
				}
				// When the action has a bind, the statement is prepared once and bound to the
				// target on the first file. Each file is then added through it.
				IActionBind aBind = getActionContext().getActionBind();
				try {
					if (aBind != null) {

						if (jpstrs == null) {
							jpstrs = insertFileInTableFilePrepare();
							getActionContext().bindWithTarget(((JdbcPreparedStatementToResultSet) jpstrs).getNotFetchedResultSetBindI());
						}
						if (fd != null) {
							insertFileInTableFile(jpstrs, i, scpRemoteFile.replace(fileName, ""), downloadeFileName, scpLocalDir, downloadeFileName,
											"ScpGet", new File(scpLocalDir, downloadeFileName), new File(scpLocalDir, downloadeFileName).lastModified());
						}
					}
				} catch (EngineExceptionI | InterruptedException | SQLException e) {
					// Restores the thread's interrupt status, which catching InterruptedException
					// clears, so code further up can still see it.
					if (e instanceof InterruptedException)
					{
						// Restore the interrupt flag.
						Thread.currentThread().interrupt();
					}
					logger.warn("Error while inserting file in table file", e);
				}
				i++;

			}
			// Closing errors are logged rather than thrown. The field is cleared even then, so the
			// next run starts a new statement.
			if (jpstrs != null) {
				try {
					jpstrs.end();
				} catch (SQLException e) {
					logger.warn("Error while closing the prepared statement", e);
				}
				jpstrs = null;
			}

		}
		// Published on every run, even when no file was downloaded.
		publishCumulativeVariable("FILE_NB", String.valueOf(antScpManager.getNbFiles()), "Integer", false);
		return ret;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {

		int ret = 0;
		// The row's values replace the fields before each download, so every row can name its own
		// host, file and directory.
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}///////////////////////////////////////////////////////////////////////////////////////////////////////

}
