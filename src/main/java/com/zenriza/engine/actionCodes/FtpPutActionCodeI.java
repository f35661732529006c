/*
 * Uploads local files to an FTP or FTPS server and can record each transfer in a file-operation
 * table over JDBC. prepare reads the bound parameters into fields, applying defaults for transfer
 * mode and port, and must run before executeSimpleCode. executeSimpleCode opens the optional
 * database link, connects, changes the remote directory, then sends either one named file or every
 * matching file of a local folder. acceptFilter decides which folder entries qualify, and commit
 * applies after table inserts according to the transaction type. executeDirectBindedFetch runs
 * prepare and execute once per source row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.ftp.FtpActionCodeI;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;


public class FtpPutActionCodeI extends FtpActionCodeI {


	/**
	 * When false, the one file named by ftpLocalFilename is sent; when true, ftpLocalFilename
	 * becomes a name filter over the files of ftpLocalPath. prepare defaults it to true.
	 */
	Boolean ftpMultipleMode;
	String ftpRemoteFilename;
	String ftpRemotePath;	
	String ftpLocalFilename;	
	String ftpLocalPath;
	/**
	 * Upper bound on files sent by one multiple-mode run, read from FTP_NB_FILES; it defaults to
	 * Long.MAX_VALUE, so there is no practical limit unless set.
	 */
	long maxMsg;
	
	/**
	 * Running count of files sent in the current executeSimpleCode call. It is reset to zero at
	 * the start, used as the next file id (count plus one), and published as FILE_NB.
	 */
	int nbMessages =0;
	
	/**
	 * Read from DELETE_FILE_AFTER_TRANSFERT: when true, the local file is deleted once its upload
	 * and reply check have passed.
	 */
	private Boolean ftpMoveFile;
	/**
	 * When true, files are appended to an existing remote file of the same name instead of
	 * overwriting it.
	 */
	private Boolean ftpAppend;

	public FtpPutActionCodeI(){
		actionCodeName="Ftp Put Class";
		actionClassName = "FtpPutActionCodeI";
		bNullCodeAllowed = true;
	}


	/**
	 * Writes one row describing a transfer into IND_SESSION_FILE_OP_LST. It uses the session and
	 * action ids from the contexts, an iteration equal to the action's execution count plus one,
	 * and the current time formatted with the runtime's global date format. The statement is
	 * closed in finally even when the insert fails. SQL errors are published to CORE_RET_MESS and
	 * rethrown as EngineExceptionI.
	 */
	void insertFileInTable(int num, String  fromFile, String fromDir, String fileName,	String fileFolder)
	throws EngineExceptionI
	{
		// format de la date
		DateFormat dateFormat = new SimpleDateFormat (this.runtimeContext.GLOBAL_DATE_FORMAT);

		// sqlSchemaName is concatenated directly in front of the table name, so when it is not
		// empty it has to carry its own trailing separator.
		String txtCode = "INSERT into " + this.sqlSchemaName + "IND_SESSION_FILE_OP_LST " + 
		"(SESS_ID, SESS_NAME, ACT_ID, ACT_NAME, ACT_ITER, FILE_ID, FILE_OPERATION, " +
		"FILE_FROM_FILE, FILE_FROM_DIR, FILE_TO_FILE, FILE_TO_DIR, FILE_OPERATION_DATE) " +
		" values (?,?,?,?,?,?,?,?,?,?,?,?) " ;

		
		try
		{
			PreparedStatement sqlStatement;
			sqlStatement = this.jdbcConnection.prepareStatement(txtCode);
			try
			{
				debugLog("insertFileInTable", Messages.getString("FtpPutActionCodeI.0"), 3, "DEBUG");
				sqlStatement.setString(1, this.actionContext.getSessionId());
				sqlStatement.setString(2, this.sessionName);
				sqlStatement.setString(3, this.actionContext.getActionId());
				sqlStatement.setString(4, this.actionContext.getActionName());
				sqlStatement.setInt(5, this.actionContext.getNbExecution()+1);
				sqlStatement.setInt(6, num);
				sqlStatement.setString(7, "Ftp Put");
				sqlStatement.setString(8, fromFile);
				sqlStatement.setString(9, fromDir);
				sqlStatement.setString(10, fileName );
				sqlStatement.setString(11, fileFolder);
				sqlStatement.setString(12, dateFormat.format(new java.util.Date()));
				sqlStatement.executeUpdate();
				debugLog("insertFileInTable", Messages.getString("FtpPutActionCodeI.1"), 3, "DEBUG");
				commit();
			}
			finally
			{
				if (sqlStatement != null) 
					sqlStatement.close(); 
			}
		}
		catch (SQLException e)
		{
			publishVariable(VariableType.CORE_RET_MESS.getName(),this.actionClassName + "=>insertFileInTable : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
	
	}



	/**
	 * Commits only when sqlTransType is exactly "COMMIT"; with any other value the insert stays in
	 * the open transaction.
	 */
	protected void commit() throws SQLException{
		if (sqlTransType.equals("COMMIT"))
		{
			jdbcConnection.commit();
		}
	}

    /**
     * Static lookup from proxy type names to integer codes, shared by all instances and filled
     * once when the class loads.
     */
    public static final Map<String, Integer> map
    = new HashMap<String, Integer>();
    static {
        map.put("SOCKS5", 0);
        map.put("SOCKS4", 1);
        map.put("SOCKS", 3);
        map.put("HTTP", 2);
        map.put("DISABLE", -1);
    }

	@Override
	public int prepare(ResultSet rSet) throws EngineExceptionI{
		int ret = 0;
		debugLog("prepare", Messages.getString("FtpPutActionCodeI.2"),3, "DEBUG");
		// On recupere les parametres de la dekstop variable FTP
		ftpMoveFile = getLocalBooleanBindedParameter(rSet,"DELETE_FILE_AFTER_TRANSFERT", false);
		
	    ftpHostname = getLocalSecretBindedParameter(rSet,"FTP_HOSTNAME", null);
	    ftpUser = getLocalSecretBindedParameter(rSet,"FTP_USER", null);
	   
	    if(ftpHostname == null || ftpUser == null) {
	    	// Si non defini : exception
	    	publishVariable(VariableType.CORE_RET_MESS.getName(),   Messages.getString("FtpPutActionCodeI.3"), "String", false);
	    	throw new EngineExceptionI(Messages.getString("FtpPutActionCodeI.4"));
	    }
	    
		// The secret FTP_PASSWORD takes precedence; when it is absent, the plain
		// FTP_UNCRYPTED_PASSWORD string is used, and failing that an empty string.
		ftpPassword = getLocalSecretBindedParameter(rSet,"FTP_PASSWORD", getLocalStringBindedParameter(rSet,"FTP_UNCRYPTED_PASSWORD", ""));		
		
		setStandardConnectionParameters(rSet);

		ftpMode = getLocalStringBindedParameter(rSet,"FTP_FILE_MODE", "ascii");
		// The mode is lower-cased, so "BINARY" becomes "binary"; any value other than binary or
		// ascii, such as "ebcdic", falls back to ascii.
		ftpMode = ftpMode.toLowerCase(Locale.getDefault());
		if (!(ftpMode.equals("binary")) && !(ftpMode.equals("ascii"))) { ftpMode = "ascii"; }

		ftpPassiveMode = getLocalBooleanBindedParameter(rSet,"FTP_PASSIVE_MODE", true);
    	ftpsProtocol = getLocalStringBindedParameter(rSet,"FTP_SECURE_PROTOCOL", "NONE");
    	implicitFTPS = getLocalBooleanBindedParameter(rSet,"FTP_IMPLICIT_FTPS", true);

		ftpPort = getLocalSecretBindedParameter(rSet,"FTP_PORT", null);		
		// Without an explicit port, the default follows the protocol: no secure protocol gives 21,
		// implicit FTPS gives 990 and explicit FTPS gives 21. The chosen value is also published
		// as FTP_PORT.
		if(ftpPort.isNull())
		{ 
			// port par defaut selon le protocole
			int dftPort;
			if (ftpsProtocol.equals("NONE")) { dftPort = 21; }
			else { if(implicitFTPS) { dftPort = 990; } else { dftPort = 21; } } 
			publishVariable("FTP_PORT",String.valueOf(dftPort), "Integer", false);
			ftpPort.setDefaultValue( String.valueOf(dftPort) );		
		}
	    
	    // Recup des parametres propres a cette action
	    ftpMultipleMode = getLocalBooleanBindedParameter(rSet,"FTP_MULTIPLE_MODE", true);
		ftpRemoteFilename = getLocalStringBindedParameter(rSet,"FTP_REMOTE_FILENAME", "");
		ftpRemotePath = getLocalStringBindedParameter(rSet,"FTP_REMOTE_PATH", "");
		ftpLocalFilename = getLocalStringBindedParameter(rSet,"FTP_LOCAL_FILENAME", "");
		ftpLocalPath = getLocalStringBindedParameter(rSet,"FTP_LOCAL_PATH", "");
		ftpAppend = getLocalBooleanBindedParameter(rSet,"FTP_APPEND", false);
		
		maxMsg = getLocalLongBindedParameter(rSet,"FTP_NB_FILES", Long.MAX_VALUE);

		 // The parent prepare runs last, after all of this action's own fields are set.
		 super.prepare(rSet);		
		debugLog("prepare", Messages.getString("FtpPutActionCodeI.5"), 3, "DEBUG");
		return ret;
		
	}
	/**
	 * Prepares a run that has no source row by calling prepare with a null result set.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI
	{
		return this.prepare(null);
	}
	/*param filter is regular expression
	 * param attribute is string to check
	 * 
     * validate string with regular expression
     * return: true valid string, false invalid string

	 */
	boolean acceptFilter(String filter, String attribute)throws EngineExceptionI
    {
    	
    	// Tests a whole file name against a regular expression. A null or empty filter accepts
    	// everything. matches() requires the entire name to fit, so "a.*\.csv" accepts "a1.csv"
    	// but not "xa1.csv". An invalid pattern is reported to CORE_RET_MESS and thrown, while an
    	// IndexOutOfBoundsException leaves the result false.
    	Boolean bFinded = false;
    	
		try { 
    		
			if (filter==null) return true;
			if (filter.equals("")) return true;
    		
    	    Pattern pDeb = Pattern.compile(filter);
    	    Matcher mDeb = pDeb.matcher(attribute);
    	    
    	    bFinded = mDeb.matches();
    	    
	    } catch(PatternSyntaxException e) {  
	    	
	   		publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("FtpPutActionCodeI.6"), "String", false);
	    	throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpPutActionCodeI.7"));
	        
	    }
	    catch(IndexOutOfBoundsException e) {
	    	//retour par defaut faux
	    }
	    
    	return bFinded;
    }

		
	
	/**
	 * Performs the upload with the fields set by prepare. Any failure is published to
	 * CORE_RET_MESS and rethrown as EngineExceptionI, with other exception types wrapped. The FTP
	 * session is logged out and disconnected in finally, with errors ignored. The final count is
	 * published cumulatively as FILE_NB; if connect() returns false, nothing is sent and the count
	 * stays zero.
	 */
	public int executeSimpleCode() throws EngineExceptionI{
		int ret=0;
		nbMessages = 0;

		// The database link is optional. Only when a connection name is set is the JDBC connection
		// opened, the file table created if missing, and isRdbmsLinked set, which turns on
		// recording below.
		if((this.connectionName != null) && (!this.connectionName.equals("")))
		{
			debugLog("executeSimpleCode", Messages.getString("FtpPutActionCodeI.8") + this.connectionName, 3, "DEBUG");
			this.jdbcConnection = setConnection(this.connectionName,this.sqlTransName,this.sqlTransType);
			// creation de la table des transfert de fichier
			if (!existsFileTable()){
				debugLog("executeSimpleCode", Messages.getString("FtpPutActionCodeI.9"), 3, "DEBUG");
				createFileTable();
			}	
			isRdbmsLinked=true;
		}

		try{

			if(jdbcConnection!=null) ActionCodeTypeI.setAutoCommit(jdbcConnection, isTransactionAutoCommit());

			// Indicate ip side final proxy.
			setProxySocketFactory();
				
			// connect() runs after the proxy socket factory is set, so the connection goes through
			// that factory.
			if (connect()) {
				
		        Boolean changeDirOk = true;
		        // An empty remote path keeps the server's login directory. A failed change of
		        // directory stops the run before any file is sent.
		        if (!ftpRemotePath.isEmpty()){
	            	changeDirOk = ftp.changeWorkingDirectory(ftpRemotePath);
		        }
		        if(!changeDirOk){    
		        	publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("FtpPutActionCodeI.10") + this.ftpRemotePath , "String", false);
		        	throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpPutActionCodeI.11") + ftpRemotePath);
		        }	     
	        
				if (!ftpMultipleMode)
				{
					 
					String filePath ="";
					// Builds the local path: for example, path "/data/out" and name "a.csv" give
					// "/data/out/a.csv". With no path, the name is taken relative to the working
					// directory.
					if (!ftpLocalPath.equals("") ) { filePath = filePath + ftpLocalPath + File.separator ;} // ajout du path local					
					if (ftpLocalFilename.equals("") ) {
						publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("FtpPutActionCodeI.12"), "String", false);
						throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpPutActionCodeI.13"));
					}
					filePath = filePath + ftpLocalFilename ; 
				    File file = new File(filePath);
				    InputStream input = new FileInputStream(file);
					
					try {
						// With no remote name, the file keeps its local name, so "a.csv" is stored
						// as "a.csv" in the current remote directory.
						if (!ftpRemoteFilename.equals("")){					
							if (ftpAppend){
							   ftp.appendFile(ftpRemoteFilename, input);				
							}
							else{
							   ftp.storeFile(ftpRemoteFilename, input);				
							}
						}
						else{
							// par defaut le nom du fichier en entrée
							if (ftpAppend){
								ftp.appendFile(file.getName(), input);				
							}
							else{
							    ftp.storeFile(file.getName(), input);				
							}
						}
						// FTP replies from 200 to 299 count as completed. For example, 226 passes,
						// while 550 throws with the server's reply text, which skips the record,
						// the delete and the count update below.
						int replycode = ftp.getReplyCode();
				    	if (replycode < 200 || replycode >= 300)
				    		throw new EngineExceptionI(ftp.getReplyString());
					} // try
					finally {						 
						// Closing in finally releases the local file even when the upload throws.
						input.close();
					} // finally
									
					
					// insertion dans la table des fichiers propagés en sortie du code						
					if(isRdbmsLinked){						 
						// The recorded target name follows the same choice made for the upload:
						// the remote name when one is given, otherwise the local name.
						this.insertFileInTableFile(nbMessages + 1,	
												   this.ftpLocalPath, 
												   this.ftpLocalFilename, 
												   this.ftpRemotePath, 
												   ftpRemoteFilename.isEmpty() ? this.ftpLocalFilename : this.ftpRemoteFilename, 
												   "FtpPut",	
												   file,
												   -1L);
					}
	
					if (this.ftpMoveFile) {				
						(new File(filePath)).delete();
					}
					nbMessages ++;
					publishVariable("FILE_NB",String.valueOf(nbMessages), "Integer", false);
				} // if
	
				// TRAITEMENT FICHIER MULTIPLE
				else 
				{
					// chemin local obligatoire
					if(ftpLocalPath.isEmpty()) {
											
						publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("FtpPutActionCodeI.14"), "String", false);
						throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpPutActionCodeI.15"));
					}
					// Only the folder is listed; ftpLocalFilename serves as a wildcard filter,
					// converted to a regular expression by StringOperations.replaceWildChars.
					File localFolder = new File(ftpLocalPath);	// on utilise uniquement le repertoire
					File[] lstFiles = localFolder.listFiles();
					// listFiles returns null for a missing or unreadable folder and no entries for
					// an empty one; in both cases the run ends with zero files sent.
					if (lstFiles != null && lstFiles.length > 0)
					{
						int NbMsg = 0;
						// NbMsg stops the loop once maxMsg files have been sent. With FTP_NB_FILES
						// set to 2 and five matching files, only the first two in listing order
						// are uploaded, and listFiles does not guarantee any order.
						for (int i=0;i<lstFiles.length && NbMsg < maxMsg ;i++)
						{
							// Subdirectories are skipped, and each remote file takes the same name
							// as its local file.
							if (!lstFiles[i].isDirectory() && this.acceptFilter( StringOperations.replaceWildChars(ftpLocalFilename) , lstFiles[i].getName() ))
							{
								String fileName = lstFiles[i].getName();
								String filePath = ftpLocalPath + File.separator + fileName; 
							    File file = new File(filePath);
							    InputStream input = new FileInputStream(file);
								
								try {
									if (ftpAppend){
									   ftp.appendFile(fileName, input);				
									}
									else{
									   ftp.storeFile(fileName, input);				
									}
									int replycode = ftp.getReplyCode();
							    	if (replycode < 200 || replycode >= 300)
							    		throw new EngineExceptionI(ftp.getReplyString());
								} // try
								finally {
									input.close();
								} // finally
									
								if (this.ftpMoveFile) {				
									(new File(filePath)).delete();
								}
								
								// insertion dans la table des fichiers propagés en sortie du code						
								if(isRdbmsLinked){
									
									this.insertFileInTableFile(nbMessages + 1,	
											this.ftpLocalPath, 
											fileName, 
											this.ftpRemotePath, 
											fileName, 
											"FtpPut",	
											file,
											-1L);
								}
									
								nbMessages ++;
								NbMsg++;						
								publishVariable("FILE_NB",String.valueOf(nbMessages), "Integer", false);
							} // if accept filter
						} // for
					}
				} // else
				
			}// if connect
		}catch(Exception e){
			publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false);
			if (e instanceof EngineExceptionI) { throw (EngineExceptionI) e; } else { throw new EngineExceptionI(e); }
		}
		finally{
			try { ftp.logout(); ftp.disconnect(); } catch(Exception e) { }
		}
		publishCumulativeVariable("FILE_NB",String.valueOf(nbMessages), "Integer", false);
		return ret;
	}
	

	/**
	 * Runs once per source row: prepare reads parameters from that row, then executeSimpleCode
	 * uploads with them. The return value is always 0.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,ResultSetMetaData sourceRSMD)  throws EngineExceptionI{
		int ret=0;
		this.prepare(sourceRSet);
		this.executeSimpleCode();
		return ret;
	}
    
}
