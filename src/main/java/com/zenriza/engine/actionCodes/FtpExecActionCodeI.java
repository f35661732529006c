/*
 * Runs FTP commands by sending them straight through the FTP client. prepare reads the command,
 * the separator, the connection settings and the accepted reply-code range. executeSimpleCode
 * connects, enters the remote directory and splits the command on the literal separator. For each
 * piece it either lists names (ls) or sends a raw command, checks the reply code against the range
 * and appends the reply to RET_MESS. prepare must run before executeSimpleCode, which always logs
 * out and disconnects at the end, and executeDirectBindedFetch chains both for one row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.ftp.FtpActionCodeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action code permettant d'exécuter des commandes FTP (CMD, SITE, MKD,...)
 * 
 */
public class FtpExecActionCodeI extends FtpActionCodeI
{

	/** Répertoire FTP distant dans lequel exécuter les commandes. */
	String ftpRemotePath;

	/** Commandes FTP à exécuter. */
	private String command;
	/** Exécution de plusieurs commandes (une par ligne). */
	private Boolean multiCommand;
	/** Multi commands separateurs */
	private String multiCommandSeparators;
	/** Multi commands exclusions rules */
	private String multiCommandExclusionsRules;
	/** Envoi de commande SITE */
	private Boolean ftpSendSiteCommand;

	/** Code retour minimum des commande ftp acceptés */
	private Integer ftpMinAcceptedReturnCode;

	/** Code retour maximum des commande ftp acceptés */
	private Integer ftpMaxAcceptedReturnCode;

	/**
	 * L'objet logger.
	 * 
	 */
	private final Logger logger = LogManager.getLogger(FtpExecActionCodeI.class);

	/**
	 * Constructeur par défaut.
	 * 
	 */
	public FtpExecActionCodeI()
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

		multiCommand = this.getLocalBooleanBindedParameter(rSet, "MULTI_COMMANDS", true);
		// The separator defaults to "\n" and is matched literally when splitting.
		multiCommandSeparators = this.getLocalStringBindedParameter(rSet, "MULTI_COMMANDS_SEPARATORS", "\n");
		multiCommandExclusionsRules = this.getLocalStringBindedParameter(rSet, "SQL_MULTI_QUERYS_EXCLUSION_PATTERNS", "/\\*|\\*/;'");

