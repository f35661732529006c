package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.ftp.FtpActionCodeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.ftp.FtpSession;
import com.stambia.ftp.exceptions.FtpCommandException;
import com.stambia.ftp.utils.IFtpSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * FTP exec Class This class runs raw commands on an ftp server.
 */
public class FtpExecActionCodeI2 extends FtpActionCodeI {

	/**
	 * Variable containing the run remote path on the ftp server.
	 */
	String ftpRemotePath;

	/**
	 * Binded Commands to run on the ftp server.
	 */
	private String command;

	/**
	 * Multi command (or command file) ?
	 */
	private Boolean multiCommand;

	/**
	 * Ftp Input file (with commands'list inside).
	 */
	private String ftpInputFile;

	/**
	 * Ftp Output file. 
	 */
	private String ftpOutputFile;

	/**
	 * Ftp Output file append.
	 */
	Boolean FTPOutputFileAppend=false;

	
	/**
	 * constructor.
	 */
	public FtpExecActionCodeI2() {
		actionCodeName = "Ftp Get Class";
		actionClassName = "FtpGetActionCodeI";
		bNullCodeAllowed = true;
	}
	/*
	 * 'prepare' method have to be override to get specifics params for our remote exec
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;		

		// MULTI_COMMANDS defaults to true: the command text is split on newlines and each line is
		// sent as its own FTP command.
		this.multiCommand = getLocalBooleanBindedParameter(rSet,"MULTI_COMMANDS",true);
		//bind the string code with fetched context
		if(actionTxtCode!=null && !actionTxtCode.equals("")) {
			if(rSet!=null){
				try {
					command = getFinalBindedCode(rSet,(actionTxtCode));
				} catch (Exception e) {
					debugLog("prepare","Exception : "+e.getMessage(), 1, "ERROR"); //$NON-NLS-1$
					publishVariable(VariableType.CORE_RET_MESS.getName(),"Exception : "+e.getMessage(), "String",false); //$NON-NLS-1$
					throw new EngineExceptionI(e);
				}
			} else
				command = actionTxtCode;
		}

		debugLog("prepare", Messages.getString("FtpExecActionCodeI2.0"), 3, "DEBUG"); //$NON-NLS-1$

		ftpHostname = getLocalSecretBindedParameter(rSet,"FTP_HOSTNAME",null);
		ftpUser = getLocalSecretBindedParameter(rSet,"FTP_USER",null);

		// Hostname and user are required. The password falls back to FTP_UNCRYPTED_PASSWORD, then
		// to an empty string.
		if ((ftpHostname == null) || (ftpUser == null)){
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("FtpExecActionCodeI2.1"),"String",false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(Messages.getString("FtpExecActionCodeI2.2")); //$NON-NLS-1$

		}
		else
			ftpPassword = getLocalSecretBindedParameter(rSet,"FTP_PASSWORD",getLocalStringBindedParameter(rSet,"FTP_UNCRYPTED_PASSWORD",""));

		ftpsProtocol = getLocalStringBindedParameter(rSet, "FTP_SECURE_PROTOCOL", "NONE"); //$NON-NLS-1$
		implicitFTPS = getLocalBooleanBindedParameter(rSet, "FTP_IMPLICIT_FTPS", true); //$NON-NLS-1$
		ftpPort = getLocalSecretBindedParameter(rSet,"FTP_PORT",null); //$NON-NLS-1$

		// Port 990 is used only when a secure protocol other than NONE is implicit; every other
		// case gets 21. The default is also published as FTP_PORT.
		if (ftpPort.isNull()){
			int dftPort;
			if(ftpsProtocol.equals("NONE")){ //$NON-NLS-1$
				dftPort=21; // Default FTP port
			}
			else if(implicitFTPS){
				dftPort=990; // Default Implicit FTPS port
			}
			else {
				dftPort=21; // Default FTP port
			}
			publishVariable("FTP_PORT", String.valueOf(dftPort),"Integer",false); //$NON-NLS-1$
			ftpPort.setDefaultValue(String.valueOf(dftPort));
		}

		ftpMode = getLocalStringBindedParameter(rSet,"FTP_FILE_MODE",null); //$NON-NLS-1$
		if(ftpMode!=null){
			// The mode is lowercased with the JVM default locale.
			ftpMode = ftpMode.toLowerCase(Locale.getDefault());
		}

		ftpPassiveMode = getLocalBooleanBindedParameter(rSet,"FTP_PASSIVE_MODE",true); //$NON-NLS-1$
		ftpRemotePath = getLocalStringBindedParameter(rSet,"FTP_REMOTE_PATH",""); //$NON-NLS-1$
		ftpInputFile = getLocalStringBindedParameter(rSet,"FTP_INPUT_FILE", null);
		ftpOutputFile = getLocalStringBindedParameter(rSet,"FTP_OUTPUT_FILE", null);
		FTPOutputFileAppend = getLocalBooleanBindedParameter(rSet,"FTP_APPEND_OUTPUT_FILE", false);
		// The parent prepare runs only after all fields specific to this action are set.
		super.prepare(rSet);

		debugLog("prepare", actionName+ Messages.getString("FtpExecActionCodeI2.3"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return ret;
	}

	/* *** *** *** *** *** *** *** ***
	 * prepareSimpleExecuteCode()
	 *
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Without a row, parameters are read without binding.
		return prepare(null);
	}

	/**
	 * accept Filter.
	 * @param filter 
	 * @param attribute 
	 * @return boolean
	 * @throws EngineExceptionI the engine exception i
	 */
	boolean acceptFilter(String filter,String attribute) throws EngineExceptionI {

		// A null or empty filter accepts everything. Otherwise the whole attribute must match the
		// regex, and an invalid regex raises EngineExceptionI.
		Boolean bFinded=false;

		try{
			if(filter==null)			
				return true;
			else if(filter.equals(""))			 //$NON-NLS-1$
				return true;
			Pattern pDeb=Pattern.compile(filter);
			Matcher mDeb=pDeb.matcher(attribute);        	

			bFinded=mDeb.matches();
		}
		catch(PatternSyntaxException e){
			publishVariable(VariableType.CORE_RET_MESS.getName(),actionClassName+Messages.getString("FtpExecActionCodeI2.4"),"String",false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(actionClassName+Messages.getString("FtpExecActionCodeI2.5")); //$NON-NLS-1$

		}
		catch(IndexOutOfBoundsException e){
		}
		return bFinded;
	}

	
	public static void main(String[] args) {

	}

	/**
	 * The main method running the commands on the FTP server.
	 *
	 * @return the int
	 * @throws EngineExceptionI the engine exception i
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		int ret=0;
		try {
			setProxySocketFactory();
			connect();
			if (ftpPassiveMode)
				ftp.enterLocalPassiveMode();

			new Date().getTime();

			Boolean changeDirOk = true;
			// An empty remote path keeps the directory the login lands in.
			if(!ftpRemotePath.equals("")) //$NON-NLS-1$
				changeDirOk = ftp.changeWorkingDirectory(ftpRemotePath);
			if (!changeDirOk) {
				publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName + Messages.getString("FtpExecActionCodeI2.6")+ftpRemotePath,"String",false); //$NON-NLS-1$ //$NON-NLS-2$
				throw new EngineExceptionI(actionClassName + Messages.getString("FtpExecActionCodeI2.7")+ftpRemotePath); //$NON-NLS-1$
			}else {
				String inputFilePath = ftpInputFile;
				// Case the input file isn't absolute, get it on the current directory
				if (ftpInputFile!=null && !(new File(ftpInputFile)).isFile()) {
					String filePath = System.getProperty("user.dir")+File.separator; //$NON-NLS-1$
					inputFilePath = filePath+ftpInputFile;
				}
				// An existing input file replaces any bound command. Each line is kept with a
				// trailing newline, and the text is published as FILE_COMMAND.
				if(ftpInputFile!=null && (new File(inputFilePath)).isFile()){
					try{
						this.command = "";
						InputStream fis=new FileInputStream(inputFilePath);
						InputStreamReader isr= new InputStreamReader(fis, Charset.forName("UTF-8"));
						BufferedReader br = new BufferedReader(isr);

						String line;
						try {
							while ((line = br.readLine()) != null) {
								this.command = this.command+line+"\n";
							}
						} finally {
							fis.close();
							isr.close();
							br.close();
						}
						publishVariable("FILE_COMMAND", this.command, "String");
					} catch (IOException e) {
						e.printStackTrace(System.out);
						throw new EngineExceptionI(e);
					}
				}

				if(this.command != null && !command.isEmpty()){
					List<String> _cmds = new ArrayList<String>();
					// Case a script file is present we split all commands
					if(this.multiCommand){
						// String.split drops trailing empty strings, so the final newline added
						// above does not produce an empty command.
						for(String _cmd : this.command.split("\n")){
							_cmds.add(_cmd);
						}
					}else{
						_cmds.add(this.command);
					}
					String msg = "";
					IFtpSession ftpSess = new FtpSession(ftp);
					try {
						
						for( String _command : _cmds){
							// Server replies are joined in command order and published as
							// RET_MESS.
							msg += ftpSess.executeCommand(_command);
						}
						publishVariable("RET_MESS", msg, "String");
						if(ftpOutputFile!=null){

							try {
								// The append flag goes to FileWriter. Append mode writes msg with
								// no line separator, while overwrite mode uses println, which adds
								// one.
								PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter (ftpOutputFile, FTPOutputFileAppend)));
								if (FTPOutputFileAppend) {
									out.append(msg);
									System.out.println(Messages.getString("FtpExecActionCodeI2.8")+ftpOutputFile);
								}
								else 
									out.println(msg);	
								out.close();
							} catch (FileNotFoundException fnfe) {
								fnfe.printStackTrace(System.out);
								throw new EngineExceptionI(fnfe);
							}

						}


					} catch (IOException e){
						e.printStackTrace(System.out);
						throw new EngineExceptionI(e);
					} catch (FtpCommandException e) {
						e.printStackTrace(System.out);
						throw new EngineExceptionI(e);
					}
				}
			}
		} catch (Exception e){
			publishVariable(VariableType.CORE_RET_MESS.getName(),actionClassName+"=>executeSimpleCode : "+e.getMessage(),"String",false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}
		finally {
			// Logout and disconnect run on every exit path, and their errors are ignored so they
			// never replace an earlier exception.
			try {
				ftp.logout();
				ftp.disconnect();
			} catch(Exception e){}
		}

		return ret;
	}

	/**
	 * Override to get specifics params for our remote exec.
	 *
	 * @param numRecord 
	 * @param sourceRSet 
	 * @param sourceRSMD 
	 * @return the int
	 * @throws InterruptedException the interrupted exception
	 * @throws EngineExceptionI the engine exception i
	 * @throws SQLException the SQL exception
	 */
	public int executeDirectBindedFetch(int numRecord,ResultSet sourceRSet, 
			ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI,SQLException {

		int ret=0;

		// Each fetched row reads its parameters again and opens and closes its own FTP connection.
		prepare(sourceRSet);
		executeSimpleCode();

		return ret;
	}
}
