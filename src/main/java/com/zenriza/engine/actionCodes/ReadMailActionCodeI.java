/*
 * Reads mail from a POP3 or IMAP server folder and writes each accepted message's body and
 * attachments as files, optionally recording headers and file names in database tables. prepare
 * reads the settings from bound parameters into fields, and it must run before executeSimpleCode,
 * which uses those fields to open the session and store, poll the folder, filter messages and
 * extract them. executeDirectBindedFetch chains the two for one source row, while
 * prepareSimpleExecuteCode runs prepare without one. The body comes from getText, and attachments
 * come from storeAttachements, which hands multipart content to storeMultipartAttachements. Both
 * share one name map, so a name repeated within a call gets numbered. checkFilePath checks output
 * folders and attachment paths before anything is written.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.mail.MailActionCode;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.base.core.auth.AuthenticationFactory;
import com.semarchy.xdi.base.core.auth.OAuth2Utils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * ReadMailActionCodeI
 * </p>
 * <p>
 * Title: ReadMailActionCodeI
 * </p>
 */
public class ReadMailActionCodeI extends MailActionCode {

	/**
	 * Host, user and password are secret values; their plain strings are only read inside the
	 * secret(...) callbacks in executeSimpleCode, through the ISecretContext passed there.
	 */
	ISecretValue mailHost;
	ISecretValue mailUser;
	ISecretValue mailPassword;
	/**
	 * Local output folder for extracted files; empty when neither messages nor attachments are
	 * extracted, otherwise set by prepare with '/' turned into the platform separator on backslash
	 * systems.
	 */
	String mailFolder;
	String mailProtocol;
	String serverFolder;
	/**
	 * Regular-expression filters applied with acceptFilter; a null or empty filter accepts every
	 * message.
	 */
	String mailFromFilter;
	String mailToFilter;
	String mailCCFilter;
	String mailSubjectFilter;
	/**
	 * When false while SSL is on, executeSimpleCode adds the two properties written under the
	 * existing comment there.
	 */
	boolean enableHostnameValidation = true;
	
	/**
	 * Port defaults used when MAIL_PORT is unset: 995 when SSL is on, otherwise 110.
	 */
	private static final String DEFAULT_MAIL_PORT = "110";
	private static final String DEFAULT_SSL_MAIL_PORT = "995";
	/**
	 * MAIL_SSL_PROTOCOL equal to TLS, with exactly that case, selects STARTTLS; any other value,
	 * including this default, enables direct SSL.
	 */
	private static final String DEFAULT_SSL_PROTOCOL  = "SSL";
	private static final String TLS_PROTOCOL  = "TLS";
	
	ISecretValue mailPort;
	boolean mailUseSSL    = false;
	String  mailSSLProtocol = DEFAULT_SSL_PROTOCOL;
	/**
	 * In wait mode the folder is polled every pollint milliseconds until maxMsg messages have been
	 * processed or the timeout passes.
	 */
	boolean mailWaitMode;
	/**
	 * Expected values are none, sender or subject; sender and subject put each message in a
	 * subfolder named after that header, and any other value behaves as none.
	 */
	String folderOptions;
	boolean keepOnServer;
	boolean extractAtt;
	boolean extractMsg;
	boolean extractHeader;
	String msgPrefix;
	String attPrefix;
	boolean useUCase;
	boolean noMailError;
	/**
	 * Milliseconds allowed for the polling loop; -1 means no limit.
	 */
	long timeOut;
	long pollint;
	/**
	 * Upper bound on processed messages per call; prepare replaces the -99 sentinel with 1 in wait
	 * mode or Integer.MAX_VALUE otherwise.
	 */
	int maxMsg;
	/**
	 * Running count published as MAIL_NB; unlike nbMsg in executeSimpleCode it is never reset, so
	 * it keeps growing across calls on the same instance.
	 */
	int nbMessages = 0;
	/**
	 * Set as a side effect by getText for each text part it reads; selects the .html or .txt
	 * extension of the body file.
	 */
	boolean textIsHtml = false;
	/**
	 * Comma, semicolon or space separated list of flags to set on each processed message; null
	 * leaves flags untouched and, together with keepOnServer, lets the folder open read-only.
	 */
	private String markAs;

	public ReadMailActionCodeI() {
		super();
		actionCodeName = "Read Mail Class"; //$NON-NLS-1$
		bNullCodeAllowed = true;
	}

