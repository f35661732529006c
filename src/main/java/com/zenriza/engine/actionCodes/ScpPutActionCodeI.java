/*
 * Uploads a local file, or the files of a local directory, to a remote host over SCP or SFTP by
 * configuring and running an AntScp task. prepare reads every setting of the current row into the
 * fields and fails when host, user, remote directory or both local sources are missing.
 * executeSimpleCode then builds a fresh AntScp from those fields, runs it and publishes the number
 * of transferred files as FILE_NB. prepare must therefore run before executeSimpleCode, and
 * executeDirectBindedFetch does both for each fetched row. When a connection name is set, a
 * single-file upload is also recorded in a file table over JDBC.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntScp;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

/**
 * ce type de code est lié à un connecteur Ant. Il en hérite donc les propriétés. Le connecteur n'est pas obligatoire pour exécuter un fichier, il est
 * toutefois obligatoire si on utilise une connexion JDBC.
 */
public class ScpPutActionCodeI extends AntActionCodeTypeI {
	
	/**
	 * Sets the names used in logs and allows a null action code, since the transfer is driven only
	 * by parameters.
	 */
	public ScpPutActionCodeI() {
		this.actionCodeName = "Scp put File Class";
		this.actionClassName = "ScpPutActionCodeI";
		this.bNullCodeAllowed = true;
	}
	
	
	/**
	 * Fields filled by prepare and read by executeSimpleCode; each prepare call overwrites them.
	 * Secret values are resolved only inside secret(...) blocks.
	 */
	String scpLocalFile = null;
	String scpLocalDir = null;
	String scpToDir = null;
	String scpExcludes = null;
	String scpIncludes = null;
	Long sshTimeout = null;
	ISecretValue scpHostname = null;
	ISecretValue scpPort = null;
	ISecretValue scpUser = null;
	ISecretValue scpPassword = null;
	/**
	 * The initial value is replaced on every prepare call.
	 */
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
	 * Both flags are passed to the AntScp constructor and shape how the directory file set matches
	 * names.
	 */
	private boolean casesensitive;
	private boolean defaultExcludes;
	String additionalConnectionProperties = null;
	

