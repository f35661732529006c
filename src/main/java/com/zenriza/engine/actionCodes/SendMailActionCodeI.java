/*
 * Sends one e-mail per execution over SMTP with Jakarta Mail, taking host, sender, recipients,
 * subject, body and attachments from bound parameters. prepare must run first: it fills the fields
 * from a result-set row, or from the action code when the row is null, and picks the body from an
 * external file, the action code or MAIL_TEXT. executeSimpleCode then builds SMTP properties and
 * opens the transport inside a secret callback, builds the MIME tree (inline images, CSS imports,
 * attachments), sends, and can record the message in database tables. The transport is held in a
 * field so stopAction can close it from another thread.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.mail.MailActionCode;
import com.zenriza.engine.actionCodes.utils.BidiMap;
import com.zenriza.engine.actionCodes.utils.Tools;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.base.core.auth.AuthenticationFactory;
import com.semarchy.xdi.base.core.auth.OAuth2Utils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class SendMailActionCodeI extends MailActionCode {
	private static final String DEFAULT_MAIL_PORT = "25";
	private static final String DEFAULT_SSL_MAIL_PORT = "465"; // SMTPS (995 is POP3S)
	private static final String DEFAULT_SSL_PROTOCOL = "SSL";
	private static final String TLS_PROTOCOL = "TLS";

	/**
	 * Secret-wrapped values such as the host, port, user and password are read through the
	 * ISecretContext passed to secret callbacks, not stored as plain strings.
	 */
	ISecretValue mailHost;

	ISecretValue mailPort;

	String mailFrom;

	String mailTo;

	boolean mailUseSecuredTransport = false;

	/**
	 * Only read from MAIL_SSL_PROTOCOL when MAIL_USE_SSL is true; configureSmtpTransport treats
	 * exactly "TLS" as STARTTLS and any other value as implicit SSL.
	 */
	String mailSecuryProtocol = DEFAULT_SSL_PROTOCOL;

	boolean enableHostnameValidation = true;

	String mailBCC;

	String mailCC;

	String mailSubject;

	String mailAttach;

	String mailText;

	String mailTextType = "txt"; // html xml ...
	
	ISecretValue mailUser;

	ISecretValue mailPassword;
	
	/**
	 * Reset to 0 at the start of every executeSimpleCode, so a successful send publishes 1 for
	 * each call.
	 */
	int nbMessages = 0;

	/**
	 * Shared between executeSimpleCode, which opens and finally closes it, and stopAction, which
	 * may close it from another thread.
	 */
	Transport mailTransport = null;

	/**
	 * Either "" for plain text or "text/html"; configureContentType may later append a charset,
	 * and configureMailContent chooses the MIME layout from it.
	 */
	String contentType;
	
	/**
	 * Null unless MAIL_CONTENT_FILE names a file; extractImage and extractCss also use its parent
	 * directory to resolve relative paths.
	 */
	private String mailBodyFile;

	public SendMailActionCodeI() {
		super();
		actionCodeName = "Send Mail Operation";
	    bNullCodeAllowed = true;  // pour autoriser le traitement d'un code null (mode methode)
	}

	/**
	 * Marks the action as stopping and closes a connected transport before interrupting the worker
	 * thread; close failures are only logged so that the interrupt still happens.
	 */
	@Override
	public void stopAction(Thread th) {
		setStoppingAction(true);
		if (mailTransport != null && mailTransport.isConnected()) {
			try {
				mailTransport.close();
			} catch (MessagingException e) {
				logger.warn("Error closing mail transport", e);
			}
		}
		if (th != null)
			th.interrupt();
	}

	/**
	 * Reads and validates every mail parameter into fields and returns 0; each failure throws
	 * EngineExceptionI, and the validation failures also publish the message as CORE_RET_MESS.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {

		int ret = 0;
		debugLog("prepare", Messages.getString("SendMailActionCodeI.0"), 3, "DEBUG");
		setStandardConnectionParameters(rSet);

		// Recup des parametres
		mailHost = getLocalSecretBindedParameter(rSet, "MAIL_HOSTNAME", null);
		mailFrom = getLocalStringBindedParameter(rSet, "MAIL_FROM", null);

		// The host and sender are checked before anything else is read, so a missing value stops
		// the action before any file access.
		if (mailHost.isNull() || mailFrom == null) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), "MAIL_HOSTNAME and MAIL_FROM are mandatory", "String", false);
			throw new EngineExceptionI("MAIL_HOSTNAME and MAIL_FROM are mandatory");
		}

		mailUseSecuredTransport = getLocalBooleanBindedParameter(rSet, "MAIL_USE_SSL", false);
		if (mailUseSecuredTransport) {
			mailSecuryProtocol = getLocalStringBindedParameter(rSet, "MAIL_SSL_PROTOCOL", DEFAULT_SSL_PROTOCOL);
		}
		
		enableHostnameValidation = getLocalBooleanBindedParameter(rSet, "MAIL_ENABLE_HOSTNAME_VALIDATION", true);
		
		mailPort = getLocalSecretBindedParameter(rSet, "MAIL_PORT", null);
		// When no port is bound, the default depends on the SSL flag: 465 with MAIL_USE_SSL,
		// otherwise 25.
		if (mailPort.isNull()) {
			if (mailUseSecuredTransport) {
				mailPort.setDefaultValue(DEFAULT_SSL_MAIL_PORT);
			} else {
				mailPort.setDefaultValue(DEFAULT_MAIL_PORT);
			}
		}

		mailUser = getLocalSecretBindedParameter(rSet, "MAIL_USER", null);
		// When MAIL_PASSWORD is not bound, MAIL_UNCRYPTED_PASSWORD is used as its value, and an
		// empty string when that is also missing.
		mailPassword = getLocalSecretBindedParameter(rSet, "MAIL_PASSWORD", getLocalStringBindedParameter(rSet, "MAIL_UNCRYPTED_PASSWORD",""));

		oauth2JsonString = getLocalStringBindedParameter(rSet, "SECURITY_MD_TO_JSON", null);

		mailTo = getLocalStringBindedParameter(rSet, "MAIL_TO", "");
		mailCC = getLocalStringBindedParameter(rSet, "MAIL_CC", "");
		mailBCC = getLocalStringBindedParameter(rSet, "MAIL_BCC", "");

		// At least one of TO, CC and BCC must be non-empty; all three default to "", so an unbound
		// list counts as empty.
		if (mailTo.isEmpty() && mailCC.isEmpty() && mailBCC.isEmpty()) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), "Either MAIL_TO or MAIL_CC or MAIL_BCC should be filled", "String", false);
			throw new EngineExceptionI("Either MAIL_TO or MAIL_CC or MAIL_BCC should be filled");

		}
		mailSubject = getLocalStringBindedParameter(rSet, "MAIL_SUBJECT", "");
		mailAttach = getLocalStringBindedParameter(rSet, "MAIL_ATTACH", "");
		
		// cas code html externalise
		mailBodyFile = getLocalStringBindedParameter(rSet, "MAIL_CONTENT_FILE", null);
		String mailBodyFileEncoding = getLocalStringBindedParameter(rSet, "MAIL_CONTENT_FILE_ENCODING", null);

		String txt = null;
		// An empty MAIL_CONTENT_FILE is normalised to null so later checks only need a null test.
		if (mailBodyFile != null && !mailBodyFile.isEmpty()) {
			File file = new File(mailBodyFile);
			if(!file.exists()) {
				throw new EngineExceptionI(Messages.getString("SendMailActionCodeI.2") + mailBodyFile + Messages.getString("SendMailActionCodeI.3"));
			}
			try {
				txt = Tools.readFileAsString(mailBodyFile, mailBodyFileEncoding);
			} catch (IOException e) {
				throw new EngineExceptionI( Messages.getString("SendMailActionCodeI.1") + mailBodyFile + " file", e);
			}

		}else {
			mailBodyFile = null;
		}
		
		String volatileActionCode = null;
		// Without a row, the file text goes through the substitution script; the raw action code
		// is used only when no file was read. With a row, whichever text is chosen goes through
		// getFinalBindedCode.
		if (rSet == null) { // on prends le code d'action
			if (txt != null) {
				txt = actionContext.executeSubstitutionScript(txt, "s");
			}
			volatileActionCode = (txt != null) ? txt : actionTxtCode;
		} else {
			final String codeTxtToExecute = (txt != null) ? txt : actionTxtCode;
			if (codeTxtToExecute != null) {
				volatileActionCode = getFinalBindedCode(rSet, ((txt != null) ? txt : actionTxtCode));
			}
		}

		// cas code html externalise
		if (volatileActionCode != null && !volatileActionCode.isEmpty()) {
			mailText = volatileActionCode;
		} else {
			mailText = getLocalStringBindedParameter(rSet, "MAIL_TEXT", "");
		}
		
		if (getLocalBooleanBindedParameter(rSet, "MAIL_HTML_MODE", false)) {
			contentType = "text/html";
		} else {
			contentType = "";
		}
		mailExtraProperties = getLocalStringBindedParameter(rSet, "MAIL_EXTRA_PROPERTIES", null);

		debugLog("prepare", Messages.getString("SendMailActionCodeI.4"), 3, "DEBUG");
		return ret;
	}

	/**
	 * Used once per source record: the parameters are bound again from that row, then one mail is
	 * sent. Always returns 0.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws EngineExceptionI {

		int ret = 0;
		prepare(sourceRSet);
		this.executeSimpleCode();
		return ret;
	}

	/**
	 * Prepares with no row, so the body comes from the action code or content file after the
	 * substitution script.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	
	/**
	 * Splits MAIL_ATTACH on ';'; "a.pdf;;b.txt" gives three entries including an empty one, which
	 * configureMailContent skips. A failure during the split, such as a null argument, is wrapped
	 * in EngineExceptionI.
	 */
	String[] getlstAttachedFiles(String pAddr) throws EngineExceptionI {
		String[] lstFound = null;

		try {

			lstFound = pAddr.split(";");

			return lstFound;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	InternetAddress[] getlstAdresses(String pAddr) throws EngineExceptionI {
		InternetAddress[] rets = null;

		String[] lstFound = pAddr.split(";");

		rets = new InternetAddress[lstFound.length];
		int i = 0;
		while (i != lstFound.length) {
			try {
				rets[i] = new InternetAddress(lstFound[i]);

				i++;

			} catch (Exception e) {
				debugLog("getlstAdresses", "Exception : " + e.getMessage(), 0, "ERROR");
				throw new EngineExceptionI(e);
			}

		}

		return rets;
	}

	/**
	 * Creates and configures a MimeMessage with sender and recipients
	 */
	private MimeMessage createMimeMessage(Session session) throws MessagingException, EngineExceptionI {
		MimeMessage message = new MimeMessage(session);

		message.setFrom(new InternetAddress(mailFrom));
		// Each recipient type is added only when its list is non-empty; prepare guarantees that at
		// least one is.
		if (!mailTo.isEmpty()) {
			message.addRecipients(Message.RecipientType.TO, this.getlstAdresses(mailTo));
		}
		if (!mailCC.isEmpty()) {
			message.addRecipients(Message.RecipientType.CC, this.getlstAdresses(mailCC));
		}
		if (!mailBCC.isEmpty()) {
			message.addRecipients(Message.RecipientType.BCC, this.getlstAdresses(mailBCC));
		}
		message.setSubject(mailSubject);

		return message;
	}

	/**
	 * Configures the message content based on its type (HTML, plain text) and attachments
	 */
	private void configureMailContent(MimeMessage message) throws MessagingException, EngineExceptionI {
		// Holds inline images as file path to content-id, e.g. "/t/img/logo.png" to "img0", filled
		// by extractImage.
		BidiMap<String, String> inlineAttachments = new BidiMap<>();

		String[] lstFiles = this.getlstAttachedFiles(this.mailAttach);
		List<File> attachmentsFiles = new ArrayList<>();
		for (String file : lstFiles) {
			if (!file.isEmpty()) {
				attachmentsFiles.add(new File(file));
			}
		}

		String newText;
		// Image and CSS rewriting applies only to HTML bodies; by this point contentType may
		// already carry the appended charset, which is why contains is used rather than equals.
		if(contentType.contains("text/html")) {
			newText = this.extractImage(mailText, inlineAttachments, mailBodyFile, attachmentsFiles);
			newText = this.extractCss(newText, mailBodyFile);
		}else {
			newText = mailText;
		}
		
		// With attachments or inline images the tree is mixed, holding alternative, which holds
		// either related (HTML body plus inline images) or the plain body; the files are then
		// added to the mixed root. Without either, the body is set directly on the message.
		if (!attachmentsFiles.isEmpty() || inlineAttachments.size() > 0) {
			Multipart root = new MimeMultipart("mixed");
			// attachments is only another name for root, so regular files go to the top-level
			// mixed part.
			Multipart attachments = root;
			// Creating a text sub-part
			Multipart alternative = newChild(root, "alternative");
			BodyPart messageBodyPart = new MimeBodyPart();
			if (!contentType.isEmpty()) {
				Multipart htmlAndInline = newChild(alternative, "related");
				htmlAndInline.addBodyPart(messageBodyPart);
				messageBodyPart.setContent(newText, contentType);

				for (Object obj : inlineAttachments.keySet()) {
					MimeBodyPart mimePart = new MimeBodyPart();
					String file = (String) obj;
					String id = inlineAttachments.get(file);
					FileDataSource fds = new FileDataSource(file);
					mimePart.setFileName(fds.getName());
					mimePart.setDataHandler(new DataHandler(fds));
					// The Content-ID in angle brackets matches the "cid:imgN" references that
					// extractImage wrote into the HTML.
					mimePart.setHeader("Content-ID", "<" + id + ">");
					htmlAndInline.addBodyPart(mimePart);
				}
			} else {
				alternative.addBodyPart(messageBodyPart);
				messageBodyPart.setText(newText);
			}

			// Files whose names extractImage matched through a "cid:" reference have already been
			// removed from this list, so they are not attached a second time here.
			for (File file : attachmentsFiles) {
				MimeBodyPart mimePart = new MimeBodyPart();
				DataSource source = new FileDataSource(file);
				mimePart.setDataHandler(new DataHandler(source));
				mimePart.setFileName(file.getName());
				attachments.addBodyPart(mimePart);
			}

			message.setContent(root);
		} else {
			if (contentType != null && !contentType.isEmpty())
				message.setContent(newText, contentType);
			else
				message.setText(newText, StandardCharsets.UTF_8.name());
		}
	}

	/**
	 * Appends a UTF-8 charset to the content type when none is specified
	 */
	private void configureContentType() {
		// Adds UTF-8 only to a non-empty type that has no charset yet, e.g. "text/html" becomes
		// "text/html; charset=UTF-8"; an empty plain-text type stays empty.
		if (contentType != null && !contentType.isEmpty() && !contentType.contains("charset=")) {
			contentType += "; charset=UTF-8";
		}
	}
	
	/**
	 * Create an authenticated mail session
	 */
	private Session getAuthenticatedSession(ISecretContext context, Properties props) {
		// Sets authentication in the shared properties; the authenticator below is only asked for
		// credentials when the transport connects.
		props.put("mail.smtp.auth", "true");
		
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                try {
                    final String password;
                    // An OAuth2 token from SECURITY_MD_TO_JSON is used as the password when that
                    // JSON is bound; otherwise the stored password is decrypted. Any failure is
                    // logged and null is returned instead of credentials.
                    if (oauth2JsonString == null) {
                        password = mailPassword.decryptString(context);
                    } else {
                        final Properties authProperties = OAuth2Utils.authJsonToProperties(oauth2JsonString);
                        password = AuthenticationFactory.getOAuth2Token(OAuth2Utils.convertPropertiesToMap(authProperties));
                    }
                    return new PasswordAuthentication(mailUser.getString(context), password);
                } catch (Exception e) {
                    logger.warn("unexpected", e);
                    return null;
                }
            }
        });		
	}
	
    /**
     * Configures SMTP transport properties for SSL/TLS
     */
    private void configureSmtpTransport(ISecretContext context, Properties props)  throws Exception {
        // Host and port are read through the secret context, so this must be called inside a
        // secret callback.
        props.put("mail.smtp.host", mailHost.getString(context));
        props.put("mail.smtp.port", mailPort.getString(context));
        if (mailUseSecuredTransport) {
        	if(mailSecuryProtocol.equals(TLS_PROTOCOL)) {
        		props.put("mail.smtp.starttls.enable", true);
        	} else {
        		props.put("mail.smtp.ssl.enable", true);
        	}
	        // With validation off the server identity check is disabled and every host is trusted;
	        // these keys are only set when secured transport is on.
	        if(enableHostnameValidation) {
	        	props.put("mail.smtp.ssl.checkserveridentity", true);
	        } else {
	        	props.put("mail.smtp.ssl.checkserveridentity", false);
	        	props.put("mail.smtp.ssl.trust", "*");
	        }
        }
        // Extra properties are applied last, so they can override the values set above.
        appendSessionExtraProperties(props);     
    }

	public int executeSimpleCode() throws EngineExceptionI {
		
		// A non-empty connection name links the action to a database: tables are created now and
		// the message header is inserted after sending.
		if (connectionName != null && !connectionName.equals("")) { // realise une connection
			debugLog("executeSimpleCode", Messages.getString("SendMailActionCodeI.5") + connectionName, 3, "DEBUG");
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			createMailTables();
			isRdbmsLinked = true;

		}

		// The random id only ties together the log lines of this one send.
		String msgId = UUID.randomUUID().toString();
		if (logger.isInfoEnabled()) {
			logger.info(Messages.getString("SendMailActionCodeI.6"), msgId);
			logger.info(Messages.getString("SendMailActionCodeI.7"), msgId, this.mailSubject, this.mailTo, this.mailCC, this.mailBCC);
		}

		try {
			debugLog("executeSimpleCode", Messages.getString("SendMailActionCodeI.11"), 3, "DEBUG");

			// session option SMTP //
			Properties props = new Properties();
			nbMessages = 0;
			// Properties, session and connection are built inside one secret callback, and
			// connect() runs inside it too, so the authenticator can use the context while the
			// callback is still running.
			MimeMessage message = (MimeMessage) secret(context -> {
				configureSmtpTransport(context, props);
				
		        // Get Mail Session //
		        Session session = !mailUser.isNull() ? 
		                getAuthenticatedSession(context, props) : 
		                Session.getInstance(props, null);
		        
	            // Get the transport session //
	            mailTransport = session.getTransport("smtp");
	            mailTransport.connect();	            
	                        
	            // Adjust content type if necessary //
	            configureContentType();
	            
	            return createMimeMessage(session);
			});
			
			// Content is built outside the callback because it only reads plain fields and files.
			configureMailContent(message);

			if (logger.isInfoEnabled()) {
				logger.info(Messages.getString("SendMailActionCodeI.12"), msgId);
			}
			
			// Send message //
			secret(context -> {
				mailTransport.sendMessage(message, message.getAllRecipients());
				
				// Insert datas into the database //
				if (isRdbmsLinked) {
					insertHeaderDataInTables(message, null, null, null, true);
				}
				
				return null;
			});
			
			if (logger.isInfoEnabled()) {
				logger.info(Messages.getString("SendMailActionCodeI.13"), msgId);
			}

			// Publish variables (cumulative)
			nbMessages++;
			this.publishCumulativeVariable("MAIL_NB", String.valueOf(nbMessages), "Integer", false);

		} catch (Exception e) {
			logger.error(Messages.getString("SendMailActionCodeI.14"), msgId, e);
			publishVariable(VariableType.CORE_RET_MESS.getName(), "Exception : " + e.getMessage(), "String", false);
			debugLog("executeSimpleCode", "Exception " + e.getMessage(), 0, "ERROR");
			// Engine exceptions are rethrown as they are; anything else is wrapped, after
			// CORE_RET_MESS has been published with the message.
			if (e instanceof EngineExceptionI ee) {
				throw ee;
			}
			throw new EngineExceptionI(e);
		}finally {
			// The transport is closed whatever the outcome, but only when it is still connected,
			// because stopAction may already have closed it.
			if (mailTransport != null && mailTransport.isConnected()) {
				try {
					mailTransport.close();
				} catch (MessagingException e) {
					logger.warn("unexpected close issue", e);
				}
			}
		}

		return 0;
	}
	
	String extractCss(String txt, String parent) {
		Pattern pDeb2 = Pattern.compile("(@import[ ]+\"([^\"]*)\"[;]?)");
		Matcher mDeb2 = pDeb2.matcher(txt);
		int iDeb2;
		int iFin2;
		int deb = 0;
		String nexText = "";
		while (mDeb2.find()) {
			iDeb2 = mDeb2.start(2);
			iFin2 = mDeb2.end(2);
			if (iDeb2 > -1) {
				nexText += txt.substring(deb, iDeb2);

				String file = txt.substring(iDeb2, iFin2);
				File tempFile = new File(file);
				// Example: with parent "/t/mail.html" and path "css/a.css" the file read is
				// "/t/css/a.css".
				if (!tempFile.isAbsolute() && parent != null) {
					File tempParent = new File(parent).getParentFile();
					tempFile = new File(tempParent, file);
				}
				if (tempFile.exists()) {
					try {
						String tt = Tools.readFileAsString(tempFile.getAbsolutePath(), null);
						nexText += tt;
					} catch (IOException e) {
						nexText += file; // pas de substitution
						debugLog("extractCss", e.getMessage(), 0, "ERROR");
					}

				} else {
					nexText += file; // pas de substitution
				}
				// deb moves to the end of the path, so the next copy starts with the closing
				// quote.
				deb = iFin2;
			}
		}
		if (txt.length() > deb) {
			nexText += txt.substring(deb);
		}
		return nexText;
	}

	/**
	 * Replaces the sources of the images found in the text with cid references
	 * and registers the matching files as inline attachments
	 */
	String extractImage(String txt, BidiMap<String, String> inlineAttachments, String parent, List<File> attachmentsFiles) {

		// Group 2 captures the src value; only that span is rewritten, and the rest of the tag is
		// copied unchanged by the next segment or the tail.
		Pattern pDeb2 = Pattern.compile("(<img[^>]*?src=\"([^\"]+)\"[^>]*>)");
		Matcher mDeb2 = pDeb2.matcher(txt);
		int iDeb2;
		int iFin2;
		int deb = 0;
		String nexText = "";
		int i = 0;
		while (mDeb2.find()) {
			iDeb2 = mDeb2.start(2);
			iFin2 = mDeb2.end(2);
			int iD = iDeb2;
			int iF = iFin2;
			if (iD > -1) {
				boolean ok = false;
				String file = txt.substring(iD, iF);
				try {
					File tempFile = new File(file);
					// A relative src is resolved against the content file's directory, e.g.
					// "img/logo.png" with "/t/mail.html" becomes "/t/img/logo.png"; the "cid:"
					// lookup applies only to other paths.
					if (!tempFile.isAbsolute() && parent != null) {
						File tempParent = new File(parent).getParentFile();
						tempFile = new File(tempParent, file);
						ok = tempFile.exists();
						file = tempFile.getAbsolutePath();

					} else {
						ok = tempFile.exists();
						// A "cid:name" that is not a file on disk is matched by file name against
						// the attachments, and the match is moved from the regular attachments to
						// the inline ones.
						if (!ok && file.startsWith("cid:")) {
							 String name = file.substring(4);
							 if (attachmentsFiles != null) {
			                        for (final File f : attachmentsFiles) {
			                            if (f.getName().equals(name)) {
			                                tempFile = f;
			                                ok = true;
			                                attachmentsFiles.remove(f);
			                                // Breaking right after the removal keeps the loop from
			                                // reading the list again after it has changed.
			                                break;
			                            }
			                        }
			                    }							
						}
						file = tempFile.getAbsolutePath();
					}
				} catch (Exception e) {
					debugLog("extractImage", e.getMessage(), 0, "ERROR");
				}

				if (ok) {
					String index = inlineAttachments.getTo(file);
					// The same file referenced twice reuses its id when getTo finds one; i grows
					// only for new files, so ids run img0, img1 and so on.
					if (index == null) {
						index = "img" + i++;
						inlineAttachments.put(file, index);
					}
					// add content before
					nexText += txt.substring(deb, iD);
					// add id
					nexText += "cid:" + index;

					deb = iF;
				} else {
					// Unmatched sources are copied as written, up to the end of the src value.
					nexText += txt.substring(deb, iF);
					deb = iF;
				}
			}
		}
		if (txt.length() > deb) {
			nexText += txt.substring(deb);
		}
		return nexText;
	}

	/**
	 * Creates a multipart of the given type nested in the parent multipart
	 */
	private Multipart newChild(Multipart mp, String type) throws MessagingException {
		Multipart newMp = new MimeMultipart(type);
		MimeBodyPart mbp = new MimeBodyPart();
		mp.addBodyPart(mbp);
		mbp.setContent(newMp);
		return newMp;
	}
}