	/**
	 * True only when both mail tables exist, looked up with null catalog and schema.
	 */
	boolean existsAllTables() throws EngineExceptionI {
		return existsTable(null, null, "IND_SESSION_MAIL_HEADER")
				&& existsTable(null, null, "IND_SESSION_MAIL_LST_INFO");
	}

	/**
	 * Loads the settings from the bound parameters of rSet into fields, applying defaults; host
	 * and user are mandatory, and a missing one publishes a message in CORE_RET_MESS before
	 * throwing. Returns 0.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		final int ret = 0;
		debugLog("prepare", Messages.getString("ReadMailActionCodeI.0"), 3, //$NON-NLS-1$ //$NON-NLS-2$
				"DEBUG");

		this.mailHost = getLocalSecretBindedParameter(rSet,
				"MAIL_HOSTNAME", null); //$NON-NLS-1$
		
		
		if (this.mailHost.isNull()) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					Messages.getString("ReadMailActionCodeI.1"),  //$NON-NLS-1$
					"String",  //$NON-NLS-1$
					false);
			throw new EngineExceptionI(
					Messages.getString("ReadMailActionCodeI.2")); //$NON-NLS-1$
		}

		setStandardConnectionParameters(rSet);

		this.mailUseSSL = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_USE_SSL", false);
		if (this.mailUseSSL) {
 		  this.mailSSLProtocol = this.getLocalStringBindedParameter(rSet,
					"MAIL_SSL_PROTOCOL", DEFAULT_SSL_PROTOCOL);
 		}
		this.enableHostnameValidation = this.getLocalBooleanBindedParameter(rSet, "MAIL_ENABLE_HOSTNAME_VALIDATION", true);
		// The default port depends on MAIL_USE_SSL, so SSL has to be read before this line.
		this.mailPort = getLocalSecretBindedParameter(rSet,
				"MAIL_PORT", this.mailUseSSL ? DEFAULT_SSL_MAIL_PORT : DEFAULT_MAIL_PORT);
		
		
		this.mailUser = getLocalSecretBindedParameter(rSet,
				"MAIL_USER", null); //$NON-NLS-1$
		if (this.mailUser.isNull()) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					Messages.getString("ReadMailActionCodeI.3"),  //$NON-NLS-1$
					"String",  //$NON-NLS-1$
					false);
			throw new EngineExceptionI(
					Messages.getString("ReadMailActionCodeI.4")); //$NON-NLS-1$
		}
		
		
		// An explicit MAIL_PASSWORD wins; otherwise the plain MAIL_UNCRYPTED_PASSWORD value, or an
		// empty string, becomes the default.
		this.mailPassword = getLocalSecretBindedParameter(rSet,
				"MAIL_PASSWORD", this.getLocalStringBindedParameter(rSet,
						"MAIL_UNCRYPTED_PASSWORD", "")); //$NON-NLS-1$ //$NON-NLS-2$

		// When set, executeSimpleCode requests an OAuth2 token and uses it in place of the
		// password.
		this.oauth2JsonString = this.getLocalStringBindedParameter(rSet,
				"SECURITY_MD_TO_JSON", null); //$NON-NLS-1$
		
		
		this.serverFolder = this.getLocalStringBindedParameter(rSet,
				"MAIL_SERVER_FOLDER", "INBOX"); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		
		
		
		// Lower-cased so that IMAP or Pop3 are accepted; any other protocol falls back to pop3
		// without an error.
		this.mailProtocol = this.getLocalStringBindedParameter(rSet,
				"MAIL_PROTOCOL", "pop3").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
		if (!this.mailProtocol.equals("imap") //$NON-NLS-1$
				&& !this.mailProtocol.equals("pop3")) { //$NON-NLS-1$
			this.mailProtocol = "pop3"; //$NON-NLS-1$
		}
		
		
		
		
		this.mailFromFilter = this.getLocalStringBindedParameter(rSet,
				"MAIL_FROM_FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		this.mailToFilter = this.getLocalStringBindedParameter(rSet,
				"MAIL_TO_FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		this.mailCCFilter = this.getLocalStringBindedParameter(rSet,
				"MAIL_CC_FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		this.mailSubjectFilter = this.getLocalStringBindedParameter(rSet,
				"MAIL_SUBJECT_FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		this.folderOptions = this.getLocalStringBindedParameter(rSet,
				"MAIL_FOLDER_OPTIONS", "none"); //$NON-NLS-1$ //$NON-NLS-2$
		
		this.keepOnServer = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_KEEP_ON_SERVER", false); //$NON-NLS-1$
		this.extractAtt = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_EXTRACT_ATTACHEMENTS", true); //$NON-NLS-1$
		this.extractMsg = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_EXTRACT_MESSAGE", true); //$NON-NLS-1$
		
		// The output folder is only needed when something is extracted; its default is the runtime
		// temporary folder.
		if (this.extractAtt || this.extractMsg) {
		  this.mailFolder = this.getLocalStringBindedParameter(rSet,
				"MAIL_FILES_FOLDER", this.runtimeContext.TEMPORARY_FOLDER); //$NON-NLS-1$
		  if ('\\' == File.separatorChar) {
	    	this.mailFolder = this.mailFolder.replace('/',File.separatorChar);
	    } 
		} else {
		  this.mailFolder = ""; //$NON-NLS-1$	
		}
		
		this.useUCase = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_USE_UCASE", false); //$NON-NLS-1$
		this.noMailError = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_NO_MAIL_ERROR", false); //$NON-NLS-1$
		this.msgPrefix = this.getLocalStringBindedParameter(rSet,
				"MAIL_MESSAGE_PREFIX", "MSG"); //$NON-NLS-1$ //$NON-NLS-2$
		this.attPrefix = this.getLocalStringBindedParameter(rSet,
				"MAIL_ATTACHEMENT_PREFIX", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// The -1 default of timeOut disables the time limit in the polling loop; pollint defaults
		// to one second.
		this.timeOut = this.getLocalIntegerBindedParameter(
				rSet, "MAIL_TIMEOUT", -1).intValue(); //$NON-NLS-1$
		this.pollint = (this.getLocalIntegerBindedParameter(
				rSet, "MAIL_POLLINT", 1000)).intValue(); //$NON-NLS-1$
		this.mailWaitMode = this.getLocalBooleanBindedParameter(rSet,
				"MAIL_WAIT_MODE", false); //$NON-NLS-1$
		// Example: with MAIL_NB_MSG unset and wait mode on, maxMsg becomes 1, so polling stops
		// after the first accepted message; without wait mode all messages are read in one pass.
		this.maxMsg = this.getLocalIntegerBindedParameter(rSet,
				"MAIL_NB_MSG", -99); //$NON-NLS-1$
		if (this.maxMsg == -99) {
			if (this.mailWaitMode) {
				this.maxMsg = 1;
			} else {
				this.maxMsg = Integer.MAX_VALUE;
			}
		}
		
		this.markAs = this.getLocalStringBindedParameter(rSet, "MAIL_MARK_AS", null);
		
		this.mailExtraProperties = this.getLocalStringBindedParameter(rSet, "MAIL_EXTRA_PROPERTIES", null);

		debugLog("prepare", Messages.getString("ReadMailActionCodeI.5"), 3, //$NON-NLS-1$ //$NON-NLS-2$
				"DEBUG");

		return ret;
	}

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	/**
	 * Writes the attachments of the given part into the mail folder.
	 * 
	 * @param p the part to extract attachments from
	 * @param mailFolder the output folder
	 * @param attachementNameMap number of uses of each output file name
	 * @return the updated name map
	 * @throws EngineExceptionI
	 */
	private Map<String, Integer> storeAttachements(Part p, String mailFolder,
			Map<String, Integer> attachementNameMap) throws EngineExceptionI {
		try {
			// Text parts are the body, handled by getText, so nothing is stored for them here.
			if (!p.isMimeType("text/*")) { //$NON-NLS-1$
				Object content = p.getContent();
				// A stream content is a single non-text part stored as one file; any other content
				// goes to storeMultipartAttachements, which casts it to Multipart.
				if (content instanceof java.io.InputStream) {
					
					String filePrefix = attPrefix;
					if (useUCase) filePrefix = attPrefix.toUpperCase(Locale.getDefault());
					String fileNameExt = filePrefix;
					
					String contenttype = p.getContentType();
					String fileNameFromContentType = "";
					// The file name is taken from the quoted name parameter: for application/pdf;
					// name="r.pdf" it is r.pdf. If name= appears without a following quote, the
					// split has no second element and the exception is wrapped below.
					if (contenttype.contains("name=")) {
						fileNameFromContentType = contenttype.split("name=\"")[1].split("\"")[0];
						fileNameExt = fileNameExt + fileNameFromContentType;
					}
					
					//Out File
					String outFolderName = mailFolder;
					if (!outFolderName.endsWith(File.separator)) {
						outFolderName = outFolderName + File.separator;
					}
					
					// Without a name, fileNameExt still equals the prefix and the fixed default
					// file name is used instead.
					String fileName = fileNameExt.equals(filePrefix)?"stambia_email_attachment.dat":fileNameExt;
					String outFileName=outFolderName + fileName;
					// The map is keyed by the first path built for a name and counts its uses:
					// with attPrefix A and r.pdf received twice, the files are Ar.pdf and then
					// A2-r.pdf.
					if (attachementNameMap.containsKey(outFileName)) {
						int counter = attachementNameMap.get(outFileName);
						counter++;
						attachementNameMap.put(outFileName, counter);
						outFileName = outFolderName+filePrefix+(counter)+"-"+(fileNameExt.equals(filePrefix)?"stambia_email_attachment.dat":fileNameFromContentType);
					} else {
						attachementNameMap.put(outFileName, 1);
					}
					
					// Throws IOException when the name from the content type leads outside the
					// output folder, for example through ../ segments.
					File outFile = new File(ReadMailActionCodeI.checkFilePath(outFolderName, new File (outFileName)));
					
					// Copies byte by byte; the buffered streams keep each single-byte read and
					// write from reaching the underlying streams directly.
					try (java.io.BufferedInputStream fis = new java.io.BufferedInputStream(
							p.getInputStream())){
						try (java.io.BufferedOutputStream fos = new java.io.BufferedOutputStream(
								new java.io.FileOutputStream(outFile))) {
							
							int flux;
							while ((flux = fis.read()) != -1) {
								fos.write(flux);
							}
						}
					}					
				} else { // nested Multipart							
					storeMultipartAttachements(p, mailFolder, attachementNameMap);
				}
			}
  		} catch (Exception e) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), "ReadMailActionCodeI=>storeAttachements : " //$NON-NLS-1$
					+ e.getMessage(), "String", false); //$NON-NLS-1$
			throw new EngineExceptionI(e);
		}
		return attachementNameMap;
	}

	/**
	 * Stores each direct body part whose disposition is attachment or inline; parts without a
	 * disposition, including nested multiparts, are skipped. id counts the stored parts and is
	 * recorded with each file name when database tables are linked.
	 */
	private void storeMultipartAttachements(Part p, String mailFolder, Map<String, Integer> attachementNameMap)
			throws IOException, MessagingException, EngineExceptionI {
		Multipart mp = (Multipart) p.getContent();
		int n = mp.getCount();
		int id = 0;
		String fileNameExt = "";
		String outFolderName = mailFolder;
		if (!outFolderName.endsWith(File.separator)) {
			outFolderName = outFolderName + File.separator;
		}
		for (int j = 0; j < n; j++) {
			Part part = mp.getBodyPart(j);
			String disposition = part.getDisposition();
			if (disposition != null) {
				if ((disposition.equalsIgnoreCase(Part.ATTACHMENT))||(disposition.equalsIgnoreCase(Part.INLINE))) {
					id++;
					String fileNameWithoutPrefix;
					
					// Encoded file names are decoded with MimeUtility; unnamed parts get att plus
					// their index j, with .txt or .html for plain or HTML text, so a third part of
					// type text/html becomes att2.html.
					if (part.getFileName() != null) {
					  fileNameWithoutPrefix = MimeUtility.decodeText(part.getFileName());
					  fileNameExt = attPrefix + fileNameWithoutPrefix;
					} else
					{
						fileNameWithoutPrefix="att"+j;
						if (part.getContentType().startsWith("text/plain")) {
							fileNameWithoutPrefix = fileNameWithoutPrefix + ".txt";  
						} else if (part.getContentType().startsWith("text/html")) {
							fileNameWithoutPrefix = fileNameWithoutPrefix + ".html";
						}
						fileNameExt = attPrefix + fileNameWithoutPrefix; 
					}
					// Unlike storeAttachements, the whole name including the prefix is upper-cased
					// here.
					if (useUCase) {
						fileNameExt = fileNameExt.toUpperCase(Locale.getDefault());
					}
					String outFileName=outFolderName + fileNameExt;
					
					// Duplicate names get the counter after the prefix: prefix P_ and report.pdf
					// twice gives P_report.pdf, then P_2-report.pdf; the key stays the first path,
					// so later duplicates keep counting up.
					if (attachementNameMap.containsKey(outFileName)) {
						int counter = attachementNameMap.get(outFileName);
						counter++;
						attachementNameMap.put(outFileName, counter);
						fileNameExt = attPrefix+(counter)+"-"+fileNameWithoutPrefix;
						fileNameExt = useUCase?fileNameExt.toUpperCase(Locale.getDefault()):fileNameExt;
						outFileName = mailFolder 
								+ File.separator
								+ fileNameExt ;
					} else {
						attachementNameMap.put(outFileName, 1);
					}
					File outFile = new File (outFileName);
					// Rejects names whose decoded form leads outside the output folder.
					outFile = new File(ReadMailActionCodeI.checkFilePath(outFolderName, outFile));
					try (java.io.BufferedInputStream fis = new java.io.BufferedInputStream(
					    part.getInputStream());
							java.io.BufferedOutputStream fos = new java.io.BufferedOutputStream(
							new java.io.FileOutputStream(outFile)) ) {
						
						int flux;
						while ((flux = fis.read()) != -1) {
							fos.write(flux);
						}
						// The row is inserted only after the copy has finished, so a failed copy
						// records nothing.
						if (this.isRdbmsLinked)
							this.insertInfoDataInTables(
									id, "ATTACH", fileNameExt); //$NON-NLS-1$
						fis.close();
					}
				}
			}
		}
	}
	
	/**
	 * Checks that the file lies inside the given folder and returns its canonical path.
	 * 
	 * @param outFolderName
	 * @param file
	 * @return the canonical path of the file, or null if an argument is null
	 * @throws java.io.IOException if the file is outside of the folder
	 */
	static String checkFilePath(String outFolderName, File file) throws java.io.IOException {
		  if(outFolderName != null && file != null ){
			// Path.startsWith compares whole name elements after normalizing, so /out/mail/../x
			// becomes /out/x and fails, and /out/mailbox is not taken as inside /out/mail.
			Path targetPath = new File(outFolderName).toPath().normalize();  
		    if(!file.toPath().normalize().startsWith(targetPath)){
		        throw new IOException("Entry " + file + " is outside of the target directory " + outFolderName);
		    }
		    return file.getCanonicalPath();  
		  }
		  return null;
      }

	/**
	 * Returns the body text, preferring HTML inside multipart/alternative, taking the first text
	 * found in other multiparts, and returning null when no text part is reached.
	 */
	private String getText(Part p) throws MessagingException, IOException {
		if (p.isMimeType("text/*")) { //$NON-NLS-1$
			String s = (String) p.getContent();
			this.textIsHtml = p.isMimeType("text/html"); //$NON-NLS-1$
			return s;
		}

		if (p.isMimeType("multipart/alternative")) { //$NON-NLS-1$
			Multipart mp = (Multipart) p.getContent();
			String s = null;
			String text = null;
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) { //$NON-NLS-1$
					// Only the first plain part is kept as a fallback; scanning goes on in case an
					// HTML part follows.
					if (text == null) {
						text = getText(bp);
					}
					continue;
				} else if (bp.isMimeType("text/html")) { //$NON-NLS-1$
					s = getText(bp);
					if (s != null) {
						return s;
					}
				} else {
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) { //$NON-NLS-1$
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null) {
					return s;
				}
			}
			return null;
		}

		return null;
	}

	/**
	 * 
	 * @param filter regular expression, null or empty accepts everything
	 * @param attribute value to search the expression in
	 * @return True if the filter is empty or found in the attribute
	 */
	boolean acceptFilter(String filter, String attribute) {
		Boolean bFinded = false;
		try {
			if (filter == null) {
				return true;
			}
			if (filter.equals("")) { //$NON-NLS-1$
				return true;
			}
			// find looks for the expression anywhere in the attribute, so the filter invoice
			// accepts the subject Your invoice 12; anchors are needed for a full match. An invalid
			// expression or a null attribute lands in the catch, is logged, and rejects the
			// message.
			Pattern pDeb = Pattern.compile(filter);
			Matcher mDeb = pDeb.matcher(attribute);
			bFinded = mDeb.find(0);
		} catch (Exception e) {
			logger.warn("unexected", e); //$NON-NLS-1$
		}
		return bFinded;
	}

	/**
	 * Reads the mails of the server folder and extracts their messages and attachments.
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		// Shared by all messages of this call, so names are numbered even across different
		// messages written to the same folder.
		Map<String,Integer> attachementNameMap = new HashMap<>();

		// A named connection turns on database recording: the mail tables are created, and header
		// and file rows are inserted for each message.
		if (this.connectionName != null && !this.connectionName.equals("")) { //$NON-NLS-1$
			debugLog("executeSimpleCode",  //$NON-NLS-1$
					Messages.getString("ReadMailActionCodeI.6") //$NON-NLS-1$
							+ this.connectionName, 3, "DEBUG"); //$NON-NLS-1$
			this.jdbcConnection = setConnection(
					this.connectionName, sqlTransName, sqlTransType);
			createMailTables();
			isRdbmsLinked = true;
		}
		Store store = null;
		try {		
			// Properties are built inside the secret callback because the port is a secret value,
			// readable only through the context.
			Properties props = secret((ISecretContext context) -> {
			  Properties localProps = new Properties();
			  
			  if (mailUseSSL) {
			    if (!enableHostnameValidation) {
				  //Disables the server identity check and trusts any host
				  localProps.put("mail." + mailProtocol + ".ssl.checkserveridentity", false);
				  localProps.put("mail." + mailProtocol + ".ssl.trust", "*");
				}
			    
			    if (mailSSLProtocol.equals(TLS_PROTOCOL)){
		          localProps.put("mail." + mailProtocol + ".starttls.enable", "true");
				} else {
			      localProps.put("mail." + mailProtocol + ".ssl.enable", "true");
				}
			  	
			  }
			  
			  localProps.put("mail." + mailProtocol + ".port", mailPort.getString(context));
			  
			  return localProps;
			});
			
			appendSessionExtraProperties(props);
			   
			final Session session = Session.getInstance(props, null);
			
			// Authentication happens in a second secret callback: with an OAuth2 JSON description
			// a token is fetched and passed as the password, otherwise the stored password is
			// decrypted. The returned store is already connected.
			store = secret((ISecretContext context) -> {
				String password;
				if (ReadMailActionCodeI.this.oauth2JsonString == null) {
					password = ReadMailActionCodeI.this.mailPassword.decryptString(context);
				} else {
					Properties properties = OAuth2Utils.authJsonToProperties(ReadMailActionCodeI.this.oauth2JsonString);
					password = AuthenticationFactory.getOAuth2Token(OAuth2Utils.convertPropertiesToMap(properties));
				}
				
				// The port string must parse as an int; otherwise the NumberFormatException
				// reaches the generic catch below.
				URLName urln = new URLName( ReadMailActionCodeI.this.mailProtocol,
						ReadMailActionCodeI.this.mailHost.getString(context) ,
						Integer.parseInt(ReadMailActionCodeI.this.mailPort.getString(context)),
						null,  
						ReadMailActionCodeI.this.mailUser.getString(context),  
						password
						);
				
				Store tempStore = session.getStore(urln);
				tempStore.connect();
				return tempStore;
			});
			debugLog("executeSimpleCode",  //$NON-NLS-1$
					"Connection to hostname ok", 3, "DEBUG"); //$NON-NLS-1$
			Folder folder = store.getFolder(this.serverFolder);
			long debTime = new java.util.Date().getTime();
			int nbMsg = 0;
			boolean shouldWait = true;
			// Each pass opens the folder, processes messages and closes it; passes repeat only in
			// wait mode, until the timeout counted from debTime runs out. nbMsg lives outside the
			// loop, so maxMsg limits the whole call, not each pass.
			while (shouldWait
					&& new java.util.Date().getTime() < (this.timeOut == -1 ? Long.MAX_VALUE
							: (debTime + this.timeOut))) {
				// Interruption is checked before each pass and each message so that a cancelled
				// run stops between messages.
				if (Thread.interrupted())
					throw new InterruptedException();
				// Read-only is used only when nothing will change: messages are kept and no flags
				// are set.
				folder.open((markAs == null && this.keepOnServer) ? Folder.READ_ONLY : Folder.READ_WRITE);
				debugLog("executeSimpleCode",  //$NON-NLS-1$
						"Server Folder ok", 4, "DEBUG"); //$NON-NLS-1$
				Message message[] = folder.getMessages();
				File f;
				// The output folder is created only when messages exist and something is
				// extracted; checking the folder against itself just returns its canonical path.
				if (message.length > 0 && (this.extractMsg|| this.extractAtt)) {
					f = new File(this.mailFolder);
					f = new File(ReadMailActionCodeI.checkFilePath(this.mailFolder, f));
					f.mkdirs();
				}
				debugLog("executeSimpleCode",  //$NON-NLS-1$
						" Cr\u00e9ation r\u00e9pertoire ok", 3, "DEBUG"); //$NON-NLS-1$
				// Stops once maxMsg accepted messages have been processed, counting those from
				// earlier passes.
				for (int i = 0, n = message.length; i < n && nbMsg < this.maxMsg; i++) {
				    String messageFolder=this.mailFolder;
				    if (!messageFolder.endsWith(File.separator)) messageFolder=this.mailFolder+File.separator;
					if (Thread.interrupted())
						throw new InterruptedException();
					boolean acceptFilters = false;
					Message msg = message[i];
					// All four filters must accept; a null or empty filter passes without calling
					// acceptFilter, and a missing subject is matched as an empty string.
					acceptFilters = (this.mailFromFilter==null
							|| this.mailFromFilter.isEmpty()
							||  acceptFilter(this.mailFromFilter, getFromString(msg)))
							&& ((this.mailSubjectFilter==null)
									||(this.mailSubjectFilter.isEmpty()||acceptFilter(this.mailSubjectFilter,(msg.getSubject()!=null?msg.getSubject():""))))
							&& ((this.mailToFilter==null)
									||(this.mailToFilter.isEmpty()||acceptFilter(this.mailToFilter, getToString(msg))))
							&& ((this.mailCCFilter==null)
									||(this.mailCCFilter.isEmpty()||acceptFilter(this.mailCCFilter, getCCString(msg))));
					if (acceptFilters && !msg.isSet(Flags.Flag.DELETED)) {
						if (this.isRdbmsLinked)
							this.insertHeaderDataInTables(
									msg, messageFolder, this.attPrefix, this.msgPrefix, false);
						try {
							// Spaces and punctuation other than the dot become underscores in the
							// subfolder name: the subject Re: Q1 report gives Re__Q1_report.
							if (!this.folderOptions.equals("none")) { //$NON-NLS-1$
								if (this.folderOptions.equals("sender")) { //$NON-NLS-1$
								     messageFolder = messageFolder + getFromString(msg).replaceAll("[\\s\\p{Punct}&&[^.]]", "_") + File.separator; //$NON-NLS-1$ //$NON-NLS-2$
								} else if (this.folderOptions.equals("subject")) { //$NON-NLS-1$
									 messageFolder = messageFolder + (msg.getSubject()!=null?msg.getSubject():"").replaceAll("[\\s\\p{Punct}&&[^.]]", "_") + File.separator;
								} 
								
							}	
							
							if (extractMsg) {
								f = new File(messageFolder);
							    // The subfolder is checked against the base mail folder and
							    // created before any file is written into it.
							    f = new File (ReadMailActionCodeI.checkFilePath(this.mailFolder, f));
								f.mkdirs();
							    String msgMain = getText(msg); 
							
							    String fileNameExt = "";

								if (this.textIsHtml) {
									// Body files are numbered from 1 by nbMsg: with the default
									// prefix the first accepted message gives MSG1.txt, or
									// MSG1.TXT when useUCase is on.
									fileNameExt = this.msgPrefix+String.valueOf(nbMsg + 1)+".html";
								} else {
									fileNameExt = this.msgPrefix+String.valueOf(nbMsg + 1)+".txt";
								}
								if (this.useUCase) {
									fileNameExt = fileNameExt.toUpperCase(Locale.getDefault());
								}
								// The BODY row is inserted even when msgMain is null; in that case
								// an empty file is written.
								try (FileOutputStream fstream = new FileOutputStream(
										messageFolder+fileNameExt)) {
									if (this.isRdbmsLinked) {
										this.insertInfoDataInTables(
												1, "BODY", fileNameExt); //$NON-NLS-1$
									}
									if (msgMain != null) {
									  // getBytes encodes with the platform default charset.
									  fstream.write(msgMain.getBytes());
									}
								}
							} 
							if (this.extractAtt) {
								f = new File(messageFolder);
								f = new File (ReadMailActionCodeI.checkFilePath(this.mailFolder, f));
								f.mkdirs();
								attachementNameMap = storeAttachements(msg, messageFolder, attachementNameMap);
							}
						} catch (java.io.IOException e) {
							publishVariable(VariableType.CORE_RET_MESS.getName(),
									"ReadMailActionCodeI=>executeSimpleCode : " //$NON-NLS-1$
											+ e.getMessage(), "String", false); //$NON-NLS-1$
							throw new EngineExceptionI(e);
						}
						// Deletion is only a flag here; folder.close(true) below expunges the
						// flagged messages.
						if (!this.keepOnServer) {
							msg.setFlag(Flags.Flag.DELETED, true);
						}
						if (markAs != null) {
							// Example: read; Important sets SEEN and adds the user flag Important.
							// Known names match in any case, and unknown names keep their original
							// case.
							for (String _flag : markAs.split("[,; ]")) {
								String flag = _flag.trim();
								if (flag.isEmpty()) continue;
								flag = flag.toUpperCase();
								if (flag.equals("READ")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.SEEN, true);
								} else if (flag.equals("UNREAD")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.SEEN, false);
								}  else if (flag.equals("DELETED")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.DELETED, true);
								}  else if (flag.equals("DRAFT")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.DRAFT, true);
								}  else if (flag.equals("ANSWERED")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.ANSWERED, true);
								}  else if (flag.equals("RECENT")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.RECENT, true);
								}  else if (flag.equals("SEEN")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.SEEN, true);
								}  else if (flag.equals("FLAGGED")) { //$NON-NLS-1$
									msg.setFlag(Flags.Flag.FLAGGED, true);
								} else {
									msg.setFlags(new Flags(_flag), true);
								}
							}
						}
						// nbMsg counts the accepted messages of this call; nbMessages keeps the
						// running total, republished after each message.
						nbMsg++;
						this.nbMessages++;
						this.publishVariable("MAIL_NB", String.valueOf(this.nbMessages), "Integer", //$NON-NLS-1$ //$NON-NLS-2$
								false);

					}	
				}
				// Checked after every pass, so in wait mode an empty first pass already ends with
				// this error when noMailError is on.
				if ((nbMsg == 0) && this.noMailError) {
					this.publishVariable(VariableType.CORE_RET_MESS.getName(),
							Messages.getString("ReadMailActionCodeI.8"), //$NON-NLS-1$
							"String", //$NON-NLS-1$
							false);
					throw new EngineExceptionI(
							Messages.getString("ReadMailActionCodeI.9")); //$NON-NLS-1$
				}
				// Passing true expunges the messages flagged as deleted.
				folder.close(true);
				if (this.mailWaitMode && nbMsg < this.maxMsg) {
					shouldWait = true;
				} else {
					shouldWait = false;
				}
				// An interrupt during the sleep restores the thread's interrupt flag before
				// reporting.
				if (shouldWait) {
					try {
						Thread.sleep(this.pollint);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						this.publishVariable(VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ReadMailActionCodeI.10") //$NON-NLS-1$
										+ e.getMessage(), "String", //$NON-NLS-1$
								false);
						throw new EngineExceptionI(e);
					}
				}
			}
			// nbMessages already counts across calls and is published above, so it is published as is
			this.publishVariable("MAIL_NB", String.valueOf(this.nbMessages), "Integer", //$NON-NLS-1$ //$NON-NLS-2$
					false);
			store.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					Messages.getString("ReadMailActionCodeI.11"), "String", //$NON-NLS-1$ //$NON-NLS-2$
					false);
			throw new EngineExceptionI(e);
		} catch (Exception e) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					Messages.getString("ReadMailActionCodeI.12") + e.getMessage(), //$NON-NLS-1$
					"String", //$NON-NLS-1$
					false);
			throw new EngineExceptionI(e);
		}finally{
			// Closes the store on every exit, including errors that skip the explicit close above.
			if (store!= null) {
				try {
					store.close();
				} catch (MessagingException e) {
					logger.warn("unexpected",e); //$NON-NLS-1$
				}
			}
		}
		return ret;
	}

	/**
	 * Runs prepare with the current source row and then the whole read; it returns 0 whenever no
	 * exception is thrown.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		final int ret = 0;

		prepare(sourceRSet);
		executeSimpleCode();

		return ret;
	}
}
