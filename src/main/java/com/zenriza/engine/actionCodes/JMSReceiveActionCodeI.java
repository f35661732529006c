/*
 * Receives messages from a JMS destination and hands each one to listeners registered on a
 * JMSFileReceiver. When an output pattern is given, the receiver itself is registered to write
 * messages to files; when the action has a bind target, a second listener inserts one row per
 * message into a bound statement. prepare reads the destination, selector, count, timeout and
 * output settings and parses the XML listing message properties and the content column. doExecute
 * then connects, sets the session, builds the row layout, receives and optionally commits, and
 * closes the statement on every exit.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.jms.JMSFileReceiver;
import com.zenriza.engine.actionCodes.jms.JMSFileSender;
import com.zenriza.engine.actionCodes.jms.JMSFileSender.TypeParameter;
import com.zenriza.engine.actionCodes.jms.JMSFileSender.UserDefinedParameter;
import com.zenriza.engine.actionCodes.jms.JMSMessageListener;
import com.zenriza.engine.actionCodes.jms.JMSUtils;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.UtilsService;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JMSReceiveActionCodeI extends JMSBaseAction {

	/**
	 * Configured in prepare, driven by doExecute, and also reached from stopAction to close its
	 * consumer.
	 */
	private JMSFileReceiver jfs;
	/**
	 * Set from JMS_COMMIT; when true, the session is committed after a receive that finishes
	 * without exception.
	 */
	private Boolean commit;
	/**
	 * Optional column holding the message body, built from a getMessageContent element; when
	 * several appear, the last one wins.
	 */
	JMSFileSender. UserDefinedParameter contentPublication;

	@Override 
	public void doExecute() throws Throwable {
		JdbcPreparedStatementToResultSet jpstrs=null;	    

		try {
			this.setConnection();		 
			this.setSession();			 
			IActionBind aBind = getActionContext().getActionBind();
			// Without a bind target no statement is built, and prepare has already required an
			// output pattern in that case.
			if(aBind != null) {
				jpstrs = (JdbcPreparedStatementToResultSet) getActionContext().createBindePreparedStatement();
				final JdbcPreparedStatementToResultSet statementRef=jpstrs;
				// Nine fixed header columns come first, then one per user-defined property in list
				// order, then the optional content column. The listener sets values in exactly
				// this order, so with two properties the content sits at index 12. Changing one
				// side requires the same change on the other.
				int index=1;
				jpstrs.setColumnName(index, "JMSCorrelationID"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				jpstrs.setColumnName(++index, "JMSMessageID"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				jpstrs.setColumnName(++index, "JMSNormalizedMessageID"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				jpstrs.setColumnName(++index, "JMSType"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				jpstrs.setColumnName(++index, "JMSDeliveryMode"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "INTEGER"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 10);

				jpstrs.setColumnName(++index, "JMSExpiration"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "BIGINT"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 10);

				jpstrs.setColumnName(++index, "JMSPriority"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "INTEGER"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				jpstrs.setColumnName(++index, "JMSRedelivered"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 4);

				jpstrs.setColumnName(++index, "JMSTimestamp"); //$NON-NLS-1$
				jpstrs.setColumnType(index, "BIGINT"); //$NON-NLS-1$
				jpstrs.setColumnPrecision(index, 255);

				for(UserDefinedParameter userDefinedParameter:userDefinedParameters) {					
					jpstrs.setColumnName(++index, userDefinedParameter.alias!=null?userDefinedParameter.alias:userDefinedParameter.name);
					if(userDefinedParameter.parameterType==TypeParameter.STRING) {
						jpstrs.setColumnType(index, "VARCHAR"); //$NON-NLS-1$
						jpstrs.setColumnPrecision(index, 255);
					}
					else if(userDefinedParameter.parameterType==TypeParameter.INT) {
						jpstrs.setColumnType(index, "INTEGER"); //$NON-NLS-1$
						jpstrs.setColumnPrecision(index, 10);
					}
					else if(userDefinedParameter.parameterType==TypeParameter.LONG) {
						jpstrs.setColumnType(index, "BIGINT"); //$NON-NLS-1$
						jpstrs.setColumnPrecision(index, 255);						
					}
					else {
						throw new EngineExceptionI("Datatype: "+userDefinedParameter.parameterType+" is not supported");
					}					
				}

				if(contentPublication!=null) {
					jpstrs.setColumnName(++index, contentPublication.alias!=null?contentPublication.alias:contentPublication.name);
					// Any sqlType other than VARCHAR or VARBINARY is declared LONGVARBINARY;
					// prepare only ever sets those three.
					jpstrs.setColumnType(index, contentPublication.sqlType==Types.VARCHAR?"VARCHAR":contentPublication.sqlType==Types.VARBINARY?"VARBINARY":"LONGVARBINARY"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				this.getActionContext().bindWithTarget(jpstrs.getNotFetchedResultSetBindI());  

				// Called by the receiver for each message; each call fills every parameter and
				// executes one insert, so one row is written per message.
				JMSMessageListener listener = new JMSMessageListener() {
					@Override
					public void onMessage(Message message, int count) throws JMSException {
						try {
							int index=1;
							statementRef.setString(index, message.getJMSCorrelationID());
							statementRef.setString(++index, message.getJMSMessageID());
							statementRef.setString(++index, JMSUtils.getJMSNormalizedMessageId(message));
							statementRef.setString(++index, message.getJMSType());
							statementRef.setInt(++index, message.getJMSDeliveryMode());
							statementRef.setLong(++index, message.getJMSExpiration());
							statementRef.setInt(++index, message.getJMSPriority());
							// Stored as the text "true" or "false".
							statementRef.setString(++index, String.valueOf(message.getJMSRedelivered()));
							statementRef.setLong(++index, message.getJMSTimestamp());								
							for(UserDefinedParameter userDefinedParameter:userDefinedParameters) {
								userDefinedParameter.addToPreparedStatement(++index, statementRef, message);								
							}

							if(contentPublication != null) {
								ByteArrayOutputStream baos=new ByteArrayOutputStream();
								// The whole body is serialised to memory first. For a VARCHAR
								// column the bytes become a String in the platform default
								// charset; otherwise they are stored as raw bytes.
								JMSUtils.messageToOutputStream(message, baos, true);

								if(contentPublication.sqlType==Types.VARCHAR) {
									final String content;
									content = new String(baos.toByteArray());
									statementRef.setString(++index, content);
								}
								else {
									statementRef.setBytes(++index, baos.toByteArray());
								}
							}
							statementRef.executeUpdate();
						} catch (SQLException e) {
							// Database and stream failures are rethrown as JMSException to fit the
							// listener's signature.
							throw new JMSException(Messages.getString("JMSReceiveActionCodeI.0")); //$NON-NLS-1$
						} catch (IOException e) {
							throw new JMSException(Messages.getString("JMSReceiveActionCodeI.1")); //$NON-NLS-1$
						}
					}
				};

				jfs.addListener(listener);
			}			

			// Uses the session set above, under the same session name given to the receiver in
			// prepare.
			jfs.receive( jmsConnection );

			if ( Boolean.TRUE.equals(commit)) {
				jmsConnection.commitSession(jmsSessionName);
			}
		} catch (JMSException e) {
			throw new EngineExceptionI(e);
		} catch (NamingException e) {
			throw new EngineExceptionI(e);
		}		
		finally {
			jfs.clear();	
			// The statement is closed on every exit, including failures during receive.
			if(jpstrs!=null) {
				jpstrs.close();	
			}			
		}
	} 

	public JMSReceiveActionCodeI() {
		super("JMSReceiveActionCodeI", true); //$NON-NLS-1$
	}

	@Override
	public void prepare(ResultSet rSet)
			throws EngineExceptionI {
		super.prepare(rSet);
		// Checked only when assertions are enabled; otherwise a missing destination name reaches
		// the receiver as null.
		assert jmsDestinationName != null : Messages.getString("JMSReceiveActionCodeI.2"); //$NON-NLS-1$

		jfs = new JMSFileReceiver();
		jfs.setDestinationName(jmsDestinationName);
		jfs.setSubscriberName(this.getLocalStringBindedParameter( rSet, "JMS_SUBSCRIBER_NAME", null )); //$NON-NLS-1$
		jfs.setNoLocal( this.getLocalBooleanBindedParameter(rSet, "JMS_NO_LOCAL", false)); //$NON-NLS-1$
		jfs.setMessageSelector(this.getLocalStringBindedParameter(rSet, "JMS_MESSAGE_SELECTOR", null)); //$NON-NLS-1$
		jfs.setMessageNumber( this.getLocalIntegerBindedParameter(rSet, "JMS_MESSAGE_COUNT", -1)); //$NON-NLS-1$     
		jfs.setTimeout(this.getLocalIntegerBindedParameter(rSet, "JMS_RECEIVE_TIMEOUT", 1000)); //$NON-NLS-1$

		String outFileMask = this.getLocalStringBindedParameter( rSet, "OUT_FILE_PATTERN", null ); //$NON-NLS-1$
		String outFileDir  = (String)this.getLocalStringBindedParameter( rSet, "OUT_FILE_DIR", null); //$NON-NLS-1$
		// Without OUT_FILE_DIR the pattern must be an absolute path, which is split into directory
		// and file name; e.g. /data/in/msg.txt gives directory /data/in and mask msg.txt. With a
		// directory, the pattern is used as the mask unchanged.
		if ( outFileMask != null ) {
			if ( outFileDir == null ) {
				File file = new File ( outFileMask );
				if ( ! file.isAbsolute() ) {
					throw new EngineExceptionI(Messages.getString("JMSReceiveActionCodeI.3")+"OUT_FILE_DIR"+Messages.getString("JMSReceiveActionCodeI.4")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				jfs.setReceiveDirectory(file.getParent());
				jfs.setFileMask( file.getName() );
			}
			else {
				jfs.setFileMask( outFileMask );
				jfs.setReceiveDirectory( outFileDir );
			}
			// The receiver registers itself as a listener, which is how messages reach the files.
			jfs.addListener(jfs);
		}
		else{
			IActionBind aBind = getActionContext().getActionBind();
			// With neither an output pattern nor a bind target, messages would have nowhere to go,
			// so prepare refuses the action.
			if(aBind==null) {
				throw new EngineExceptionI(Messages.getString("JMSReceiveActionCodeI.5")+"OUT_FILE_PATTERN"+Messages.getString("JMSReceiveActionCodeI.6")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		jfs.setSessionName(jmsSessionName);
		commit = this.getLocalBooleanBindedParameter(rSet, "JMS_COMMIT", false);  //$NON-NLS-1$
		// Both XML fragments are concatenated and wrapped in one root, so getProperty and
		// getMessageContent elements may appear in either parameter; when both are empty, nothing
		// is parsed.
		String tmp="";
		tmp+= this.getLocalStringBindedParameter( rSet, "JMS_USER_DEFINED_PROPERTIES", "");  //$NON-NLS-1$ //$NON-NLS-2$
		tmp+= this.getLocalStringBindedParameter( rSet, "JMS_MESSAGE_CONTENT", "");  //$NON-NLS-1$ //$NON-NLS-2$
		if ( tmp != null && ! tmp.isEmpty() ) {		

			String txt = "<root>"+tmp+"</root>";  //$NON-NLS-1$//$NON-NLS-2$

			Document doc=null;			
			try {
				doc = UtilsService.getXmlUtils().stringToDOMDocument(txt);
			}
			catch(EngineExceptionI e) {
				throw e;
			}
			catch (Exception e) {
				throw new EngineExceptionI(e);
			} 

			Node root = doc.getFirstChild();
			NodeList list = root.getChildNodes();

			for( int i = 0 ; i < list.getLength() ; i ++ ){


				Node node = list.item(i);
				String nodeName = node.getNodeName();

				// Other node names, including whitespace text between elements, are ignored.
				if( nodeName.equals("getProperty") || nodeName.equals("getMessageContent")) { //$NON-NLS-1$ //$NON-NLS-2$

					NamedNodeMap nnm = node.getAttributes();
					Node attrName = nnm.getNamedItem("name"); //$NON-NLS-1$
					assert attrName != null : Messages.getString("JMSReceiveActionCodeI.7")+ nodeName+Messages.getString("JMSReceiveActionCodeI.8") ; //$NON-NLS-1$ //$NON-NLS-2$
					String name = attrName.getNodeValue();
					assert name != null && ! name.isEmpty() : Messages.getString("JMSReceiveActionCodeI.9")+nodeName+Messages.getString("JMSReceiveActionCodeI.10");	 //$NON-NLS-1$ //$NON-NLS-2$
					// optional type, SQL type and alias attributes
					String type = null;
					Node attrType = nnm.getNamedItem("type"); //$NON-NLS-1$
					if(attrType != null ) {
						type = attrType.getNodeValue();
					}	
					String sqlType = null;
					Node attrSqlType = nnm.getNamedItem("sqlType"); //$NON-NLS-1$
					if(attrSqlType != null ) {
						sqlType = attrSqlType.getNodeValue();
					}	
					Node attrAlias = nnm.getNamedItem("sqlAlias"); //$NON-NLS-1$
					String alias=null;
					if(attrAlias != null ) {
						alias = attrAlias.getNodeValue();
					}
					if(nodeName.equals("getMessageContent")) { //$NON-NLS-1$
						contentPublication = new UserDefinedParameter();
						contentPublication.alias = alias;
						contentPublication.name = name; 
						// sqlType is matched without regard to case and is required for
						// getMessageContent; a missing or other value fails prepare.
						if("VARCHAR".equalsIgnoreCase(sqlType)) { //$NON-NLS-1$
							contentPublication.sqlType = Types.VARCHAR;
						}
						else if( "VARBINARY".equalsIgnoreCase(sqlType)) { //$NON-NLS-1$
							contentPublication.sqlType = Types.VARBINARY; 
						}
						else if( "LONGVARBINARY".equalsIgnoreCase(sqlType)) { //$NON-NLS-1$
							contentPublication.sqlType = Types.LONGVARBINARY; 
						}
						else {
							throw new EngineExceptionI(Messages.getString("JMSReceiveActionCodeI.11")+sqlType+Messages.getString("JMSReceiveActionCodeI.12")); //$NON-NLS-1$ //$NON-NLS-2$
						} 				
					}
					else {
						// Properties keep document order, which fixes their column order in
						// doExecute.
						addUserDefinedParmater(name, type, alias);	
					}
				}				
			}
		}
	}


	/**
	 * Grows with each addUserDefinedParmater call and is read both when columns are declared and
	 * when they are filled per message.
	 */
	List<UserDefinedParameter> userDefinedParameters=new ArrayList<>();
	public void addUserDefinedParmater(String name,String type,String alias  ) {
		UserDefinedParameter parameter = new UserDefinedParameter();
		parameter.name = name;    
		parameter.alias = alias;
		// A missing type means STRING. The type is upper-cased, so "long" maps to LONG, and a name
		// outside TypeParameter makes valueOf throw IllegalArgumentException.
		parameter.parameterType = TypeParameter.valueOf((type == null)? "STRING" : type.toUpperCase());
		userDefinedParameters.add(parameter);
	}

	/**
	 * Ensures the consumer is closed at most once in stopAction, even if stopping is requested
	 * repeatedly.
	 */
	boolean askToClose = false;
	@Override
	public void stopAction( Thread th ){

		// The running thread, if given, is interrupted and the consumer closed once; a
		// JMSException while closing is only logged, so stopping still completes.
		setStoppingAction(true);

		if( th != null ){
			th.interrupt();
		}

		if(! askToClose ) {
			try{
				if( jfs != null ){
					jfs.closeMessageConsumer();
				}
			}
			catch(JMSException e){
				logger.warn("unexpected while close", e); //$NON-NLS-1$
			}
			askToClose = true;
		}
	}

}
