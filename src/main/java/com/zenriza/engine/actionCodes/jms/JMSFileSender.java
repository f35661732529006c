/*
 * Sends each file in a directory whose name matches a mask as one JMS message, then lets the
 * caller delete, copy or move the files that were sent. send looks up a session and a producer on
 * the given connection by session and destination name, and builds a message of the configured
 * type for each file. It applies the registered property setters, then the user-defined
 * parameters, copies the file content into the body and sends it. Each sent file is remembered in
 * a shared list, which deleteSendFiles or copySentFiles later works through and empties. Those two
 * methods and send are synchronized on this object.
 */
package com.zenriza.engine.actionCodes.jms;

import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;

/**
 * File sender for sending files as JMS messages.
 * 
 */
public class JMSFileSender {
	/**
	 * These are the type names accepted by addUserDefinedParmater after upper-casing. OBJECT has
	 * no branch below, so such a parameter neither sets nor binds anything.
	 */
	public enum TypeParameter {
		LONG, BOOLEAN, INT, OBJECT, STRING, DOUBLE, FLOAT, BYTE, SHORT
	}

	String sendDirectory;
	public void setSendDirectory(String sendDirectory) {
		this.sendDirectory = sendDirectory;
	}
	
	String	fileMask;
	
	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}
	String	sessionName;
	String	destinationName;

	/**
	 * Files sent since the last delete or copy; a file is added only after the producer has
	 * accepted its message.
	 */
	List<File> sendFiles = new ArrayList<File>();

	/**
	 * The result of each delete is ignored, so files that cannot be removed are still dropped from
	 * the list.
	 */
	public synchronized void deleteSendFiles() {
		for (File f : sendFiles) {
			f.delete();
		}
		sendFiles.clear();
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	/**
	 * Matches the whole file name against the mask after StringOperations.replaceWildChars
	 * rewrites it; String.matches uses the result as a regular expression.
	 */
	class MyFileFilter implements FilenameFilter {
		final String	localMask;
		
		public MyFileFilter(String pFileMask) {
			localMask = StringOperations.replaceWildChars(pFileMask);
		}

		@Override
		public boolean accept(File pDir, String pFileName) {
			return pFileName.matches(localMask);
		}
		
	}
	public enum JMSMessageType {
		BytesMessage, TextMessage, StreamMessage
	};
	/**
	 * Bytes messages are the default when no type is set.
	 */
	private JMSMessageType	messageType = JMSMessageType.BytesMessage;
	
	public void setMessageType(JMSMessageType messageType) {
		this.messageType = messageType;
	}

	/**
	 * A typed property attached to each outgoing message. Its value is kept as text and is parsed
	 * only when a message is built.
	 */
	public static class UserDefinedParameter {
		public String	name;
		public TypeParameter parameterType = TypeParameter.STRING;
		public int		sqlType;
		public String	stringValue;
		public String	alias;
		/**
		 * Parses stringValue for the chosen type, so a value like abc for INT throws
		 * NumberFormatException while the message is built. Boolean.valueOf instead yields false
		 * for any text other than true in any letter case.
		 */
		void addToMessage(Message message) throws JMSException {
			if (parameterType == TypeParameter.STRING) {
				message.setStringProperty(name, stringValue);
			} else if (parameterType == TypeParameter.INT) {
				message.setIntProperty(name, Integer.valueOf(stringValue));
			} else if (parameterType == TypeParameter.BOOLEAN) {
				message.setBooleanProperty(name, Boolean.valueOf(stringValue));
			} else if (parameterType == TypeParameter.DOUBLE) {
				message.setDoubleProperty(name, Double.valueOf(stringValue));
			} else if (parameterType == TypeParameter.LONG) {
				message.setLongProperty(name, Long.valueOf(stringValue));				
			} else if (parameterType == TypeParameter.FLOAT) {
				message.setFloatProperty(name, Float.valueOf(stringValue));
			} else if (parameterType == TypeParameter.BYTE) {
				message.setByteProperty(name, Byte.valueOf(stringValue));
			} else if (parameterType == TypeParameter.SHORT) {
				message.setShortProperty(name, Short.valueOf(stringValue));
			}
		}
		/**
		 * Reads the property with the same name back from a received message and binds it to the
		 * statement at index param with the matching setter.
		 */
		public void addToPreparedStatement(int param, PreparedStatement st, Message message) throws SQLException, JMSException {
			if (parameterType == TypeParameter.STRING) {
				st.setString(param, message.getStringProperty(name));
			} else if (parameterType == TypeParameter.INT) {
				st.setInt(param, message.getIntProperty(name));
			} else if (parameterType == TypeParameter.BOOLEAN) {
				st.setBoolean(param, message.getBooleanProperty(name));
			} else if (parameterType == TypeParameter.DOUBLE) {
				st.setDouble(param, message.getDoubleProperty(name));
			} else if (parameterType == TypeParameter.LONG) {
				st.setLong(param, message.getLongProperty(name));				
			} else if (parameterType == TypeParameter.FLOAT) {
				st.setFloat(param, message.getFloatProperty(name));
			} else if (parameterType == TypeParameter.BYTE) {
				st.setByte(param, message.getByteProperty(name));
			} else if (parameterType == TypeParameter.SHORT) {
				st.setShort(param, message.getShortProperty(name));
			}
		}
	}
	List<UserDefinedParameter> userDefinedParameters = new ArrayList<UserDefinedParameter>();

	public void addUserDefinedParmater(String name,
									   String value,
									   String type) {
		UserDefinedParameter param = new UserDefinedParameter();
		param.name = name;
		param.stringValue = value;
		// A null type means STRING and the name is upper-cased, so int selects INT. A name outside
		// TypeParameter makes valueOf throw IllegalArgumentException.
		param.parameterType = TypeParameter.valueOf(type == null ? "STRING" : type.toUpperCase()); //$NON-NLS-1$
		userDefinedParameters.add(param);
	}

	/**
	 * Reaches the throw only when messageType is null, since every enum value has a branch.
	 */
	private Message createNewMessage(Session s) throws JMSException {
		if (messageType == JMSMessageType.TextMessage) {
			return s.createTextMessage();
		} else if (messageType == JMSMessageType.BytesMessage) {
			return s.createBytesMessage();
		} else if (messageType == JMSMessageType.StreamMessage) {
			return s.createStreamMessage();
		}
		throw new JMSException(Messages.getString("JMSFileSender.0")); //$NON-NLS-1$
	}
	
	public synchronized void send(JMSConnection conn) throws JMSException, NamingException, IOException, InterruptedException {
		
		// These checks run only when assertions are enabled with -ea; otherwise they are skipped.
		assert sendDirectory != null : Messages.getString("JMSFileSender.1"); //$NON-NLS-1$
		assert fileMask != null : Messages.getString("JMSFileSender.2"); //$NON-NLS-1$
		assert sessionName != null : Messages.getString("JMSFileSender.3"); //$NON-NLS-1$
		assert destinationName != null : Messages.getString("JMSFileSender.4"); //$NON-NLS-1$
		{
			File	directory = new File(sendDirectory);
			
			if(!directory.exists()) {
				throw new JMSException(Messages.getString("JMSFileSender.6") + sendDirectory + Messages.getString("JMSFileSender.5")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if(directory.isFile()) {
				throw new JMSException(Messages.getString("JMSFileSender.7") + sendDirectory + Messages.getString("JMSFileSender.8")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Session s = conn.getSession(sessionName);
			MessageProducer producer;
			
			try {
				producer = conn.createMessageProducer(sessionName, destinationName);
				try {

					// Files are sent in the order listFiles returns them, which is not sorted.
					// Subdirectories that match the mask are skipped by the isFile check.
					for (File file : directory.listFiles(new MyFileFilter(fileMask))) {
						// Checking before each file lets a caller stop a long directory run.
						// Thread.interrupted also clears the flag before the exception is thrown.
						if(Thread.interrupted()) {
							throw new InterruptedException();
						}
						if(file.isFile()) {
							try(InputStream in = new FileInputStream(file)) {
								Message message = createNewMessage(s);
								// Setters run before the user-defined parameters, so a parameter
								// with the same property name is set last.
								for (JMSPropertySetter setter : jmsPropertySetters) {
									setter.setProperty(message);
								}
								for (UserDefinedParameter parameter : userDefinedParameters) {
									parameter.addToMessage(message);
								}
								// The body is filled after the properties, and the input stream
								// closes when this block ends.
								JMSUtils.inputStreamToMessage(in, message);
								producer.send(message);
								// A file is remembered only after a successful send, so a failed
								// file stays out of the copy and delete lists.
								sendFiles.add(file);
							}
						}
					}
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}

				} finally {
					// The producer is closed here, and the outer finally then drops the
					// connection's record of it, even on an exception or an interrupt.
					if (producer != null) {
						producer.close();
					}
				}
			} finally {
				closeMessageProducer(conn);				
			}
		}
	}
	
	/**
	 * Closes (if there is one) a message producer.
	 * @param pJMSSession
	 * @throws JMSException
	 * @throws NamingException 
	 */
	public void closeMessageProducer(JMSConnection pJMSSession) throws JMSException, NamingException {
		if(pJMSSession != null) {
			pJMSSession.closeMessageProducer(sessionName, destinationName);
		}
		
	}

	/**
	 * Creates the target directory when it is missing. For each sent file it either deletes any
	 * same-named file and renames the source there, or copies the bytes with IOUtils. The list is
	 * emptied once every file is handled; an IOException during a copy leaves the list unchanged.
	 */
	public synchronized void copySentFiles(String dir, boolean move) throws IOException {
		File		localDir = new File(dir);
		
		if(!localDir.exists()) {
			localDir.mkdirs();
		}
		for(File file: sendFiles) {
			File	dest = new File(localDir, file.getName());
			if(move) {
				dest.delete();
				file.renameTo(dest);
			} else {
				try(InputStream is = new FileInputStream(file)) {
					try(OutputStream os = new FileOutputStream(dest)) {
						IOUtils.copy(is, os);
					}
				}
			}
		}
		sendFiles.clear();
	}
	
	/**
	 * Callback that sets properties on each outgoing message before the user-defined parameters
	 * are added.
	 */
	public interface JMSPropertySetter {
		public void setProperty(Message message) throws JMSException, NamingException;
	};

	List<JMSFileSender.JMSPropertySetter> jmsPropertySetters = new ArrayList<JMSPropertySetter>();

	public void addJMSpropertySetter(JMSPropertySetter setter) {
		jmsPropertySetters.add(setter);
	}
}
