/*
 * Records e-mail messages in two database tables: a header table with one row per message, and an
 * info table with one row per recipient and per Sender or From header. createMailTables must run
 * first so that both tables exist. insertHeaderDataInTables then writes the header row and calls
 * insertInfoDataInTables for each address, and the shared counter num links those info rows to the
 * header's MAIL_ID. getFileTableVersion decides whether the header insert includes MAIL_ACT_TYPE,
 * and commit applies writes only when the transaction type is COMMIT. Helpers flatten address
 * arrays into ";"-joined strings and merge user-supplied properties text into mail session
 * properties.
 */
package com.zenriza.engine.actionCodes.mail;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.CommonUtils;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class MailActionCode extends ActionCodeTypeI {

	/**
	 * Cached schema version of the header table: 0 means not yet checked, and getFileTableVersion
	 * sets it to 1 or 2.
	 */
	private int mailTableVersion;
	protected String mailExtraProperties;
	protected String oauth2JsonString;
	
	// version 2 of the header table has the MAIL_ACT_TYPE column
	public int getFileTableVersion() {
		// The column lookup runs once per instance, and later calls return the cached value, so a
		// table altered after the first call is not re-detected.
		if(mailTableVersion == 0) {
			if(CommonUtils.existsField(jdbcConnection, sqlSchemaName, "IND_SESSION_MAIL_HEADER", "MAIL_ACT_TYPE")) {
				mailTableVersion = 2;
			} else {
				mailTableVersion = 1;
			}
		}
		return mailTableVersion;
	}
	
	// append the extra properties in the current mail properties
	@SneakyThrows
	protected void appendSessionExtraProperties(Properties sessionProps) throws IOException {
		//init mail extra properties
		if(mailExtraProperties != null && !mailExtraProperties.trim().isEmpty()) {
			// The text is parsed in standard properties format, one key=value per line. putAll
			// overwrites keys already in sessionProps, so an extra line such as
			// mail.smtp.timeout=5000 replaces any earlier timeout value.
			Properties p = new Properties();
            try (StringReader sr = new StringReader(mailExtraProperties)){
                p.load(sr);
            }
            sessionProps.putAll(p);
        }
	}
	
	@SneakyThrows
	protected void createMailTables() throws EngineExceptionI {		
		// If either table is missing, both are dropped and recreated, so rows in the table that
		// did exist are lost; when both exist nothing happens.
		if(!this.existsTable(null, null,"IND_SESSION_MAIL_HEADER") || !this.existsTable(null, null,"IND_SESSION_MAIL_LST_INFO")) {
			debugLog("executeSimpleCode",Messages.getString("MailActionCode.0"),3,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			String txtCode;

			try (Statement dmlStatement = jdbcConnection.createStatement()){
				debugLog("createTables",Messages.getString("MailActionCode.1"),2,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

				// Drop
				txtCode = "DROP TABLE " + sqlSchemaName + "IND_SESSION_MAIL_HEADER"; //$NON-NLS-1$ //$NON-NLS-2$
				// Drop errors, such as the table not existing, are only logged so that the CREATE
				// statements still run.
				try {dmlStatement.execute(txtCode);} catch (Exception ex) {logger.warn("unexpected", ex);}

				txtCode = "DROP TABLE " + sqlSchemaName + "IND_SESSION_MAIL_LST_INFO"; //$NON-NLS-1$ //$NON-NLS-2$
				try {dmlStatement.execute(txtCode);} catch (Exception ex) {logger.warn("unexpected", ex);}

				debugLog("createTables","Drop OK",2,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

				// Create tables
				txtCode = "CREATE TABLE " + sqlSchemaName + "IND_SESSION_MAIL_HEADER (" //$NON-NLS-1$ //$NON-NLS-2$
						+"	SESS_ID           " + varcharType + "(50), SESS_NAME         " + varcharType + "(" + varcharSize + "), " //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
						+"ACT_ID            " + varcharType + "(50), ACT_NAME          " + varcharType + "(" + varcharSize + "), " //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
						+"MAIL_ID           " + numericType + "(10), MAIL_SUBJECT      " + varcharType + "(" + varcharSize + "), " //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
						+"MAIL_FROM         " + varcharType + "(" + varcharSize + "), MAIL_FOLDER       " + varcharType + "(" + varcharSize + "), " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
						+"MAIL_ATT_PREFIX   " + varcharType + "(" + varcharSize + "), MAIL_MSG_PREFIX   " + varcharType + "(" + varcharSize + "), " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
						+"MAIL_SENT_DATE  	" + varcharType + "(25), MAIL_RECEIVED_DATE  " + varcharType + "(25), MAIL_ACT_TYPE		" + varcharType + "(25) )"; //$NON-NLS-1$ //$NON-NLS-2$
				// The header table is always created with MAIL_ACT_TYPE, so getFileTableVersion
				// reports 2 for tables built here.
				dmlStatement.execute(txtCode);

				txtCode = "CREATE TABLE " + sqlSchemaName + "IND_SESSION_MAIL_LST_INFO ( " //$NON-NLS-1$ //$NON-NLS-2$
						+"SESS_ID     " + varcharType + "(50), ACT_ID      " + varcharType + "(50), " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+"MAIL_ID     " + numericType + "(10), INFO_ID     " + numericType + "(10), " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+"INFO_TYPE   " + varcharType + "(35), INFO_VALUE  " + varcharType + "(" + varcharSize + ") ) "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				dmlStatement.execute(txtCode);

			} catch (SQLException ex) {
				// The SQL error text is published to the core return-message variable before it is
				// rethrown as an engine exception.
				publishVariable(VariableType.CORE_RET_MESS.getName(),"ReadMailActionCodeI=>createTables : " + ex.getMessage(),"String",false); 
				throw new EngineExceptionI(ex);
			}

			debugLog("createTables",Messages.getString("MailActionCode.2"),2,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// id of the current mail, shared by the header and info rows
	int num = 0;

	@SneakyThrows
	protected void insertHeaderDataInTables(Message msg, String mailFolder, String attPrefix, String msgPrefix, boolean send) throws EngineExceptionI {

		DateFormat dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);

		final int version = this.getFileTableVersion();
		// Version 1 lists 12 columns and 12 placeholders; version 2 appends MAIL_ACT_TYPE and a
		// 13th placeholder, which matches the optional setString after the dates.
		final String txtCode = "INSERT into " + sqlSchemaName + "IND_SESSION_MAIL_HEADER (SESS_ID, SESS_NAME, ACT_ID, ACT_NAME, MAIL_ID, MAIL_SUBJECT, MAIL_FROM, MAIL_FOLDER, MAIL_ATT_PREFIX, MAIL_MSG_PREFIX, MAIL_SENT_DATE, MAIL_RECEIVED_DATE" +(version == 1?"":", MAIL_ACT_TYPE")+ ") values (?,?,?,?,?,?,?,?,?,?,?,?"+ (version == 1?"":",?") +") "; //$NON-NLS-1$ //$NON-NLS-2$

		try (PreparedStatement sqlStatement = jdbcConnection.prepareStatement(txtCode)){

			debugLog("insertHeaderDataInTables","Statement prepared",3,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			int i = 1;
			// num is incremented before any row is written, so the first mail of this instance
			// gets MAIL_ID 1. Every info row inserted below for this mail reuses the same value.
			num++;
			sqlStatement.setString(i++, actionContext.getSessionId());
			sqlStatement.setString(i++, sessionName);
			sqlStatement.setString(i++, actionContext.getActionId());
			sqlStatement.setString(i++, actionContext.getActionName());
			sqlStatement.setInt(i++, num);

			sqlStatement.setString(i++, msg.getSubject());

			String sFrom = getFromString(msg);

			sqlStatement.setString(i++, sFrom);

			sqlStatement.setString(i++, mailFolder);
			sqlStatement.setString(i++, attPrefix);
			sqlStatement.setString(i++, msgPrefix);

			// For a received mail, the sent date comes from the message (null if it has none) and
			// the received date is now. For a sent mail, the sent date is now and the received
			// date stays null.
			if(send == false){
				Date sentDate = msg.getSentDate();
				sqlStatement.setString(i++, sentDate == null ? null : dateFormat.format(sentDate));
				sqlStatement.setString(i++, dateFormat.format(new Date()));
			} else {
				sqlStatement.setString(i++, dateFormat.format(new Date()));
				sqlStatement.setString(i++, null);
			}
			if(version >= 2) {
				sqlStatement.setString(i++, send ? "SEND" : "RECEIVE");
			}
			sqlStatement.execute();
			debugLog("insertHeaderDataInTables","Header OK",3,"DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			// To
			Address[] lstAddr = msg.getRecipients(Message.RecipientType.TO);
			// Recipients get INFO_ID 1..n in list order, so three To addresses become rows 1, 2
			// and 3.
			if(lstAddr != null && lstAddr.length > 0){
				for(int k=0;k < lstAddr.length ;k++){
					insertInfoDataInTables(k+1,  "To", lstAddr[k].toString());  //$NON-NLS-1$
				}
			}

			// Sender and From headers
			Enumeration<Header> en = msg.getAllHeaders();
			while(en.hasMoreElements()){
				Header head = en.nextElement();
				// Each matching header gets its own row with INFO_ID 1, so a message carrying two
				// From headers yields two rows sharing id 1.
				if(head.getName().equals("Sender")) insertInfoDataInTables(1, "Sender", head.getValue());  //$NON-NLS-1$
				if(head.getName().equals("From")) insertInfoDataInTables(1, "From", head.getValue());  //$NON-NLS-1$
			}

			// CC
			lstAddr = msg.getRecipients(Message.RecipientType.CC);
			if(lstAddr != null && lstAddr.length > 0){
				for(int k=0;k < lstAddr.length ;k++){
					insertInfoDataInTables(k+1, "CC",lstAddr[k].toString());  //$NON-NLS-1$
				}
			}

			// BCC, failures are logged and ignored
			try { 
				// Unlike To and CC, an error while reading or storing BCC is only logged, so the
				// header row and the earlier info rows remain.
				lstAddr = msg.getRecipients(Message.RecipientType.BCC);
				if(lstAddr != null){
					for(int k=0;k < lstAddr.length ;k++){
						insertInfoDataInTables(k+1, "BCC",lstAddr[k].toString());  //$NON-NLS-1$
					}
				}
			} catch (Exception ex) {
				logger.warn("unexpected", ex);
			}

			// Each insertInfoDataInTables call also commits, which already covers the header row
			// once the first info row is written; this call commits the header when no info rows
			// were added.
			commit();

		} catch(Exception ex){
			// Any failure is wrapped again in a new EngineExceptionI after its message is
			// published, including an EngineExceptionI raised by an info insert.
			publishVariable(VariableType.CORE_RET_MESS.getName(),"ReadMailActionCodeI=>insertHeaderDataInTables : " + ex.getMessage(),"String",false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(ex);
		}
	}

	@SneakyThrows
	protected void insertInfoDataInTables(int id,  String infoType,String infoValue) throws EngineExceptionI {
		String txtCode = "INSERT into " + sqlSchemaName + "IND_SESSION_MAIL_LST_INFO (SESS_ID, ACT_ID, MAIL_ID, INFO_ID, INFO_TYPE, INFO_VALUE ) " + //$NON-NLS-1$ //$NON-NLS-2$
				" values (?,?,?,?,?,?) "; //$NON-NLS-1$

		try (PreparedStatement sqlStatement = jdbcConnection.prepareStatement(txtCode)){

			sqlStatement.setString(1, actionContext.getSessionId());
			sqlStatement.setString(2, actionContext.getActionId());
			// MAIL_ID is taken from num, so this method must be called after
			// insertHeaderDataInTables has incremented num for the current mail; otherwise the row
			// is linked to the previous mail's id.
			sqlStatement.setInt(3, num);
			sqlStatement.setInt(4, id);
			sqlStatement.setString(5, infoType);
			sqlStatement.setString(6, infoValue);
			sqlStatement.executeUpdate();

			commit();
		} catch(SQLException ex){
			publishVariable(VariableType.CORE_RET_MESS.getName(),"ReadMailActionCodeI=>insertInfoDataInTables : " + ex.getMessage(),"String",false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(ex);
		}
	}

	protected void commit() throws SQLException { 
		// With any other transaction type, the statements are left for the caller to commit or
		// roll back.
		if(sqlTransType.equals("COMMIT")){
			jdbcConnection.commit();
		}
	}

	// joins the addresses with ";"
	protected String getAddressesInString(Address[] lstAddr){
		String ret;
		ret = ""; //$NON-NLS-1$
		if(lstAddr != null){ 
			for(int i=0;i<lstAddr.length;i++){
				// The first address gets no separator, so addresses A and B become "A;B"; a null
				// or empty array yields "".
				if(i == 0){
					ret += lstAddr[i].toString();
				} else {
					ret += ";" + lstAddr[i].toString();  //$NON-NLS-1$
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	protected String getCCString(Message msg) throws MessagingException{
		return getAddressesInString(msg.getRecipients(Message.RecipientType.CC)); 
	}

	protected String getToString(Message msg) throws MessagingException{
		return getAddressesInString(msg.getRecipients(Message.RecipientType.TO)); 
	}

	protected String getFromString(Message msg) throws MessagingException{
		// Uses the message's From addresses, not the Sender header, which insertHeaderDataInTables
		// stores in separate info rows.
		return getAddressesInString(msg.getFrom());
	}
}
