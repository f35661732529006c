/*
 * Runs FTP commands on a remote server through an FtpSession. prepare reads the command text and
 * the connection settings from bound parameters, either for a row of rSet or, when rSet is null,
 * from the raw action code. executeSimpleCode then connects and enters the remote directory. It
 * can replace the command with the lines of a local UTF-8 file, splits it per line in
 * multi-command mode, and runs each piece. Replies are joined into RET_MESS and optionally written
 * to an output file, and summed statistics are published cumulatively. prepare must run before
 * executeSimpleCode, and executeDirectBindedFetch chains the two for one row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.ftp.FtpActionCodeI;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.ftp.FtpSession;
import com.stambia.ftp.utils.FtpStatisticListener;
import com.stambia.ftp.utils.IFtpSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action code permettant d'exécuter des commandes FTP (CMD, SITE, MKD,...)
 * 
 */
public class FtpExecActionCodeCommandI extends FtpActionCodeI
{

	/** Répertoire FTP distant dans lequel exécuter les commandes. */
	String ftpRemotePath;

	/** Commandes FTP à exécuter. */
	private String command;
	/** Exécution de plusieurs commandes (une par ligne). */
	private Boolean multiCommand;

	/**
	 * Optional local file whose lines replace the command text. A name that is not a file as given
	 * is retried under the user.dir directory.
	 */
	private String ftpInputFile;
	
	/**
	 * Local file that receives the joined replies. The flag below selects append instead of
	 * overwrite.
	 */
	private String ftpOutputFile;
	Boolean FTPOutputFileAppend = false;
	
	/**
	 * L'objet logger.
	 * 
	 */
	private Logger logger = null;

	
	/**
	 * Constructeur par défaut.
	 * 
	 */
	public FtpExecActionCodeCommandI()
	{
		super();
		actionCodeName = "Ftp Get Class";
		actionClassName = "FtpGetActionCodeI";
		bNullCodeAllowed = true; // code NULL autorisé
	}

