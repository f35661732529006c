/*
 * Downloads files from an FTP server into a local directory and can record each downloaded file as
 * a row in a database table and in a bound target result set. prepare reads the bound parameters
 * into fields: host, credentials, default port, paths, wait settings and the file limit maxMsg. It
 * must run before executeSimpleCode, which connects, changes to the remote directory and then
 * loops. In single mode each pass fetches one named file through a temporary file; in multiple
 * mode it lists the directory and fetches matching files. With wait mode on, passes repeat after a
 * sleep until enough files arrive or the timeout passes. nbMessages counts the downloaded files
 * and is published as FILE_NB.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.ftp.FtpActionCodeI;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Get one or multiple files from a ftp server based on wildcards (*,?) to a local directory while using an optional local data file (id,
 * filelocation)
 */

public class FtpGetActionCodeI extends FtpActionCodeI {

	
	/**
	 * False fetches the single file named by ftpRemoteFilename; true lists the remote directory
	 * and fetches every file matching it as a pattern.
	 */
	Boolean ftpMultipleMode;

	/**
	 * When true, the main loop keeps polling until maxMsg files have been fetched or the timeout
	 * has passed.
	 */
	Boolean ftpWaitMode;
	
	/**
	 * An exact remote name in single mode; in multiple mode it goes through
	 * StringOperations.replaceWildChars and is then used as a regular expression.
	 */
	String ftpRemoteFilename;
	// FTP remote directory
	String ftpRemotePath;
	// FTP local filename
	String ftpLocalFilename;
	/**
	 * Local target directory; an empty value yields relative paths, and isInsideLocalPath treats
	 * it as ".".
	 */
	String ftpLocalPath;
	
	/**
	 * Milliseconds allowed from the start of executeSimpleCode; -1 removes the deadline by using
	 * Long.MAX_VALUE.
	 */
	long ftpWaitTimeOut;
	/**
	 * Milliseconds to sleep between polling passes in wait mode.
	 */
	long ftpWaitPollint;
	/**
	 * Upper bound on files per execution, derived in prepare; in the loop conditions a value of -1
	 * means no limit.
	 */
	int maxMsg;
	/**
	 * Reset at the start of each executeSimpleCode and used as the 1-based record number of each
	 * table row.
	 */
	int nbMessages=0;
	/**
	 * Read from DELETE_FILE_AFTER_TRANSFERT; the remote file is deleted only after a successful
	 * retrieval.
	 */
	private Boolean ftpMoveFile;
	
	/**
	 * Class constructor
	 */
	public FtpGetActionCodeI() {
		// actionClassName prefixes the error messages published by this class.
		actionCodeName = "Ftp Get Class";
		actionClassName = "FtpGetActionCodeI";
		bNullCodeAllowed = true;
		nbMessages = 0;
	}	
	
	/**
	 * Commits only when the transaction type is exactly "COMMIT"; any other type leaves the
	 * connection uncommitted here.
	 */
	protected void commit() throws SQLException{
		if (sqlTransType.equals("COMMIT")){
			jdbcConnection.commit();
		}
	}
	/**
	 * Prepare the FTP GET action.<br/>
	 * <b>FTP_HOSTNAME</b> the FTP host name or IP address, of the host to connect<br/>
	 * <b>FTP_USER</b> user for the login onto the FTP host, must not be null
	 * 
	 * @param rSet
	 *            the ResultSet to use as context
	 * @return the preparation error code, 0 if ok
	 */
	@Override
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog(Messages.getString("FtpGetActionCodeI.0"), //$NON-NLS-1$
				Messages.getString("FtpGetActionCodeI.1"), 3, "DEBUG"); //$NON-NLS-1$
		