	/**
	 * @return la valeur de retour du code : 0 si tout est OK
	 * @throws EngineExceptionI
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI{
		int ret =0 ;
		
		scpHostname = getLocalSecretBindedParameter(rSet, "SSH_HOST",null);
		scpUser = getLocalSecretBindedParameter(rSet, "SSH_USER", null);
		scpToDir = getLocalStringBindedParameter(rSet, "SCP_REMOTE_DIR");
		
		// Fails before any optional parameter is read, after recording the reason in the
		// CORE_RET_MESS variable.
		if (scpHostname.isNull() || scpUser.isNull() || scpToDir == null) {

			addVariableWithULog(VariableType.CORE_RET_MESS.getName(), Messages.getString("ScpPutActionCodeI.0"), "String", false);
			throw new EngineExceptionI(Messages.getString("ScpPutActionCodeI.1"));
		}
			
		try {
			// The throwing overload is used and its failure is only logged, so a missing local
			// file is tolerated here and checked together with SCP_LOCAL_DIR further down.
			scpLocalFile = getLocalStringBindedParameter(rSet, "SCP_LOCAL_FILE");
		}catch (EngineExceptionI e) {
			logger.debug("no value for parameter SP_LOCAL_FILE", e);
		}
		
		// The plain SSH_UNCRYPTED_PASSWORD value is read first and used as the fallback when
		// SSH_PASSWORD is absent.
		scpPassword = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD",null));
		sshTimeout = getLocalLongBindedParameter(rSet, "SSH_TIMEOUT",null);
		scpPort = getLocalSecretBindedParameter(rSet, "SSH_PORT",null);
		scpLocalDir = getLocalStringBindedParameter(rSet, "SCP_LOCAL_DIR",null);
		scpIncludes = getLocalStringBindedParameter(rSet, "SCP_FILE_INCLUDES","");
		scpExcludes = getLocalStringBindedParameter(rSet, "SCP_FILE_EXCLUDES","");
		scpKnownHosts = getLocalStringBindedParameter(rSet, "SSH_KNOWN_HOSTS_FILE",null);
		// Host trust defaults to true only when no known-hosts file is given; for example, with
		// SSH_KNOWN_HOSTS_FILE set and SSH_TRUST_HOSTS absent, scpTrust becomes false.
		scpTrust = getLocalBooleanBindedParameter(rSet, "SSH_TRUST_HOSTS",scpKnownHosts == null);
		scpUseSFTP = getLocalBooleanBindedParameter(rSet, "SCP_USE_SFTP",false);
		try {
			// The private key path is tried first and the public key path second; if both are
			// absent, scpKeyFile keeps its previous value, which is null on the first call.
			scpKeyFile = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SSH_PRIVATE_KEY_FILE");
		}catch (EngineExceptionI e) {
			logger.debug("no value for parameter private key", e);
			try {
				scpKeyFile = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SSH_PUBLIC_KEY_FILE");
			} catch (EngineExceptionI e1) {
				logger.debug("no value for parameter public key", e);	
			}
		}
		
		// paramétres de connexion SQL
		setStandardConnectionParameters(rSet);
		
		scpPassPhrase = getLocalSecretBindedParameter(rSet, "SSH_PASSWORD_PHRASE", getLocalStringBindedParameter(rSet, "SSH_UNCRYPTED_PASSWORD_PHRASE",""));
		
		// At least one local source is required: a single file, a directory, or both.
		if (scpLocalFile == null && scpLocalDir == null) {
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("ScpPutActionCodeI.2"), "String", false);
			throw new EngineExceptionI(Messages.getString("ScpPutActionCodeI.3"));
		}
		
		proxyHost = getLocalSecretBindedParameter(rSet, "PROXY_HOST",null);
		// The default of -1 means no proxy port, and executeSimpleCode skips setProxyPort for it.
		proxyPort = getLocalSecretBindedParameter(rSet, "PROXY_PORT","-1");
		proxyProtocol = getLocalStringBindedParameter(rSet, "PROXY_PROTOCOL",null);
		proxyUser = getLocalSecretBindedParameter(rSet, "PROXY_USER",null);
		proxyPassword = getLocalSecretBindedParameter(rSet, "PROXY_PASSWORD",getLocalStringBindedParameter(rSet, "PROXY_UNCRYPTED_PASSWORD",""));
		
		// Read without the result set, so these two flags do not vary from row to row.
		casesensitive =getLocalBooleanParameter("SCP_CASE_SENSITIVE", true) ;
		defaultExcludes = getLocalBooleanParameter("SCP_DEFAULT_EXLUDES", true);
		scpPreserveFileDate = getLocalBooleanBindedParameter(rSet, "SCP_PRESERVE_FILE_DATE", false);

		additionalConnectionProperties = getLocalStringBindedParameter(rSet,"SSH_ADDITIONAL_CONNECTION_PROPERTIES", null);
		
		write(sessionName, actionClassName+"=>prepareSimpleExecuteCode", actionName+Messages.getString("ScpPutActionCodeI.4"),3,
						actionLevel,"DEBUG");

		return ret;
	}
	
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Simple mode has no source row and delegates to prepare with null.
		return prepare(null);
	}

	
	public int executeSimpleCode() throws EngineExceptionI{
		
		int ret = 0;
		// A new AntScp is built for each execution, so no settings carry over from a previous row.
		AntScp antScpManager = new AntScp(casesensitive, defaultExcludes);
		antScpManager.setProject(project);
		

		// With a non-empty connection name, a JDBC connection is opened, the file table is created
		// if it is missing, and the upload is marked for recording.
		if ((connectionName != null) && (! connectionName.equals(""))) {
			debugLog("executeSimpleCode", Messages.getString("ScpPutActionCodeI.5")+connectionName,3,"DEBUG");
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("ScpPutActionCodeI.6"),3,"DEBUG");
				createFileTable();
			}
			isRdbmsLinked = true;
		}
	
		if (sshTimeout != null)
			antScpManager.setTimeout(sshTimeout);
		
		File f;
		// The local file must be an existing regular file; a SecurityException from the check is
		// wrapped in EngineExceptionI.
		if (scpLocalFile != null)
		{
			try {
				f = new File(scpLocalFile);
				if (!f.isFile()) {
					throw new EngineExceptionI(Messages.getString("ScpPutActionCodeI.7"));
				}
			} catch (SecurityException e) {
				throw new EngineExceptionI(e);
			}
			antScpManager.setFile(scpLocalFile);
		}
		File fd = null;
		// The directory becomes the base of the AntScp file set, and the include and exclude
		// patterns set later apply to it.
		if (scpLocalDir != null)
		{
			try {
				fd = new File(scpLocalDir);
				if (!fd.isDirectory()) {
					throw new EngineExceptionI(Messages.getString("ScpPutActionCodeI.8"));
				}
				antScpManager.initFileSet();
				antScpManager.getFileSet().setDir(fd);
			} catch (SecurityException e) {
				throw new EngineExceptionI(e);
			} 
		}
		// Only single-file uploads are recorded; directory transfers are not written to the file
		// table.
		if (isRdbmsLinked && scpLocalFile != null) {
			try {
				
				String filePath = scpLocalFile;
				
				String fileName = "";
				// The name is taken after the last backslash, otherwise after the last slash,
				// otherwise the whole path; for "/data/in/a.csv" it is "a.csv".
				if (scpLocalFile.contains("\\")) {
					fileName = scpLocalFile.substring(scpLocalFile.lastIndexOf("\\") + 1);
				}else if (scpLocalFile.contains("/")) {
					fileName = scpLocalFile.substring(scpLocalFile.lastIndexOf("/") + 1);
				}else
					fileName = scpLocalFile;
				f = new File(scpLocalFile);
			
				// Derives the directory from the path: for "/data/in/a.csv", 14 - 5 - 1 = 8 gives
				// "/data/in", and a bare "a.csv" gives "" because of Math.max. This assigns the
				// field itself.
				if (scpLocalDir == null)
					scpLocalDir = scpLocalFile.substring(0, Math.max(0, scpLocalFile.length() - fileName.length() - 1));
				
				// A failure to record is logged as a warning and the transfer still runs.
				insertFileInTableFile(1, scpLocalDir, fileName, scpToDir,fileName, "ScpPut", f, f.lastModified());
			} catch (EngineExceptionI e) {
				logger.warn("unexpected", e);
			} 
		}
		
		try {
			secret(new ISecretStatement<Object>() {

				@Override
				public Object execute(ISecretContext context) throws Throwable {
					// The target has the form user[:password]@host:dir and is built inside the
					// secret block, so the values are resolved only there.
					antScpManager.setRemoteTodir(scpUser.getString(context)
							+ ((!scpPassword.isNull()) ? ":"+scpPassword.decryptString(context) : "")+"@"+scpHostname.getString(context)+":"+scpToDir);
					return null;
				}
			});
		} catch (SecurityException e) {
			throw new EngineExceptionI(e);
		} 
		
		if (!scpIncludes.isEmpty())
		{
			// Patterns are separated by semicolons and each is passed on its own; "*.csv;*.txt"
			// gives two setIncludes calls. The empty default skips this step.
			String lstIncludes[] = scpIncludes.split(";");
			if (lstIncludes.length > 0)
			{
				for (int i = 0; i < lstIncludes.length; i++) {
					antScpManager.setIncludes(lstIncludes[i]);
				}
			}
		}
		
		if (!scpExcludes.isEmpty())
		{
			String lstExcludes[] = scpExcludes.split(";");
			if (lstExcludes.length > 0)
			{
				for (int i = 0; i < lstExcludes.length; i++) {
					antScpManager.setExcludes(lstExcludes[i]);
				}
			}
		}

		
		if (!scpPort.isNull()){
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					// The port is resolved inside a secret block and parsed as an int before it is
					// applied.
					antScpManager.setPort(Integer.parseInt(scpPort.getString(context)));
					return null;
				}
			});
		}
		antScpManager.setSftp(scpUseSFTP);
		
		antScpManager.setTrust(scpTrust);
		
		// default false
		antScpManager.setPreserveFileDate(scpPreserveFileDate);

		if (scpKeyFile != null)
			antScpManager.setKeyfile(scpKeyFile);
		
		if (scpKnownHosts != null)
			antScpManager.setKnownhosts(scpKnownHosts);
		
		// The passphrase is decrypted only within the secret context.
		if(!scpPassPhrase.isNull())  {
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					antScpManager.setPassphrase(scpPassPhrase.decryptString(context));
					return null;
				}
			});
		}

		// Proxy settings are applied only when a proxy host is given.
		if ( !proxyHost.isNull()) {
			
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					antScpManager.setProxyHost(proxyHost.getString(context));
					return null;
				}
			});
			secret(new ISecretStatement<Object>() {
				public Object execute(ISecretContext context) throws Throwable {
					// The -1 default from prepare leaves the proxy port unset.
					if (proxyPort.getInteger(context) != -1)
						antScpManager.setProxyPort(proxyPort.getInteger(context));
					return null;
				}
			});
			
			if (proxyProtocol != null) {
				// The exact, case-sensitive names map SOCKS5 to 5, SOCKS4 to 4 and HTTP to 1; any
				// other value leaves the protocol unset.
				if (proxyProtocol.equals("SOCKS5")) {
					antScpManager.setProxyProtocol(5);
				}else if (proxyProtocol.equals("SOCKS4")) {
					antScpManager.setProxyProtocol(4);
				}
				else if (proxyProtocol.equals("HTTP")) {
					antScpManager.setProxyProtocol(1);
				}
			}
			
			if (proxyUser != null) {
				secret(new ISecretStatement<Object>() {
					
					@Override
					public Object execute(ISecretContext context) throws Throwable {
						// User and password are set together within one secret context.
						antScpManager.setProxyUser(proxyUser.getString(context));
						antScpManager.setProxyPassword(proxyPassword.decryptString(context));
						return null;
					}
				});
				
			}
		}
		
		// Extra properties to pass to the SSH connection
		if (additionalConnectionProperties != null && !additionalConnectionProperties.trim().isEmpty()) {
            final Properties props = new Properties();
            try {
                // The text is parsed in java.util.Properties format, so "a=1\nb=2" yields two
                // entries; an IOException is wrapped in EngineExceptionI.
                props.load(new StringReader(additionalConnectionProperties));
            } catch (IOException e) {
                throw new EngineExceptionI(Messages.getString("ScpPutActionCodeI.9"), e);
            }
            antScpManager.setAdditionalConnectionProperties(props);
        }
		
        secret(new ISecretStatement<Object>() {
            public Object execute(ISecretContext context) throws Throwable {
            	// The transfer itself runs inside a secret context.
            	antScpManager.execute();
            	return null;
            }
        });
        
		// Published only after a successful execute, using the count AntScp reports.
		publishCumulativeVariable("FILE_NB",String.valueOf(antScpManager.getNbFiles()),"Integer", false);

		return ret;
	}
	public int setDirectBindedFetchParameters(ResultSet rSet) throws EngineExceptionI {
		// Row binding is the same as prepare, applied to the current source row.
		return prepare(rSet);
	}
	
	
	public int executeDirectBindedFetch(int numRecord, 
										ResultSet sourceRSet, 
										ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		int ret = 0;
		// Each fetched row reconfigures the fields and runs one full transfer; the return values
		// are ignored and 0 is always returned.
		this.setDirectBindedFetchParameters(sourceRSet);
		this.executeSimpleCode();
		return ret;
	}
}