	/**
	 * Prépare l'exécution du code FTP.
	 * 
	 * @throws EngineExceptionI
	 */
	@SuppressWarnings("resource")
	@Override
	public int prepare(ResultSet rSet) throws EngineExceptionI
	{
		int ret = 0;

		// The logger is only set here, so the error logging in executeSimpleCode's finally block
		// needs prepare to have run first.
		logger = LogManager.getLogger(runtimeContext.comIndyEngineActionCodes);

		// Defaults to true, so by default the command text is split into one command per line.
		multiCommand = getLocalBooleanBindedParameter(rSet, "MULTI_COMMANDS", true);
		
		// A null or empty action code leaves command untouched, which is allowed because
		// bNullCodeAllowed is set; commands may then come from FTP_INPUT_FILE.
		if (actionTxtCode != null && !actionTxtCode.equals(""))
		{
			if (rSet != null)
			{
				try
				{
					// Substitutes the current row's values into the code text; any failure is
					// published in CORE_RET_MESS and rethrown.
					this.command = this.getFinalBindedCode(rSet, this.actionTxtCode);
				}
				catch (Exception e)
				{
					debugLog("prepare", "Exception : " + e.getMessage(), 1, "ERROR");
					publishVariable(VariableType.CORE_RET_MESS.getName(), "Exception : " + e.getMessage(), "String", false); //$NON-NLS-1$
					throw new EngineExceptionI(e);
				}
			}
			else
			{
				this.command = this.actionTxtCode;
			}

		}

		debugLog("prepare", Messages.getString("FtpExecActionCodeCommandI.0"), 3, "DEBUG"); //$NON-NLS-1$

		this.ftpHostname = this.getLocalSecretBindedParameter(rSet, "FTP_HOSTNAME", null);
		this.ftpUser = this.getLocalSecretBindedParameter(rSet, "FTP_USER", null);

		// Hostname and user are mandatory; missing either aborts before any connection is tried.
		if (this.ftpHostname == null || this.ftpUser == null)
		{
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("FtpExecActionCodeCommandI.1"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(Messages.getString("FtpExecActionCodeCommandI.2")); //$NON-NLS-1$
		}

		// The password falls back to the unencrypted parameter, then to an empty string.
		this.ftpPassword = this.getLocalSecretBindedParameter(rSet, "FTP_PASSWORD", this.getLocalStringBindedParameter(rSet, "FTP_UNCRYPTED_PASSWORD", "")); //$NON-NLS-1$ //$NON-NLS-2$

		this.ftpsProtocol = this.getLocalStringBindedParameter(rSet, "FTP_SECURE_PROTOCOL", "NONE"); //$NON-NLS-1$ //$NON-NLS-2$
		this.implicitFTPS = this.getLocalBooleanBindedParameter(rSet, "FTP_IMPLICIT_FTPS", true); //$NON-NLS-1$

		this.ftpPort = this.getLocalSecretBindedParameter(rSet, "FTP_PORT", null); //$NON-NLS-1$
		// Derives a default port when none is bound: 21 for protocol NONE or explicit FTPS, and
		// 990 for any other protocol with implicit FTPS.
		if (this.ftpPort.isNull())
		{
			int defauktFtpPort = -1;

			if (this.ftpsProtocol.equals("NONE")) //$NON-NLS-1$
			{
				defauktFtpPort = 21;
			}
			else if (this.implicitFTPS)
			{
				defauktFtpPort = 990;
			}
			else
			{
				defauktFtpPort = 21;
			}

			// Re-reads the parameter with the derived default. The resolved port is then published
			// as an Integer, read through the ISecretContext handed to the secret statement.
			this.ftpPort = this.getLocalSecretBindedParameter(rSet, "FTP_PORT", Integer.toString(defauktFtpPort)); //$NON-NLS-1$

			secret(new ISecretStatement() {
				@Override
				public Object execute(ISecretContext context) throws Throwable {
					FtpExecActionCodeCommandI.this.publishVariable("FTP_PORT", String.valueOf( ftpPort.getInteger(context)), "Integer", false);
					return null;
				}
			});

		}

		this.ftpMode = this.getLocalStringBindedParameter(rSet, "FTP_FILE_MODE", null); //$NON-NLS-1$
		if (this.ftpMode != null)
		{
			this.ftpMode = this.ftpMode.toLowerCase(Locale.getDefault());
		}

		this.ftpPassiveMode = this.getLocalBooleanBindedParameter(rSet, "FTP_PASSIVE_MODE", true); //$NON-NLS-1$
		// An empty remote path means the session stays in the login directory.
		this.ftpRemotePath = this.getLocalStringBindedParameter(rSet, "FTP_REMOTE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		this.ftpInputFile = this.getLocalStringBindedParameter(rSet,"FTP_INPUT_FILE",null);

		this.ftpOutputFile = this.getLocalStringBindedParameter(rSet,"FTP_OUTPUT_FILE",null);
		this.FTPOutputFileAppend = this.getLocalBooleanBindedParameter(rSet,"FTP_APPEND_OUTPUT_FILE",false);
		
		// The parent's prepare runs last, once every field above has been set.
		super.prepare(rSet);

		debugLog("prepare", this.actionName + Messages.getString("FtpExecActionCodeCommandI.3"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI
	{
		// Without a row, parameters are read unbound and the action code is used as is.
		return this.prepare(null);
	}

	/**
	 * Vérifie que l'attribut correspond au masque demandé.
	 * 
	 * @param _filter
	 *            masque (expression régulière)
	 * @param _attr
	 *            attribut à tester
	 * 
	 * @return true ou false
	 * 
	 * @throws EngineExceptionI
	 * 
	 */
	boolean acceptFilter(String _filter, String _attr) throws EngineExceptionI
	{
		// Null or empty filters accept everything. Otherwise the whole attribute must match: "a.*"
		// accepts "abc" but not "xabc". A bad regex raises EngineExceptionI, and
		// IndexOutOfBoundsException yields false.
		Boolean bFinded = false;
		try
		{
			if (_filter == null)
			{
				return true;
			}
			if (_filter.equals("")) //$NON-NLS-1$
			{
				return true;
			}

			Pattern pDeb = Pattern.compile(_filter);
			Matcher mDeb = pDeb.matcher(_attr);

			bFinded = mDeb.matches();

		}
		catch (PatternSyntaxException e)
		{
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + Messages.getString("FtpExecActionCodeCommandI.4"), "String", false); //$NON-NLS-1$
			throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpExecActionCodeCommandI.5")); //$NON-NLS-1$
		}
		catch (IndexOutOfBoundsException e)
		{

		}
		return bFinded.booleanValue();

	}

	public static void main(String[] args)
	{
	
	}

	public int executeSimpleCode() throws EngineExceptionI
	{
		int ret = 0;
		
		IFtpSession ftpSess = null;
		
		InputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		PrintWriter out = null;
		
		try
		{
			// on gère le proxy ftp
			this.setProxySocketFactory();
						
			// on connect au serveur FTP
			this.connect();

			// le mode passif est demandé, on l'active
			if (this.ftpPassiveMode)
			{
				this.ftp.enterLocalPassiveMode();
			}

						
			// on récupère le timestamp du début d'exécution
			new Date().getTime();

			// go to directory
			Boolean changeDirOk = true;
			if (!this.ftpRemotePath.equals("")) //$NON-NLS-1$
			{
				// changeWorkingDirectory returns false on failure, which is turned into an error
				// with the path in CORE_RET_MESS.
				changeDirOk = this.ftp.changeWorkingDirectory(this.ftpRemotePath);
			}

			if (!changeDirOk)
			{
				publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + Messages.getString("FtpExecActionCodeCommandI.6") + this.ftpRemotePath, //$NON-NLS-1$
						"String", false); //$NON-NLS-1$
				throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpExecActionCodeCommandI.7") + this.ftpRemotePath); //$NON-NLS-1$
			}

			
			String inputFilePath = this.ftpInputFile;
			
			// Example: "cmds.txt" that is not a file as given becomes user.dir + separator +
			// "cmds.txt".
			if(this.ftpInputFile!=null && !new File(this.ftpInputFile).isFile()){

				String filePath = System.getProperty("user.dir")+File.separator; //$NON-NLS-1$
				inputFilePath=filePath + this.ftpInputFile;
				
			}
			
			// When the file exists, its content fully replaces the command and is published as
			// FILE_COMMAND. Each line gets "\n" so the split below yields one entry per line. If
			// the file is not found, the action code's command is kept.
			if(this.ftpInputFile!=null && new File(inputFilePath).isFile()){
				
				command="";
				
				fis = new FileInputStream(inputFilePath);
				isr = new InputStreamReader(fis, Charset.forName("UTF-8")); //$NON-NLS-1$
				br = new BufferedReader(isr);
				
				String line ;
				while ((line = br.readLine()) != null) {
					
					command+=line+"\n"; //$NON-NLS-1$
					
				}
				
				publishVariable("FILE_COMMAND", command, "String"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			
			// With no command, nothing is sent and neither RET_MESS nor the output file is
			// written.
			if (command != null && !command.isEmpty())
			{
				List<String> _cmds = new ArrayList<String>();
				if(multiCommand)
				{
					// split drops trailing empty strings, so the final "\n" added while reading
					// the file creates no empty command. Blank lines in the middle, as in
					// "a\n\nb", do stay as empty entries.
					for(String _cmd : command.split("\n"))
					{
						_cmds.add(_cmd);
					}
				}
				else
				{
					// Single-command mode sends the whole text, newlines included, as one command.
					_cmds.add(command);
				}

	
				StringBuilder msg = new StringBuilder(""); //$NON-NLS-1$
				ftpSess = new FtpSession(this.ftp);
				// The listener sums values per statistic name: two events of 10 and 5 for the same
				// name store 15.
				final Map<String, Long> statistics = new HashMap<String, Long>();
				ftpSess.addListener(new FtpStatisticListener() {
	
					public void statisticEvent(Statistic statistic, long value) {
						String name = statistic.name();
						long newValue = value;
						if (statistics.containsKey(name)) {
							newValue += statistics.get(name);	
						}
						statistics.put(name,newValue);
					}
				});
					ftpSess.setRaiseException(true);
	
				int commandSize = _cmds.size();
				int lastCommandIndex = commandSize -1;
				for(int commandIndex = 0 ; commandIndex < commandSize; commandIndex++)
				{
					String _command = _cmds.get(commandIndex);
					// Checked before each command. Thread.interrupted clears the flag, and the
					// catch block sets it again.
					if (Thread.interrupted())
						throw new InterruptedException();
					String message = ftpSess.executeCommand(_command);
					msg.append(message);
					// A line separator goes between replies but not after the last one, nor after
					// a reply that already ends with one. With a "\n" separator, replies "A" and
					// "B" give "A\nB".
					if (commandIndex < lastCommandIndex && !message.endsWith(System.lineSeparator()) ){
						msg.append(System.lineSeparator());
					}
					
				}
	
	
				
				
				// RET_MESS is published before the output file is written, so a file error still
				// leaves it set while the action fails.
				publishVariable("RET_MESS", msg, "String"); //$NON-NLS-1$ //$NON-NLS-2$
				
				if(this.ftpOutputFile!=null){
					// Append mode writes msg without a trailing separator; overwrite mode uses
					// println, which adds one.
					out = new PrintWriter(new BufferedWriter(new FileWriter(this.ftpOutputFile, this.FTPOutputFileAppend)));
				
					if(this.FTPOutputFileAppend){
						
						out.append(msg);
						this.logger.info(Messages.getString("FtpExecActionCodeCommandI.8")+this.ftpOutputFile); 
					
					}else{
						
						out.println(msg);
					}
				}
				
				
				
		
				
				// Update statistics
				if (statistics != null){
					// Each summed statistic is added to its cumulative variable as an Integer.
					for (Map.Entry<String, Long> statistic : statistics.entrySet()) {
						final String name = statistic.getKey();
						final long value = statistic.getValue();
						publishCumulativeVariable(name, value, "Integer", false);
					}
				}
				
			}		
		}
		catch (Exception e)
		{			
			if ( e instanceof InterruptedException )
				Thread.currentThread().interrupt();
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}
		finally
		{
			try{
			// The writer is closed first so its buffered content is flushed to the output file.
			// The reader chain is closed after it.
			if (out != null) out.close();
			if (br != null) br.close();
			if (isr != null) isr.close();
			if (fis != null) fis.close();
			}catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
			try {
				// The session is disposed before logout, and logout only runs while the client is
				// still connected.
				if (ftpSess != null) ftpSess.dispose();
				if ((this.ftp != null) && (this.ftp.isConnected()))
				{
					this.ftp.logout();

				}
			} catch (IOException e) {
				logger.error(e.getMessage(),e);
			}
		}
		return ret;
	}

	public int executeDirectBindedFetch(int _numRow_s, ResultSet rSetSrc_s, ResultSetMetaData _rSMDSrc_s) throws EngineExceptionI
	{
		int ret = 0;

		// Re-reads all parameters from the current row before each run. It returns 0 whatever the
		// execution did.
		this.prepare(rSetSrc_s);
		this.executeSimpleCode();

		return ret;
	}

}
