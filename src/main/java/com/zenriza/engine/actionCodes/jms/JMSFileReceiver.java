/*
 * Receives JMS messages and writes each one to its own file in a receive directory. The file name
 * comes from a mask whose bracketed words are replaced by message header values, the message count
 * or user properties. receive checks that the directory exists and is not a file, then hands the
 * loop to the base receiver, which calls onMessage of each registered listener for every message.
 * onMessage resolves the name, refuses names that resolve outside the directory and streams the
 * message body into the file.
 */
package com.zenriza.engine.actionCodes.jms;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * Receiver for receiving JMS messages and saving the content to a directory.
 * 
 */
public class JMSFileReceiver extends JMSMessageReceiver implements
		JMSMessageListener {

	String				receiveDirectory;

	public void setReceiveDirectory(String receiveDirectory) {
		this.receiveDirectory = receiveDirectory;
	}

	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}

	/**
	 * The default mask names each file after the message id, so id ID:7 gives ID:7.data.
	 */
	String	fileMask			= "[JMSMessageId].data";

	@Override
	public void receive(JMSConnection conn) throws JMSException, NamingException, InterruptedException {


		// A null directory skips these checks; onMessage then writes to the current working
		// directory.
		if (receiveDirectory != null) {
			File directory;
			
			directory = new File(receiveDirectory);
			if (!directory.exists()) {
				throw new JMSException(Messages.getString("JMSFileReceiver.0") + receiveDirectory + Messages.getString("JMSFileReceiver.1")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (directory.isFile()) {
				throw new JMSException(Messages.getString("JMSFileReceiver.2") + receiveDirectory + Messages.getString("JMSFileReceiver.3")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}
		super.receive(conn);
	}

	/**
	 * Finds the replacement for one bracketed word. The brackets are stripped and the rest is
	 * compared case-insensitively with known header names. JMSMESSAGECOUNT gives the count passed
	 * in, and any other word is read as a string user property. Null comes back when the message
	 * is null, the destination is null or the property is absent.
	 */
	private static String replaceWord(Message message, String word, int count) throws JMSException {
		String	currentWord = word.substring(1, word.length() - 1);
		if (message != null) {
			if (currentWord.equalsIgnoreCase("JMSNORMALIZEDMESSAGEID")) { //$NON-NLS-1$
				return JMSUtils.getJMSNormalizedMessageId(message);
			} else if (currentWord.equalsIgnoreCase("JMSTYPE")) { //$NON-NLS-1$
				return message.getJMSType();
			} else if (currentWord.equalsIgnoreCase("JMSMESSAGEID")) { //$NON-NLS-1$
				return message.getJMSMessageID();
			} else if (currentWord.equalsIgnoreCase("JMSTIMESTAMP")) { //$NON-NLS-1$
				return String.valueOf(message.getJMSTimestamp());
			} else if(currentWord.equalsIgnoreCase("JMSDELIVERYMODE")){//$NON-NLS-1$
				return String.valueOf(message.getJMSDeliveryMode());			
			}else if (!currentWord.equalsIgnoreCase("JMSDESTINATION")) { //$NON-NLS-1$
				if(currentWord.equalsIgnoreCase("JMSMESSAGECOUNT")){ //$NON-NLS-1$
					return String.valueOf(count);
				}
				// use the word as JMS User property
				return message.getStringProperty(currentWord);
			} else {
				Destination		dest = message.getJMSDestination();
				if (dest != null) {
					return dest.toString();
				}
			}
		}
		// Could not replace the user property.
		return null;
	}
	/**
	 * Walks the mask with a regex for bracketed alphanumeric words. It copies the literal text
	 * between matches and appends each replacement; mask in_[JMSTimestamp].xml with timestamp 1000
	 * gives in_1000.xml.
	 */
	private static String getFileName(Message message, String fileMask, int count) throws JMSException {
		Pattern			pattern;
		Matcher			matcher;
		
		pattern = Pattern.compile("(\\[[A-Za-z0-9]+\\])"); //$NON-NLS-1$
		matcher = pattern.matcher(fileMask);
		
		int		last = 0;
		String	ret = ""; //$NON-NLS-1$
		while(matcher.find()) {
			String word = matcher.group(1);
			if (word != null) {
				if (matcher.start(1) > last) {
					ret += fileMask.substring(last, matcher.start(1));
				}
				ret += replaceWord(message, word, count);
				last = matcher.end(1);
			}
		}
		// Appends the text after the last word, or the whole mask when no word matched.
		if(last < fileMask.length()) {
			ret += fileMask.substring(last);
		}		
		return ret;
	}

	/**
	 * Called when a message is received.
	 */
	@Override
	public void onMessage(Message message, int count) throws JMSException {
		File 	directory = new File(receiveDirectory != null ? receiveDirectory : "."); //$NON-NLS-1$
		
		String fileName = getFileName(message, fileMask, count);
		
		File 	file = new File(directory, fileName);
		try {
			// Rejects names such as ../x that canonicalize outside the directory, before the file
			// is opened.
			if (!isInsideDirectory(directory, file)) {
				throw new JMSException("File name " + fileName + " is outside of directory " + receiveDirectory); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException e) {
			throw new JMSException(e.getMessage());
		}
		// Creates or truncates the file; I/O errors are rethrown as JMSException carrying the same
		// message.
		try(FileOutputStream	fos = new FileOutputStream(file)) {
			JMSUtils.messageToOutputStream(message, fos, false);
		} catch (IOException e) {
			throw new JMSException(e.getMessage());
		}		
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. A target
	 * equal to the directory itself also counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		File base = directory.getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}
	
}
