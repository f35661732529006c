/*
 * Sends the files that match a mask in a directory as JMS messages, then optionally commits the
 * session and deletes, copies or moves the sent files. prepare reads bound parameters from a
 * result set row and builds a new JMSFileSender with the destination, directory, mask, message
 * type, user properties and header setters. doExecute opens the base class's connection and
 * session and hands the connection to that sender. stopAction closes the sender's producer at most
 * once. prepare must run before doExecute or stopAction, because both use the sender it creates.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.jms.JMSFileSender;
import com.zenriza.engine.core.UtilsService;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.File;
import java.sql.ResultSet;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Controller for JMS send
 */
public class JMSSendActionCodeI extends JMSBaseAction {
	/**
	 * Created anew by each prepare call, so doExecute and stopAction throw NullPointerException if
	 * prepare has not run.
	 */
	private JMSFileSender jfs;
	
	/**  if specified => target of copy or move  */
	private  String doneDir;
	
	/** true => commit the session after sending */
	boolean commit;   
		
	
	/** post operation after sent */
	PostSentOperation postSentOperation;
	
	
	/**
	 * Parsed with valueOf, so the parameter must match a constant exactly: "move" works but "Move"
	 * throws IllegalArgumentException. keep leaves the files in place, copy and move target
	 * doneDir, and delete removes them.
	 */
	static enum PostSentOperation {
		keep, copy,move, delete
	}
	
	
	public JMSSendActionCodeI() {
		super("JMSSendActionCodeI",true);
		 
	}
	
	@Override
	public void doExecute() throws Throwable {	
		// The order is connection, session, send, optional commit, then file handling, so files
		// are only deleted, copied or moved after the send (and commit) returned without an
		// exception.
		try {
			setConnection();
			setSession();
			jfs.send(jmsConnection);
			if (commit)
				jmsConnection.commitSession(jmsSessionName);
			// keep matches no branch and leaves the sent files untouched.
			if (postSentOperation == PostSentOperation.delete)
				jfs.deleteSendFiles();
			else if (postSentOperation == PostSentOperation.copy)
				jfs.copySentFiles(doneDir,false);
			else if (postSentOperation == PostSentOperation.move)
				jfs.copySentFiles(doneDir,true);
		} catch (JMSException | NamingException e) {
			// Only JMS and naming failures are wrapped; any other Throwable propagates unchanged.
			throw new EngineExceptionI(e);
		}
	}

	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		// The base class prepare runs first; the destination and session names are read only after
		// it.
		super.prepare(rSet);
		// Checked only when the JVM runs with assertions enabled.
		assert jmsDestinationName != null : Messages.getString("JMSSendActionCodeI.0"); 
		jfs = new JMSFileSender(); 
		jfs.setDestinationName(jmsDestinationName);
		// IN_FILE_MASK is read without a default, unlike the optional parameters below.
		String inFileMask = getLocalStringBindedParameter(rSet, "IN_FILE_MASK");
		

		// dir overload mask ?
		String inFileDir = getLocalStringBindedParameter(rSet, "IN_FILE_DIR",null);
		if (inFileDir == null) {
			File file = new File(inFileMask);
			if (!file.isAbsolute()) {
				throw new EngineExceptionI(Messages.getString("JMSSendActionCodeI.1"));
			}
			jfs.setSendDirectory(file.getParent());
			jfs.setFileMask(file.getName());
		} else {
			// With IN_FILE_DIR the mask is used as given, relative to that directory.
			jfs.setFileMask(inFileMask);
			jfs.setSendDirectory(inFileDir);
		}
		