		// With no row or no code text, command is the raw action code, possibly null.
		if (actionTxtCode != null && !actionTxtCode.equals("") && rSet != null)
		{
			try
			{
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

		debugLog("prepare", Messages.getString("FtpExecActionCodeI.0"), 3, "DEBUG"); //$NON-NLS-1$

		this.ftpHostname = this.getLocalSecretBindedParameter(rSet, "FTP_HOSTNAME", null);
		this.ftpUser = this.getLocalSecretBindedParameter(rSet, "FTP_USER", null);

		if (this.ftpHostname == null || this.ftpUser == null)
		{
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("FtpExecActionCodeI.1"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(Messages.getString("FtpExecActionCodeI.2")); //$NON-NLS-1$
		}

		this.ftpPassword = this.getLocalSecretBindedParameter(rSet, "FTP_PASSWORD", this.getLocalStringBindedParameter(rSet, "FTP_UNCRYPTED_PASSWORD", "")); //$NON-NLS-1$ //$NON-NLS-2$

		this.ftpsProtocol = this.getLocalStringBindedParameter(rSet, "FTP_SECURE_PROTOCOL", "NONE"); //$NON-NLS-1$ //$NON-NLS-2$
		this.implicitFTPS = this.getLocalBooleanBindedParameter(rSet, "FTP_IMPLICIT_FTPS", true); //$NON-NLS-1$

		this.ftpPort = this.getLocalSecretBindedParameter(rSet, "FTP_PORT", null); //$NON-NLS-1$
		
		// With no bound port, the default is 21 for protocol NONE or explicit FTPS and 990 for
		// implicit FTPS. It is published and also set as the secret parameter's default value.
		if (this.ftpPort.isNull()){
			int dftPort;
			if (this.ftpsProtocol.equals("NONE")) //$NON-NLS-1$
			{
				dftPort = 21;
			}
			else
			{
				dftPort = this.implicitFTPS ? 990:21;
			}
			publishVariable("FTP_PORT", String.valueOf(dftPort), "Integer", false);
			ftpPort.setDefaultValue(String.valueOf(dftPort));
		}

		this.ftpMode = this.getLocalStringBindedParameter(rSet, "FTP_FILE_MODE", null); //$NON-NLS-1$
		if (this.ftpMode != null)
		{
			this.ftpMode = this.ftpMode.toLowerCase(Locale.getDefault());
		}

		this.ftpPassiveMode = this.getLocalBooleanBindedParameter(rSet, "FTP_PASSIVE_MODE", true); //$NON-NLS-1$
		this.ftpRemotePath = this.getLocalStringBindedParameter(rSet, "FTP_REMOTE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// The accepted reply codes are inclusive bounds, 200 to 399 by default: 226 passes and 550
		// fails.
		ftpMinAcceptedReturnCode = this.getLocalIntegerBindedParameter(rSet, "FTP_MIN_ACCEPTED_RETURN_CODE", 200);
		ftpMaxAcceptedReturnCode = this.getLocalIntegerBindedParameter(rSet, "FTP_MAX_ACCEPTED_RETURN_CODE", 399);

		// Always false here, so every command takes the parse-and-send path in executeSimpleCode.
		ftpSendSiteCommand = false;

		super.prepare(rSet);

		debugLog("prepare", this.actionName + Messages.getString("FtpExecActionCodeI.3"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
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
		// Null or empty filters accept everything; otherwise the attribute must match as a whole.
		// A bad regex raises EngineExceptionI, and IndexOutOfBoundsException is logged and yields
		// false.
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
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + Messages.getString("FtpExecActionCodeI.4"), "String", false); //$NON-NLS-1$
			throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpExecActionCodeI.5")); //$NON-NLS-1$
		}
		catch (IndexOutOfBoundsException e)
		{
			logger.warn(e);
		}
		return bFinded.booleanValue();

	}

	public int executeSimpleCode() throws EngineExceptionI
	{
		int ret = 0;

		try
		{
			// on gère le proxy ftp
			this.setProxySocketFactory();

			// on connect au serveur FTP
			if (this.connect())
			{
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
					changeDirOk = this.ftp.changeWorkingDirectory(this.ftpRemotePath);
				}

				if (Boolean.FALSE.equals(changeDirOk))
				{
					publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + Messages.getString("FtpExecActionCodeI.6") + this.ftpRemotePath, //$NON-NLS-1$
							"String", false); //$NON-NLS-1$
					throw new EngineExceptionI(this.actionClassName + Messages.getString("FtpExecActionCodeI.7") + this.ftpRemotePath); //$NON-NLS-1$
				}

				if (command != null && !command.isEmpty())
				{
					List<String> _cmds = new ArrayList<String>();
					if(multiCommand)
					{
						// Pattern.quote makes the separator literal: with ";" the text "MKD a;MKD
						// b" gives two commands. Trailing empty pieces are dropped.
						for(String _cmd : command.split(Pattern.quote(multiCommandSeparators)))
						{
							_cmds.add(_cmd);
						}
					}
					else
					{
						_cmds.add(command);
					}

					String msg = null;
					for (String _command : _cmds)
					{
						if (!ftpSendSiteCommand)
						{
							// The first space-separated token is the verb and the rest is rejoined
							// with single spaces. "SITE CHMOD 755 f" gives verb "SITE" and args
							// "CHMOD 755 f", and "MKD  a" gives args " a". A command made only of
							// spaces splits to an empty array and is skipped.
							String[] cmds = _command.split(" ");
							if (cmds.length >= 1)
							{
								String cmd = cmds[0];

								String args = null;
								if (cmds.length > 1)
								{
									args = "";
									for (int i = 1; i < cmds.length; i++)
									{
										if (i > 1)
										{
											args += " ";
										}
										args += cmds[i];
									}
								}

								String msgRet = null;

								// ls is recognised case-insensitively and lists names, with args
								// as the path when present. The names are joined with "\n", and
								// the reply code is read after the listing.
								if (cmd.toLowerCase().trim().equals("ls"))
								{
									String[] result;
									if (args != null)
									{
										result = this.ftp.listNames(args);
									}
									else
									{
										result = this.ftp.listNames();
									}

									ret = this.ftp.getReplyCode();
									if (result != null)
									{
										for (String tmp : result)
										{
											if (msgRet != null)
											{
												msgRet += "\n";
											}
											else
											{
												msgRet = "";
											}
											msgRet += tmp;
										}
									}

								}
								else
								{
									if (args == null)
									{
										// Any other verb is sent raw; sendCommand returns the
										// reply code, and the full reply text becomes the message.
										ret = this.ftp.sendCommand(cmd);
									}
									else
									{
										ret = this.ftp.sendCommand(cmd, args);
									}

									msgRet = this.ftp.getReplyString();

								}

								// An out-of-range code stops the loop. Commands already sent keep
								// their effect, and RET_MESS keeps the replies gathered so far.
								if (ret < this.ftpMinAcceptedReturnCode || ret > this.ftpMaxAcceptedReturnCode)
								{
									throw new EngineExceptionI(this.ftp.getReplyString());
								}

								// Only non-empty replies are appended, joined with "\n". RET_MESS
								// is republished after each command with the running text.
								if (msgRet != null && !msgRet.isEmpty()){
									if (msg != null)
									{
										msg += "\n";
									}
									else
									{
										msg = "";
									}
				
									msg += msgRet;

								publishVariable("RET_MESS", msg, "String"); //$NON-NLS-1$ //$NON-NLS-2$
								}


							}
						}
					}
		
				}
			}
			// Returns the last reply code, or 0 when no command ran.
			return ret;

		}
		catch (Exception e)
		{
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}
		finally
		{
			try
			{
				// Logout and disconnect run even after a failure or a refused connection; any
				// error there is only logged.
				this.ftp.logout();
				this.ftp.disconnect();
			}
			catch (Exception ioe)
			{
				logger.warn(ioe);
			}
		}
	}

	public int executeDirectBindedFetch(int _numRow_s, ResultSet rSetSrc_s, ResultSetMetaData _rSMDSrc_s) throws EngineExceptionI
	{
		int ret = 0;

		// The reply code from executeSimpleCode is discarded; this method always returns 0.
		this.prepare(rSetSrc_s);
		this.executeSimpleCode();

		return ret;
	}

}