		// Read first, so it is set even when the required host and user checks below throw.
		ftpMoveFile = getLocalBooleanBindedParameter(rSet, "DELETE_FILE_AFTER_TRANSFERT", false);
		ftpHostname = getLocalSecretBindedParameter(rSet, "FTP_HOSTNAME", null);
		ftpUser = getLocalSecretBindedParameter(rSet, "FTP_USER", null);
		// Host and user are required; the message is published as CORE_RET_MESS before the
		// exception so the caller can read it.
		if(ftpHostname == null || ftpUser == null){
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("FtpGetActionCodeI.2"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(Messages.getString("FtpGetActionCodeI.3")); //$NON-NLS-1$
		}

		// FTP_PASSWORD falls back to FTP_UNCRYPTED_PASSWORD and then to an empty string.
		ftpPassword = getLocalSecretBindedParameter(rSet, "FTP_PASSWORD", getLocalStringBindedParameter(rSet, "FTP_UNCRYPTED_PASSWORD", ""));

		setStandardConnectionParameters(rSet);
		ftpsProtocol = getLocalStringBindedParameter(rSet, "FTP_SECURE_PROTOCOL", "NONE");
		implicitFTPS =getLocalBooleanBindedParameter(rSet, "FTP_IMPLICIT_FTPS", true);

		// default ftp Port
		ftpPort = getLocalSecretBindedParameter(rSet, "FTP_PORT", null);

		// Port defaults to 990 only when a secure protocol is set and implicit FTPS is on, for
		// example FTP_SECURE_PROTOCOL TLS with implicit true; every other case gives 21. The
		// chosen value is also published as FTP_PORT.
		if(ftpPort.isNull()){
			int dftPort=21;
			if(ftpsProtocol.equals("NONE")){
				dftPort=21;
			}else{
				if(implicitFTPS){
					dftPort=990;
				}else{
					dftPort=21;
				}
			}
			publishVariable("FTP_PORT", String.valueOf(dftPort), "Integer", false);
			ftpPort.setDefaultValue(String.valueOf(dftPort));
		}
		// default Transfert file mode (ASCII)
		ftpMode = getLocalStringBindedParameter(rSet, "FTP_FILE_MODE", "ascii"); //$NON-NLS-1$ //$NON-NLS-2$
		// Normalised to lower case using the default locale.
		ftpMode = ftpMode.toLowerCase(Locale.getDefault());
		// default passive mode
		ftpPassiveMode = getLocalBooleanBindedParameter(rSet, "FTP_PASSIVE_MODE", true);
		ftpMultipleMode = getLocalBooleanBindedParameter(rSet, "FTP_MULTIPLE_MODE", true);
		
		ftpRemoteFilename=getLocalStringBindedParameter(rSet, "FTP_REMOTE_FILENAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ftpRemotePath=getLocalStringBindedParameter(rSet, "FTP_REMOTE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ftpLocalFilename=getLocalStringBindedParameter(rSet, "FTP_LOCAL_FILENAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ftpLocalPath=getLocalStringBindedParameter(rSet, "FTP_LOCAL_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ftpWaitTimeOut=getLocalLongBindedParameter(rSet, "FTP_WAIT_TIMEOUT", -1L); //$NON-NLS-1$ //$NON-NLS-2$
		ftpWaitPollint=getLocalLongBindedParameter(rSet, "FTP_WAIT_POLLINT", 1000L); //$NON-NLS-1$ //$NON-NLS-2$
		varcharSize = getLocalIntegerBindedParameter(rSet, "SQL_VARCHAR_SIZE", 255);

		ftpWaitMode=getLocalBooleanBindedParameter(rSet, "FTP_WAIT_MODE", false); //$NON-NLS-1$ //$NON-NLS-2$
		// -99 marks an unset FTP_NB_FILES. Example: multiple mode, no FTP_NB_FILES, wait mode off
		// gives Integer.MAX_VALUE-1, so all matching files are taken; with wait mode on it gives
		// 1, so the wait stops at the first file.
		if(Boolean.FALSE.equals(ftpMultipleMode)){
			maxMsg=1;
		}else{
			maxMsg = getLocalIntegerBindedParameter(rSet, "FTP_NB_FILES", -99);
			if(maxMsg==-99){
				if(Boolean.TRUE.equals(ftpWaitMode)){
					maxMsg=1;
				}else{
					maxMsg=Integer.MAX_VALUE-1;
				}
			}
		}
		// Runs after this class's fields are filled.
		super.prepare(rSet);
		return ret;
	}
	
	/**
	 * Prepare the FTP GET action.<br/>
	 * <b>FTP_HOSTNAME</b> the FTP host name or IP address, of the host to connect<br/>
	 * <b>FTP_USER</b> user for the login onto the FTP host, must not be null
	 * 
	 * @return the preparation error code, 0 if ok
	 * @throws EngineExceptionI if an error occurs
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Delegates to prepare with no ResultSet context.
		return prepare(null);
	}

	/**
	 * An empty or null filter accepts every name. Matcher.matches needs the whole name to match,
	 * so "a.c" accepts "abc" but not "xabc". A bad pattern publishes a message and throws; an
	 * IndexOutOfBoundsException is logged and the name is rejected.
	 */
	boolean acceptFilter(String filter, String attribute) throws EngineExceptionI
	{
		Boolean bFinded=false;
		try{
			if(filter==null || filter.equals("")){
				return true;
			}
			Pattern pDeb = Pattern.compile(filter); 
			Matcher mDeb = pDeb.matcher(attribute); 
			bFinded=mDeb.matches();
		}catch (PatternSyntaxException e){
			publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("FtpGetActionCodeI.4"), "String", false); //$NON-NLS-1$
			throw new EngineExceptionI(actionClassName+Messages.getString("FtpGetActionCodeI.5")); //$NON-NLS-1$
		}catch (IndexOutOfBoundsException eI){
			logger.warn("Unexpected",eI); //$NON-NLS-1$
		}
		
		return bFinded;
	}
	
	/**
	 * Both paths are canonicalised, which resolves ".." and links. The result is true only when
	 * the file lies strictly below the base, so the base itself is rejected. Example: base "in"
	 * and file "in/../x.txt" resolve outside "in" and give false.
	 */
	private static boolean isInsideLocalPath(String basePath, String filePath) throws IOException {
		File base = new File(basePath.isEmpty() ? "." : basePath).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * Created the first time a file is fetched while an action bind exists, then ended and cleared
	 * in the finally block of executeSimpleCode.
	 */
	IPreparedStatementToResultSet jpstrs=null;
	/**
	 * Execute an FTP GET action.<br/>
	 * 
	 * @return 0 is OK
	 * @throws EngineExceptionI engine exception
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		// Always returns 0; failures surface as EngineExceptionI.
		int ret = 0;
		nbMessages=0;
		// A connection name links the run to a database: the file table is created if it is
		// missing, and isRdbmsLinked makes every fetched file add a row.
		if ((connectionName != null) && (!connectionName.equals(""))){ //$NON-NLS-1$
			debugLog("executeSimpleCode", Messages.getString("FtpGetActionCodeI.6")+connectionName, 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			jdbcConnection = setConnection(connectionName,sqlTransName,sqlTransType);
			if (!existsFileTable())
			{
				debugLog("executeSimpleCode", Messages.getString("FtpGetActionCodeI.7"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				createFileTable();
			}
			isRdbmsLinked = true;
		}
		try {
			if(jdbcConnection!=null)
				ActionCodeTypeI.setAutoCommit(jdbcConnection,isTransactionAutoCommit());
			
			// Set before connect() so the connection uses the proxy socket factory.
			setProxySocketFactory();
			
			// Connection au serveur FTP
			if(connect()){
				// Reached only when connect() succeeds; otherwise the method goes straight to the
				// finally block and returns 0.
				int nbMsg = 0;
				boolean shouldWait=true;
				// Local paths already written in this run, so later polls do not download the same
				// target again.
				List<String> lstGetFiles = new ArrayList<String>();
				long debTime=new Date().getTime();
				Boolean changeDirOk=true;
				if(!ftpRemotePath.equals("")) //$NON-NLS-1$
				{
					changeDirOk=ftp.changeWorkingDirectory(ftpRemotePath);
				}
				// change dir
				if(Boolean.FALSE.equals(changeDirOk))
				{
					// The outer catch wraps this exception again and overwrites the published
					// message with its own.
					publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("FtpGetActionCodeI.8")+ftpRemotePath, "String", false); //$NON-NLS-1$ //$NON-NLS-2$
					throw new EngineExceptionI(actionClassName+Messages.getString("FtpGetActionCodeI.9")+ftpRemotePath); //$NON-NLS-1$
				}
			
				// Example: a timeout of 60000 allows passes to start until 60 s after debTime. A
				// timeout of 0 makes the condition false at once, so nothing is fetched.
				while(shouldWait && new Date().getTime() < (ftpWaitTimeOut==-1?  Long.MAX_VALUE: debTime+ftpWaitTimeOut)){
					if(Boolean.FALSE.equals(ftpMultipleMode)){
						String filePath="";
						// Single mode cannot run without a remote filename.
						if(ftpRemoteFilename.isEmpty()){
							publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("FtpGetActionCodeI.10"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
							throw new EngineExceptionI(actionClassName+Messages.getString("FtpGetActionCodeI.11")); //$NON-NLS-1$
						}else{
							if (!ftpLocalPath.equals("")) { //$NON-NLS-1$
								filePath +=  ftpLocalPath + File.separator;
							}
							// The temporary file sits in the same local directory and is named
							// from the session and action ids, so the final rename stays within
							// one directory.
							String tempFile = filePath;
							if(ftpLocalFilename.isEmpty()){
								filePath += ftpRemoteFilename;
							}else{
								filePath += ftpLocalFilename;
							}
							tempFile += actionContext.getSessionId() + "-" + actionContext.getActionId() + "-FTP";
							OutputStream output = null;
							boolean result = false;
							FTPFile ftpFile = null;
							try {
								output = new FileOutputStream(tempFile);
								
								// After a successful retrieval the working directory is listed to
								// find the file's timestamp; ftpFile stays null if the name is not
								// found.
								result = ftp.retrieveFile(ftpRemoteFilename, output);
								if (result) {
									for (FTPFile currentFtpFile : ftp.listFiles()) {
										if (currentFtpFile.getName().equals(ftpRemoteFilename)) {
											ftpFile = currentFtpFile;
											break;
										}
									}
								}
							
								if (result && Boolean.TRUE.equals(ftpMoveFile)) {
									ftp.deleteFile(ftpRemoteFilename);
								}
							} finally {
								if (output != null) {
									output.close();
								}
							}
							
							File fTemp = new File(tempFile);
							File destFile = new File(filePath);
								// A failed retrieval removes the temporary file and counts
								// nothing; in wait mode the next pass tries again.
								if (!result) {
									try {
										Files.delete(fTemp.toPath());
									} catch (Exception e) {
										logger.warn("Can't delete temporary file {}", fTemp.getAbsolutePath(), e);
									}
								} else {
									// An existing destination is deleted first because
									// File.renameTo can fail on some platforms when the target
									// exists.
									if (destFile.exists()) {
										try {
											Files.delete(destFile.toPath());
										} catch (Exception e) {
											logger.warn("Can't delete destination file", e);
										}
									}
									
									// A failed rename becomes an IOException, which the outer
									// catch wraps.
									if (!fTemp.renameTo(destFile)) {
										throw new IOException("Can't rename temporary file " + fTemp.getAbsolutePath() + " to " + destFile.getAbsolutePath());
									}
									// The timestamp is passed as -1 when the remote time is
									// unknown.
									if(isRdbmsLinked){
										Calendar cal = (ftpFile != null && ftpFile.getTimestamp() != null ? ftpFile.getTimestamp() : null);

										insertFileInTableFile(nbMessages+1, ftpRemotePath, ftpRemoteFilename, ftpLocalPath, ftpLocalFilename.isEmpty()?ftpRemoteFilename:ftpLocalFilename, "FtpGet", destFile, cal != null ? cal.getTimeInMillis() : -1);
									}
									
									// The prepared statement is bound to the target only once and
									// is reused for every later file in this run.
									IActionBind aBind = getActionContext().getActionBind();
									if(aBind!=null){
										
										if(jpstrs == null){
											jpstrs = insertFileInTableFilePrepare();
											getActionContext().bindWithTarget(((JdbcPreparedStatementToResultSet) jpstrs).getNotFetchedResultSetBindI());
										}
										Calendar cal = (ftpFile != null && ftpFile.getTimestamp() != null ? ftpFile.getTimestamp() : null);
										insertFileInTableFile(jpstrs, nbMessages+1, ftpRemotePath, ftpRemoteFilename, ftpLocalPath, ftpLocalFilename.isEmpty()?ftpRemoteFilename:ftpLocalFilename, "FtpGet", destFile, cal != null ? cal.getTimeInMillis() : -1);
									}

									// nbMsg drives the stop conditions of the loop, while
									// nbMessages is the published count; both start at 0 in each
									// call.
									nbMsg++;
									nbMessages++;
									publishVariable("FILE_NB", String.valueOf(nbMessages), "Integer", false);
								}
						}
					}
					else{// ftp multiple file get

						// The directory is listed again on every pass, so files that arrive while
						// waiting are seen.
						FTPFile[] lstFiles = ftp.listFiles();
						String filePath="";
						if(lstFiles != null && lstFiles.length > 0){
							// Stops taking files once nbMsg reaches maxMsg, unless maxMsg is -1.
							for (int i=0; i<lstFiles.length &&( nbMsg< maxMsg || maxMsg==-1)  ; i++){
								if(lstFiles[i].isFile() && acceptFilter(StringOperations.replaceWildChars(ftpRemoteFilename) ,lstFiles[i].getName()) )
								{
									filePath = "";
									if (!ftpLocalPath.equals("")) { //$NON-NLS-1$
										filePath = filePath + ftpLocalPath + File.separator;
									}
									// When a local filename is given, every match maps to the same
									// path, so the lstGetFiles check lets only the first match
									// through in a run.
									if(ftpLocalFilename.isEmpty())
										filePath += lstFiles[i].getName();
									else
										filePath += ftpLocalFilename;
									// The containment check runs only when the local name comes
									// from the server; names that resolve outside the local path
									// are skipped with a warning.
									if(ftpLocalFilename.isEmpty() && !isInsideLocalPath(ftpLocalPath, filePath)){
										logger.warn("Skipping remote file {} outside of the local path", lstFiles[i].getName());
										continue;
									}
									if(!lstGetFiles.contains(filePath)){
											boolean retrieved;
											// The download goes straight to the final path,
											// without a temporary file; a failed retrieval is
											// logged and is not counted.
											try (OutputStream output = new FileOutputStream(filePath)) {
												retrieved = ftp.retrieveFile(lstFiles[i].getName(), output);
											}
											if(!retrieved){
												logger.warn("Can't retrieve remote file {}", lstFiles[i].getName());
												continue;
											}
										
										// The remote file is deleted only after its retrieval
										// succeeded.
										if(Boolean.TRUE.equals(ftpMoveFile))
											ftp.deleteFile(lstFiles[i].getName());
										lstGetFiles.add(filePath);
										if(isRdbmsLinked)
										{
											Calendar cal = lstFiles[i].getTimestamp();
										
											insertFileInTableFile(nbMessages+1, ftpRemotePath, lstFiles[i].getName(), ftpLocalPath, ftpLocalFilename.isEmpty()?lstFiles[i].getName():ftpLocalFilename, "FtpGet", new File(filePath), cal != null ? cal.getTimeInMillis() : -1);
										}
										IActionBind aBind = getActionContext().getActionBind();
										if(aBind!=null){
											
											if(jpstrs == null){
												jpstrs = insertFileInTableFilePrepare();
												getActionContext().bindWithTarget(((JdbcPreparedStatementToResultSet) jpstrs).getNotFetchedResultSetBindI());
											}
											Calendar cal = (lstFiles[i] != null && lstFiles[i].getTimestamp() != null ? lstFiles[i].getTimestamp() : null);
											insertFileInTableFile(jpstrs, nbMessages+1, ftpRemotePath, lstFiles[i].getName(), ftpLocalPath, ftpLocalFilename.isEmpty()?lstFiles[i].getName():ftpLocalFilename, "FtpGet", new File(filePath), cal != null ? cal.getTimeInMillis() : -1);
										}

										nbMsg++;
										nbMessages++;
										publishVariable("FILE_NB", String.valueOf(nbMessages), "Integer", false);
									}
								}

							}
						}
					}
					// Another pass is needed only in wait mode while fewer than maxMsg files have
					// been fetched.
					shouldWait=(Boolean.TRUE.equals(ftpWaitMode) && (nbMsg< maxMsg || maxMsg==-1));
					// Sleeps only if the deadline has not passed, so the loop does not wait again
					// after time runs out.
					if(shouldWait && new Date().getTime() < (ftpWaitTimeOut==-1? Long.MAX_VALUE: debTime+ftpWaitTimeOut)){
						try {
							Thread.sleep(ftpWaitPollint);
						} catch (InterruptedException e) {
							// Restores the interrupt flag before turning the interruption into an
							// engine exception.
							Thread.currentThread().interrupt();
							publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("FtpGetActionCodeI.12")+e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
							throw new EngineExceptionI(e);
						}
					}
				}
				lstGetFiles.clear();
				lstGetFiles = null;
			}

		} catch (Exception e) {
			// Every failure, including the engine exceptions thrown above, is published and
			// rethrown wrapped in a new EngineExceptionI.
			if ( e instanceof InterruptedException ) {
                Thread.currentThread().interrupt();
			}
			publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName+Messages.getString("FtpGetActionCodeI.13")+e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}finally{
			// Logout and disconnect errors are only logged, so they cannot hide the outcome of the
			// transfer.
			try {
			ftp.logout();
			ftp.disconnect();
			}catch(Exception e){
				logger.warn("",e);
			}
			// Ends the bound statement even when an error occurred, then clears it so the next run
			// prepares a new one.
			if(jpstrs != null){
				try {
					jpstrs.end();
				} catch (SQLException e) {
					logger.warn("",e);
				}
				jpstrs = null;

			}
		}
		// Reached only when no exception was thrown, so a failed run does not add to the
		// cumulative FILE_NB.
		publishCumulativeVariable("FILE_NB", String.valueOf(nbMessages), "Integer", false);
		return ret;
	}
	
	/**
	 * Prepare and execute an FTP GET action.<br/>
	 * 
	 * @param numRecord
	 *            the Record number to execute
	 * @param sourceRSet
	 *            the source ResultSet to use for binding
	 * @param sourceRSMD
	 *            the source ResultSetMetaData to use for binding
	 * @return the preparation or execution error code, 0 if ok
	 * @throws EngineExceptionI engine exception
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		int ret = 0;
		// Parameters are read again from each source record before the transfer runs; errors
		// propagate as exceptions, so the return value is 0.
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}
}