		jfs.setSessionName(jmsSessionName);
		// The value must be the exact name of a JMSMessageType constant; otherwise valueOf throws
		// IllegalArgumentException, which is not wrapped.
		jfs.setMessageType(JMSFileSender.JMSMessageType.valueOf(getLocalStringBindedParameter(rSet, "JMS_MESSAGE_TYPE")));
		doneDir = getLocalStringBindedParameter(rSet, "JMS_SENT_FILES_DIR",null);
		// The default behaviour depends on the done directory: if JMS_SENT_FILES_DIR=/done is set
		// and no behaviour is given, files are moved to /done; with no directory they are kept.
		postSentOperation = PostSentOperation.valueOf(getLocalStringBindedParameter(rSet, "JMS_SENT_FILES_BEHAVIOUR",(doneDir != null) ? "move" : "keep"));
		// An explicit copy or move without a target directory is rejected here, before anything is
		// sent.
		if ((postSentOperation == PostSentOperation.move || postSentOperation == PostSentOperation.copy) && (doneDir == null)) {
			throw new EngineExceptionI("JMS_SENT_FILES_DIR must be setted");
		}
			  
	
		commit = getLocalBooleanBindedParameter(rSet, "JMS_COMMIT", false);
		// Expects a fragment of sibling elements such as <setProperty name="region"
		// type="String">EU</setProperty>, where the type attribute is optional.
		String userDefinedProperties = getLocalStringBindedParameter(rSet, "JMS_USER_DEFINED_PROPERTIES", null);
		if ((userDefinedProperties != null) && (!userDefinedProperties.isEmpty())) {
			// Wrapping the fragment in a root element lets several sibling elements parse as one
			// document.
			String txt = "<root>" + userDefinedProperties + "</root>";
			Document doc = null;
			try {
				// Engine exceptions are rethrown as they are, and any other parse failure is
				// wrapped.
				doc = UtilsService.getXmlUtils().stringToDOMDocument(txt);
			} catch (EngineExceptionI e) {
				// in this case it is not necessary to lost time for enveloping
				throw e;
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
			// Because the text starts with <root>, the first child is that root element.
			Node root = doc.getFirstChild();
			NodeList list = root.getChildNodes();
			// loop on all possible properties
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String nodeName = node.getNodeName();
				// Child nodes also include whitespace text and other elements; only setProperty
				// elements are used, and anything else is skipped.
				if (nodeName.equals("setProperty")) {
					NamedNodeMap nnm = node.getAttributes();
					Node attrName = nnm.getNamedItem("name");
					assert (attrName != null) : Messages.getString("JMSSendActionCodeI.2") + nodeName
							+ Messages.getString("JMSSendActionCodeI.5");
					String name = attrName.getNodeValue();
					assert (name != null) && (!name.isEmpty()) : Messages.getString("JMSSendActionCodeI.3") + nodeName
							+ Messages.getString("JMSSendActionCodeI.6");
					String type = null;
					Node attrType = nnm.getNamedItem("type");
					if (attrType != null)
						type = attrType.getNodeValue();
					// getTextContent joins all text inside the element, so nested markup is
					// flattened into the value.
					String value = node.getTextContent();
					assert (value != null) && (!value.isEmpty()) : Messages.getString("JMSSendActionCodeI.4") + nodeName
							+ Messages.getString("JMSSendActionCodeI.7") + name;
					if (nodeName.equals("setProperty")) {
						// type is passed as null when the attribute is absent.
						jfs.addUserDefinedParmater(name, value, type);
					}

				}
			}

		}
		// fills JMS properties
		String jmsProperties = getLocalStringBindedParameter(rSet, "JMS_PROPERTIES", null);
		// Uses the same XML form as the user properties, but the names select JMS header setters
		// and the type attribute is not read.
		if ((jmsProperties != null) && (!jmsProperties.isEmpty())) {
			String txt = "<root>" + jmsProperties + "</root>";
			Document doc = null;
			try {
				doc = UtilsService.getXmlUtils().stringToDOMDocument(txt);
			} catch (EngineExceptionI e) {
				// in this case it is not necessary to lost time for enveloping
				throw e;
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
			Node root = doc.getFirstChild();
			NodeList list = root.getChildNodes();
			// loop on all possible properties
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String nodeName = node.getNodeName();
				if (nodeName.equals("setProperty")) {
					NamedNodeMap nnm = node.getAttributes();
					Node attrName = nnm.getNamedItem("name");
					assert (attrName != null) : Messages.getString("JMSSendActionCodeI.8") + nodeName
							+ Messages.getString("JMSSendActionCodeI.9");
					String name = attrName.getNodeValue();
					assert (name != null) && (!name.isEmpty()) : Messages.getString("JMSSendActionCodeI.10") + nodeName
							+ Messages.getString("JMSSendActionCodeI.11");
					 
					String value = node.getTextContent();
					assert (value != null) && (!value.isEmpty()) : Messages.getString("JMSSendActionCodeI.12") + nodeName
							+ Messages.getString("JMSSendActionCodeI.13") + name;
					// Each recognised name adds a setter that captures value. Conversions such as
					// Integer.valueOf run only when the sender applies the setter to a message, so
					// a non-numeric JMSPriority fails at send time, not in prepare. JMSMessageID
					// is matched case-sensitively and the other names ignoring case; unknown names
					// are ignored.
					if (name.equals("JMSMessageID")) {

						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException {
								message.setJMSMessageID(value);
							}
						});
					} else if (name.equalsIgnoreCase("JMSCorrelationID")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException {
								message.setJMSCorrelationID(value);
							}
						});
					} else if (name.equalsIgnoreCase("JMSDeliveryMode")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException {
								// Uses the numeric delivery modes of jakarta.jms.DeliveryMode,
								// e.g. 2 for persistent and 1 for non-persistent.
								message.setJMSDeliveryMode(Integer.valueOf(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSDestination")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								// The name is resolved through the connection each time the setter
								// runs, so a lookup failure appears as a NamingException during
								// sending.
								message.setJMSDestination(jmsConnection.getDestination(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSExpiration")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								message.setJMSExpiration(Long.valueOf(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSPriority")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								message.setJMSPriority(Integer.valueOf(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSRedelivered")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								// Boolean.valueOf gives true only for "true" in any case; any
								// other text gives false.
								message.setJMSRedelivered(Boolean.valueOf(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSReplyTo")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								message.setJMSReplyTo(jmsConnection.getDestination(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSTimestamp")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								message.setJMSTimestamp(Long.valueOf(value));
							}
						});
					} else if (name.equalsIgnoreCase("JMSType")) {
						jfs.addJMSpropertySetter(new JMSFileSender.JMSPropertySetter() {
							@Override
							public void setProperty(Message message) throws JMSException, NamingException {
								message.setJMSType(value);
							}
						});
					} 

				}
			}
		}
	}
	
	/**
	 * Guards stopAction so the producer is closed once, however many times a stop is requested.
	 */
	boolean askToClose=false;
	
	@Override
	public void stopAction(Thread th) {
		// The base stop runs first. A close failure is only logged, and the flag is set anyway, so
		// closing is not retried.
		super.stopAction(th);
		if (!askToClose)
		{
			try {
				jfs.closeMessageProducer(jmsConnection);
			} catch (JMSException | NamingException e) {
				logger.warn("issue while closing producer",e);
			}
			askToClose=true;
		}
	}
}
