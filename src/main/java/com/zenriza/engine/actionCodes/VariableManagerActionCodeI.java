/*
 * Reads, computes, stores and publishes one engine variable per run, and can keep the variable's
 * history in a database table. prepare loads the action parameters and the variable's current
 * value into instance fields. executeSimpleCode then opens the save connection, creating the
 * history table if it is missing, and picks the new value by VAR_OPERATION from the current value,
 * VAR_VALUE, the last saved row, a refresh query or the default. It saves that value when allowed
 * and writes it back to the engine context. Saved values are split into numbered rows that share
 * one date and session id; getLastValue reassembles these rows, and the purge methods count them
 * as one value. prepare must run before executeSimpleCode, and finalizeRun closes only the
 * connections that executeSimpleCode opened.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.common.actioncodes.connection.JdbcConnectionManager;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * <p>
 * Title: VariableTM
 * </p>
 *
 * <p>
 * Description: Variable Manager
 * </p>
 *
 */

public class VariableManagerActionCodeI extends ActionCodeTypeI {
	/***********************************************************************************
	 * - VAR_NAME : Variable Name
	 * 
	 * - VAR_DEFAULT_VALUE
	 * 
	 * - VAR_TYPE : "String"
	 * 
	 * - VAR_INCREMENT_VALUE in case of variable increment.
	 * 
	 * - VAR_VALUE only for Variable Declaration new variable value
	 * 
	 * - VAR_OPERATION Declare SetToDefaultValue Set Increment AutomaticValue o
	 * Declare a Variable or re-initialise an existing variable, on this case
	 * Class tries to find it if it already exists in the repository, if not it
	 * uses VAR_VALUE or latest value in table or default value in order
	 * 
	 * o SetToSavedValue tries to obtain latest value
	 * 
	 * o SetToDefaultValue assign directly the default value to the variable.
	 * 
	 * o Set Assign directly the value in VAR_VALUE
	 * 
	 * o Increment increment the variable with VAR_INCREMENT_VALUE
	 * 
	 * o Refresh Assign directly the value returned by VAR_REFRESH_SQL
	 * 
	 * 
	 * - VAR_SAVE_TRANSACTION_TYPE : Required for Save
	 * 
	 * - VAR_SAVE_TRANSACTION_NAME : Required for Save
	 * 
	 * 
	 * - VAR_SAVE_DATE_LIMIT : As described in global technical variables.
	 * 
	 * - VAR_SAVE_NUMBER_LIMIT : As described in global technical variables.
	 * 
	 * - VAR_SAVE_TYPE : for Save when the variable is declared. By default value
	 * "LastValue" means that only the last value of the variable is kept in
	 * the table.
	 ************************************************************************************/

	String varName = null;
	/**
	 * Type name from VAR_TYPE. It is mandatory, and its exact text chooses the increment
	 * arithmetic and the fallback in getDefaultValue.
	 */
	String varType = null;
	String varDefault = null;
	/**
	 * Text added to the current value by Increment operations. It is parsed according to varType.
	 */
	String varIncrementValue = null;
	/**
	 * Session configuration read in prepare. Saved rows are matched on it, and rows whose VAR_CONF
	 * is null match any configuration.
	 */
	String varConf = null;
	// value given in VAR_VALUE
	String varValue = null;
	/**
	 * Working value of the variable. prepare loads the engine's current value, or null if there is
	 * none. executeSimpleCode replaces it according to the operation, and it is the value that
	 * gets saved and published.
	 */
	String strVarValue = null;

	/**
	 * Operation name from VAR_OPERATION, defaulting to Declare. Names that no branch of
	 * executeSimpleCode matches, such as SaveValue, keep the current value unchanged.
	 */
	String varOperation = null;

	// For Refresh parameters
	String varRefreshSQL = null;

	// For Save parameters
	JdbcConnectionManager varSaveConnection = null;
	/**
	 * Connection that runs VAR_REFRESH_SQL. It is kept apart from the save connection so that the
	 * query can target another database.
	 */
	JdbcConnectionManager varRefreshConnection = null;

	/**
	 * These flags are set only after setConnection has been called on the matching connection, so
	 * finalizeRun closes just what was opened.
	 */
	boolean varIsRefrehSet = false; // does a real connection has to be

	// established for refresh
	boolean varIsSaveSet = false; // does a real connection has to be

	// established for save
	boolean varDontSave = false;

	/**
	 * Any value other than LastValue or AllValues inserts the new rows without purging anything.
	 */
	String varSaveType = null;// Values AllValues for all modified values and
	// LastValue for only last values

	long varSaveDateLimit = -1;

	/**
	 * A value of -1 disables the count-based purge, as it does for the date limit above. The date
	 * limit is a number of milliseconds subtracted from the current time in purgeHistory.
	 */
	int varSaveNumberLimit = -1;

	/**
	 * Constructor of Variable Manager Action
	 * 
	 */
	public VariableManagerActionCodeI() {
		super();
		this.actionCodeName = "Variable Manager Class";
		this.actionClassName = "VariableManagerActionCodeI";
		this.bNullCodeAllowed = true;
	}

	/**
	 * drop and re-create the variable table.
	 * 
	 * @exception EngineExceptionI
	 */
	void createTables() throws EngineExceptionI {
		// The statement is closed by try-with-resources. An SQLException from the create step is
		// logged, published as the return message and rethrown.
		try (Statement stmt = this.varSaveConnection.getJdbcConnection().createStatement()) {
			this.debugLog("createTables", Messages.getString("VariableManagerActionCodeI.0"), 2, "DEBUG");

			// Drop the table if exists
			String txtCode = "DROP TABLE " + this.varSaveConnection.getSqlSchemaName() + "IND_SESSION_VARIABLE_VAR";
			// The drop fails when the table does not exist yet, so its error is only logged and
			// creation goes ahead. When the table does exist, its saved history is lost.
			try {
				stmt.execute(txtCode);
			} catch (Exception e) {
				logger.warn("unexpected", e);
			}
			this.debugLog("createTables", Messages.getString("VariableManagerActionCodeI.1"), 2, "DEBUG");

			// The driver is recognised by the connection's class name. This branch uses bare type
			// names with no sizes or DEFAULT clause, while the other branch sizes the text columns
			// from varcharSize and gives VAR_NO_LINE a default of 1.
			if ("com.stambia.jdbc.bigquery.BigQueryConnection"
					.equals(this.varSaveConnection.getJdbcConnection().getClass().getName())) {

				String stringType = "String";
				txtCode = "CREATE TABLE "
						+ this.varSaveConnection.getSqlSchemaName()
						+ "IND_SESSION_VARIABLE_VAR "
						+ "(\tVAR_NAME          \t\t"
						+ stringType
						+ ", VAR_TYPE          \t\t"
						+ stringType
						+ ", VAR_NO_LINE  \t\t\t"
						+ numericType
						+ ", VAR_VALUE    \t\t\t"
						+ stringType
						+ ", VAR_CONF    \t\t\t"
						+ stringType
						+ ", VAR_DATE  \t\t\t\t"
						+ stringType 
						+ ", VAR_SESS_ID  \t\t" 
						+ stringType 
						+ " )";
			} else {
				// The schema name is joined directly to the table name, with no separator added
				// here; every statement in this class builds the table name the same way.
				txtCode = "CREATE TABLE "
						+ this.varSaveConnection.getSqlSchemaName()
						+ "IND_SESSION_VARIABLE_VAR "
						+ "(\tVAR_NAME          \t\t"
						+ varcharType
						+ "("
						+ String.valueOf(varcharSize)
						+ ")"
						+ ", VAR_TYPE          \t\t"
						+ varcharType
						+ "(10)"
						+ ", VAR_NO_LINE  \t\t\t"
						+ numericType
						+ "(3) DEFAULT 1"
						+ ", VAR_VALUE    \t\t\t"
						+ varcharType
						+ "("
						+ String.valueOf(varcharSize)
						+ ")"
						+ ", VAR_CONF    \t\t\t"
						+ varcharType
						+ "("
						+ String.valueOf(varcharSize)
						+ ")"
						+ ", VAR_DATE  \t\t\t\t"
						+ varcharType
						+ "(25)"
						+ ", VAR_SESS_ID  \t\t" 
						+ varcharType 
						+ "(50)"
						+ " )";
			}

			stmt.execute(txtCode);
		} catch (SQLException e) {
			// Every caller gets an EngineExceptionI, and the cause is also published in the
			// CORE_RET_MESS variable for the session.
			this.debugLog("createTables", Messages.getString("VariableManagerActionCodeI.2") + e.getMessage(), 0, "ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + "=>createTables : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		this.debugLog("createTables", Messages.getString("VariableManagerActionCodeI.3"), 2, "DEBUG");
	}

	/**
	 * Does the all the database structure are in place
	 * 
	 * @return true if they are present.
	 * @exception EngineExceptionI
	 */
	boolean existsAllTables() throws EngineExceptionI {
		boolean bret = true;

		// Only the history table is checked, so the result is simply existsTable for that one
		// table.
		bret = this.existsTable(this.varSaveConnection.getJdbcConnection(),
				this.varSaveConnection.getSqlSchemaName(), "IND_SESSION_VARIABLE_VAR");

		return bret;
	}

	/**
	 * purge all the values of this variable recorded in database whose date is
	 * lower than the given date
	 * 
	 * @param untilDate
	 *            the date up to which values are purged
	 * 
	 * @exception EngineExceptionI
	 */
	void purgeUntilDate(String untilDate) throws EngineExceptionI {

		// The statement's leading text comes from the message bundle. The conditions limit it to
		// this variable's rows dated before untilDate whose configuration matches or is null.
		// VAR_DATE is stored as text, so the comparison is done on strings.
		String txtCode = Messages.getString("VariableManagerActionCodeI.5")+ this.varSaveConnection.getSqlSchemaName() + "IND_SESSION_VARIABLE_VAR"
				+ " where VAR_DATE < ?" + " And VAR_NAME = ?"
				+ " And (VAR_CONF= ? OR VAR_CONF IS NULL) ";

		try (PreparedStatement stmt = this.varSaveConnection.getJdbcConnection().prepareStatement(txtCode)) {
			this.debugLog("purgeUntilDate", Messages.getString("VariableManagerActionCodeI.4"), 3, "DEBUG");

			stmt.setString(1, untilDate);
			stmt.setString(2, this.varName);
			// When varConf is null, VAR_CONF = ? matches nothing under SQL null rules, so only
			// rows with a null VAR_CONF qualify.
			stmt.setString(3, this.varConf);
			stmt.executeUpdate();
		} catch (Exception e) {
			// Any failure, whether from SQL or binding, is logged with the variable name and then
			// rethrown wrapped in EngineExceptionI.
			this.debugLog("purgeUntilDate", Messages.getString("VariableManagerActionCodeI.6") + this.varName + ", " + e.getMessage(), 0,
					"ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + Messages.getString("VariableManagerActionCodeI.7") + this.varName + ", "
							+ e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}

	}

	/**
	 * Obtain last date until lastest N values
	 * 
	 * @return The latest date.
	 * @exception EngineExceptionI
	 */
	String getPurgeDateWithNumber() throws EngineExceptionI {

		String ret = null;

		// Rows come back newest first, so the loop can stop as soon as it reaches the N-th
		// distinct saved value.
		String txtCode = "Select VAR_DATE, VAR_SESS_ID " + "from "
				+ this.varSaveConnection.getSqlSchemaName()
				+ "IND_SESSION_VARIABLE_VAR " + "Where VAR_NAME = ?"
				+ " And (VAR_CONF= ? OR VAR_CONF IS NULL) " + "Order by VAR_DATE Desc";

		try (PreparedStatement stmt = this.varSaveConnection.getJdbcConnection().prepareStatement(txtCode)) {

			this.debugLog("getPurgeDateWithNumber", "Statement Created", 2, "DEBUG");
			stmt.setString(1, this.varName);
			stmt.setString(2, this.varConf);

			try (ResultSet sourceRSet = stmt.executeQuery()) {
				
				String prevSessId = "";
				String prevDate = "";
				String curSessId = null;
				String curDate = null;
				int nbValues = 0;

				// next() is called before the limit test, so the loop ends once the N-th value has
				// been counted. With a limit of 0 the test fails at once and null is returned.
				while (sourceRSet.next() && nbValues != this.varSaveNumberLimit) {
					if (Thread.interrupted()) {
						this.debugLog("getPurgeDateWithNumber", Messages.getString("VariableManagerActionCodeI.8"), 3, "DEBUG");
						// InterruptedException is thrown so that the catch below restores the
						// interrupt flag that Thread.interrupted() cleared.
						throw new InterruptedException(Messages.getString("VariableManagerActionCodeI.9"));
					}
			
					curSessId = sourceRSet.getString("VAR_SESS_ID");
					curDate = sourceRSet.getString("VAR_DATE");
					
					// A long value is stored on several lines sharing the same session id and date:
					// count it only once
					if (!Objects.equals(prevSessId, curSessId) || !Objects.equals(prevDate, curDate)) {
						nbValues++;
					}
					prevSessId = curSessId;
					prevDate = curDate;

					// Example with a limit of 2 and rows dated D3, D3 (second chunk of the same
					// value), D2, D1. The count goes 1, 1, 2, so D2 is returned, and
					// purgeUntilDate then removes only the D1 value. With fewer distinct values
					// than the limit, ret stays null and nothing is purged.
					if (nbValues == this.varSaveNumberLimit) {
						ret = curDate;
					}
				}
			} 
			
		} catch (Exception e) {
			
			if (e instanceof InterruptedException) {
				// The issue was done during an interruption. Reset the Flag.
				Thread.currentThread().interrupt();
			}

			this.debugLog("getPurgeDateWithNumber", Messages.getString("VariableManagerActionCodeI.10") + this.varName + ", "
					+ e.getMessage(), 0, "ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName
					+ Messages.getString("VariableManagerActionCodeI.11")
					+ this.varName + ", " + e.getMessage(), "String", false);

			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * Purge the history by number or by date when greater of these parameters are
	 * specified.
	 * 
	 * @exception EngineExceptionI
	 */
	void purgeHistory() throws EngineExceptionI {
		String purgeDate = null;
		DateFormat dateFormat = null;

		// This uses the same pattern that insertVariableInTable uses for VAR_DATE, so the cut-off
		// text is comparable with the stored dates.
		dateFormat = new SimpleDateFormat(this.runtimeContext.GLOBAL_DATE_FORMAT);

		// The two limits work independently. When both are set, the count purge runs first, and
		// the date purge then removes whatever older rows remain.
		if (this.varSaveNumberLimit != -1) {
			purgeDate = this.getPurgeDateWithNumber();
			if (purgeDate != null) {
				this.purgeUntilDate(purgeDate);
			}
		}

		if (this.varSaveDateLimit != -1) {
			Date dt = new Date();
			try {
				long newdate = dt.getTime();
				// Example: a limit of 86400000 moves the cut-off back one day, because Date times
				// are in milliseconds.
				newdate -= this.varSaveDateLimit;
				dt.setTime(newdate);
			} catch (Exception e) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName
						+ Messages.getString("VariableManagerActionCodeI.12")
						+ this.varName + ", " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			}

			this.purgeUntilDate(dateFormat.format(dt));
		}
	}

	/**
	 * Save the current variable value in the table, split in lines of at most
	 * varcharSize characters.
	 * 
	 * @exception EngineExceptionI
	 */
	void insertVariableInTable() throws EngineExceptionI {

		// One formatter is enough here, because every chunk of this value carries the same insert
		// date.
		DateFormat dateFormat = new SimpleDateFormat(this.runtimeContext.GLOBAL_DATE_FORMAT);
		this.debugLog("insertVariableInTable", Messages.getString("VariableManagerActionCodeI.13"), 3,
				"DEBUG");

		// With LastValue, this variable's rows are purged with GLOBAL_MAX_DATE as the cut-off
		// before the new rows are inserted.
		if (this.varSaveType.equals("LastValue")) {
			this.purgeUntilDate(this.runtimeContext.GLOBAL_MAX_DATE);
			this.debugLog("insertVariableInTable", Messages.getString("VariableManagerActionCodeI.14"), 4, "DEBUG");
		}

		String txtCode = "INSERT into " + this.varSaveConnection.getSqlSchemaName() + "IND_SESSION_VARIABLE_VAR " + "(VAR_NAME, VAR_TYPE, VAR_NO_LINE, VAR_VALUE, VAR_CONF, VAR_DATE, VAR_SESS_ID) " + " values (?,?,?,?,?,?,?) ";

		// All chunk inserts reuse this one prepared statement, rebinding all seven parameters on
		// each pass.
		try (PreparedStatement sqlStatement = this.varSaveConnection.getJdbcConnection().prepareStatement(txtCode)){

			this.debugLog("insertVariableInTable", Messages.getString("VariableManagerActionCodeI.15"), 3, "DEBUG");
			int endLig = 0, posLig = 0, noLig = 1;

			// Every chunk of this value shares one timestamp and the session id. getLastValue and
			// getPurgeDateWithNumber rely on this to treat the rows as a single value.
			Date dtInsert = new Date();
			// strVarValue is not null here, because executeSimpleCode rejects a null value before
			// saving. An empty value would never enter the loop, so this flag forces one row that
			// holds the empty string.
			boolean justOneTime = this.strVarValue != null && this.strVarValue.isEmpty();
			while (posLig < this.strVarValue.length() || justOneTime) {
				justOneTime = false;
				if (Thread.interrupted()) {
					this.debugLog("existsTable", Messages.getString("VariableManagerActionCodeI.16"), 3, "DEBUG");
					throw new EngineExceptionI(Messages.getString("VariableManagerActionCodeI.17"));
				}
				// Chunking example with a varcharSize of 4 and the value "abcdefghij": rows 1, 2
				// and 3 hold "abcd", "efgh" and "ij", and the last chunk is cut at the string's
				// length.
				endLig = posLig + ((posLig + varcharSize) > this.strVarValue.length() ? (this.strVarValue.length() - posLig) : varcharSize);
				sqlStatement.setString(1, this.varName);
				sqlStatement.setString(2, this.varType);
				sqlStatement.setInt(3, noLig);
				sqlStatement.setString(4, this.strVarValue.substring(posLig, endLig));
				sqlStatement.setString(5, this.varConf);
				sqlStatement.setString(6, dateFormat.format(dtInsert));
				
				// The session id, together with the date, tells apart two values saved by
				// different sessions.
				sqlStatement.setString(7, this.actionContext.getSessionId());
				sqlStatement.executeUpdate();
				posLig = endLig;
				noLig++;
			}

			this.debugLog("insertVariableInTable", "Insert OK", 3, "DEBUG");
			// With AllValues, older history is trimmed by the configured limits after the insert
			// and before the single commit that follows.
			if (this.varSaveType.equals("AllValues")) {
				this.purgeHistory();
				this.debugLog("insertVariableInTable", "Purge OK ", 4, "DEBUG");
			}
			
			commit();
			
		} catch (Exception e) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName
					+ "->insertVariableInTable, error for " + this.varName + ", "
					+ e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
	}

	/**
	 * commit operation for the save connection, by overriding this method you will
	 * be able to disable commit. By default commit is done
	 * 
	 * @exception SQLException
	 */
	protected void commit() throws SQLException {

		this.varSaveConnection.commit();

	}

	/**
	 * Obtain last value saved in table
	 * 
	 * @return last variable saved value
	 * @exception EngineExceptionI
	 */
	String getLastValue() throws EngineExceptionI {

		String ret = null;

		// The subquery finds the newest VAR_DATE for this name and configuration, so every chunk
		// row of the latest saved value is selected.
		String txtCode = "Select VAR_VALUE, VAR_NO_LINE " + "from " + this.varSaveConnection.getSqlSchemaName()
				+ "IND_SESSION_VARIABLE_VAR V1" + "\nWhere VAR_NAME = ?"
				+ "\nAnd (VAR_CONF= ? OR VAR_CONF IS NULL)" 
				+"\nAnd V1.VAR_DATE in (Select MAX(V2.VAR_DATE) " + " from " + this.varSaveConnection.getSqlSchemaName()
				+ "IND_SESSION_VARIABLE_VAR V2" + "\nwhere V1.VAR_NAME=V2.VAR_NAME"
				+ "\nAnd (V2.VAR_CONF= ? OR V2.VAR_CONF IS NULL)" + "\n)";

		try (PreparedStatement stmt = this.varSaveConnection.getJdbcConnection().prepareStatement(txtCode)) {
			this.debugLog("getLastValue", "Statement Created", 2, "DEBUG");
			stmt.setString(1, this.varName);
			stmt.setString(2, this.varConf);
			stmt.setString(3, this.varConf);

			try (ResultSet sourceRSet = stmt.executeQuery()) {
				// Chunks may arrive in any order. Each one is placed at VAR_NO_LINE - 1, and the
				// array grows to the highest line number seen. Example: rows (2, "efgh") then (1,
				// "abcd") give {"abcd", "efgh"} and the result "abcdefgh".
				String[] list =  new String[0];
					
				while (sourceRSet.next()) {
					// The verification of knowing if there is something to do is in the upper
					// level.
					if (Thread.interrupted()) {
						this.debugLog("existsTable", Messages.getString("VariableManagerActionCodeI.18"), 3, "DEBUG");
						throw new EngineExceptionI(Messages.getString("VariableManagerActionCodeI.19"));
					}
					
					int index = sourceRSet.getInt("VAR_NO_LINE");
					
					if (index > list.length) {
						list = Arrays.copyOf(list, index);
					}
					
					String value = sourceRSet.getString("VAR_VALUE");			
					list[index-1] = value;
					
				}
			
				// attention a bien remettre les morceaux dans le bon ordre
				for(int i= 0;i < list.length; i++ ) {	
					// With no matching rows the array stays empty and null is returned. Callers
					// read this as having no saved value.
					if (i == 0) {
						ret = list[i];
					} else {
						ret += list[i];
					}
				}
			}
			
		} catch (Exception e) {
			this.debugLog("getLastValue", Messages.getString("VariableManagerActionCodeI.20") + this.varName + ", " + e.getMessage(), 0,
					"ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + Messages.getString("VariableManagerActionCodeI.21")
							+ this.varName + ", " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * increment a variable
	 * 
	 * @return the value of the incremented variable
	 * @exception EngineExceptionI
	 */
	String incrementVariable() throws EngineExceptionI {

		String ret = null;
		try {
			// A missing VAR_INCREMENT_VALUE is an error whatever the type.
			if (this.varIncrementValue == null) {
				throw new EngineExceptionI(
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.34") + this.varName + "'");
			}

			// Integer example: a current value of "5" with an increment of "3" gives "8". If
			// either value fails to parse as a long, the error names the type and the variable.
			if (this.varType.equals("Integer")) {
				long intTempValue = 0;
				try {
					intTempValue = Long.valueOf(this.strVarValue).longValue();

					try {
						long intIncrValue = 0;
						intIncrValue = Long.valueOf(this.varIncrementValue).longValue();
						intTempValue += intIncrValue;
						ret = String.valueOf(intTempValue);

					} catch (Exception ex) {
						throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.22")
								+ this.varType + Messages.getString("VariableManagerActionCodeI.24") + this.varName
								+ "'", ex);
					}
				} catch (Exception ex) {
					throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.23")
							+ this.varType + Messages.getString("VariableManagerActionCodeI.25") + this.varName
							+ "'", ex);
				}
			} else if (this.varType.equals("Float")) {
				// Float example: "1.5" plus "2" gives "3.5". Sums go through Double.toString, so
				// "1" plus "1" gives "2.0".
				double floatTempValue = 0;
				try {
					floatTempValue = Double.parseDouble(this.strVarValue);
					try {
						double floatIncrValue = 0;
						floatIncrValue = Double.parseDouble(this.varIncrementValue);
						floatTempValue += floatIncrValue;
						ret = String.valueOf(floatTempValue);
					} catch (Exception ex) {
						throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.26")
								+ this.varType + Messages.getString("VariableManagerActionCodeI.27") + this.varName
								+ "'", ex);
					}

				} catch (Exception ex) {
					throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.28")
							+ this.varType + Messages.getString("VariableManagerActionCodeI.29") + this.varName
							+ "'", ex);
				}
			} else if (this.varType.equals("Boolean")) {
				// Boolean values are combined with a logical AND, so "true" with "false" gives
				// "false". Boolean.valueOf reads any text other than "true", in any case, as
				// false, so parsing never fails in this branch.
				boolean boolTempValue = false;
				try {
					boolTempValue = Boolean.valueOf(this.strVarValue).booleanValue();
					try {
						boolean boolIncrValue = false;
						boolIncrValue = Boolean.valueOf(this.varIncrementValue).booleanValue();
						boolTempValue &= boolIncrValue;
						ret = String.valueOf(boolTempValue);
					} catch (Exception ex) {
						throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.30")
								+ this.varType + Messages.getString("VariableManagerActionCodeI.31") + this.varName
								+ "'", ex);
					}
				} catch (Exception ex) {
					throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.32")
							+ this.varType + Messages.getString("VariableManagerActionCodeI.33") + this.varName
							+ "'", ex);
				}
			} else if (this.varType.equals("String")) {

				// String values are joined, so "ab" with "c" gives "abc". Any other type leaves
				// ret null, and executeSimpleCode then rejects that as a null value.
				ret = this.strVarValue + this.varIncrementValue;

			}
		} catch (Exception e) {
			// Every failure above, including the errors built in the inner blocks, is wrapped once
			// more in a message that names the variable.
			throw new EngineExceptionI(
					this.actionClassName + Messages.getString("VariableManagerActionCodeI.35") + this.varName + "'", e);
		}
		return ret;
	}

	/**
	 * Obtain the string representation of a column value returned by the
	 * refresh query
	 * 
	 * @param rSet
	 *            Result set where extracting the values
	 * @param rSetCol
	 *            the number of result set column
	 * @param colType
	 *            the JDBC type of the column
	 * @return The string representation of obtained value, null when the value
	 *         is null
	 * @exception EngineExceptionI
	 */
	String getRefreshValue(ResultSet rSet, int rSetCol, int colType) throws EngineExceptionI {
		String ret = null;
		DateFormat dateFormat = new SimpleDateFormat(this.runtimeContext.GLOBAL_DATE_FORMAT);
		try {

			// The case labels are java.sql.Types codes as reported by getColumnType. Any code not
			// listed here is published as the return message and then raised as an error.
			switch (colType) {
			case -16:
			case -9:
				// national strings
			   ret= rSet.getNString(rSetCol);
				break;
			case -15:
				ret = rSet.getString(rSetCol);

				break;
			// The boolean, byte and long getters return false or 0 for SQL NULL, so these columns
			// never produce a null string.
			case -7: {
				Boolean bool = rSet.getBoolean(rSetCol);
				ret = bool.toString();
			}
			break;
			case -6: {
				ret = Byte.toString(rSet.getByte(rSetCol));
			}
			break;
			case -5: {
				Long bint = rSet.getLong(rSetCol);
				ret = bint.toString();
			}
			break;
			case 1:
			case -1:
			case 12:
				ret = rSet.getString(rSetCol);
				break;
			case 2:
			case 3:

				// For the getters that return objects, here and in the date and time cases, SQL
				// NULL gives a null reference. The NullPointerException that follows is turned
				// into a null result below.
				ret = rSet.getBigDecimal(rSetCol).toString();
				break;
			case 4:
				ret = Integer.toString(rSet.getInt(rSetCol));
				break;
			case 5:
				ret = Short.toString(rSet.getShort(rSetCol));
				break;
			case 6:
					ret = Double.toString(rSet.getDouble(rSetCol));
				break;
			case 7:
				ret = Float.toString(rSet.getFloat(rSetCol));
				break;
			case 8:
				ret = Double.toString(rSet.getDouble(rSetCol));
				break;
			case 91:
				// Dates are formatted with GLOBAL_DATE_FORMAT, while times and timestamps use
				// their toString forms.
				ret = dateFormat.format(rSet.getDate(rSetCol));

				break;
			case 92:
				ret = rSet.getTime(rSetCol).toString();

				break;
			case 93:
				ret = rSet.getTimestamp(rSetCol).toString();

				break;
			default:
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.37") + colType
								+ Messages.getString("VariableManagerActionCodeI.36"),
						"String", false);
				throw new EngineExceptionI(
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.38") + colType
								+ Messages.getString("VariableManagerActionCodeI.39"));
			}
		} catch (SQLException e) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + "=>getRefreshValue, SQLException : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(
					this.actionClassName + "=>getRefreshValue, SQLException : " + e.getMessage(), e);
		} catch (NullPointerException npe) {
			ret = null; // case when the column value is null, the
			// returned value is supposed to be
			// null.
		} catch (Exception e) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + "=>getRefreshValue, Exception : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(
					this.actionClassName + "=>getRefreshValue, Exception : " + e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Obtain the refreshed value for a variable by running the refresh query
	 * 
	 * @return the value after refresh.
	 * @exception EngineExceptionI
	 */
	String refreshVariable() throws EngineExceptionI {
		String ret = null;

		this.debugLog("refreshVariable", Messages.getString("VariableManagerActionCodeI.40"), 4, "DEBUG");

		// The statement comes from createResultSetStatement on the refresh connection. It runs
		// VAR_REFRESH_SQL exactly as given, with no bound parameters.
		try (Statement stmt1 = this.createResultSetStatement(this.varRefreshConnection.getJdbcConnection())) {
			String txtCode = this.varRefreshSQL;

			try (ResultSet sourceRSet = stmt1.executeQuery(txtCode)) {
				boolean hasResult = false;

				if (sourceRSet.next()) {
					// Metadata is read only when a row exists. The column type is what
					// getRefreshValue uses to pick the right getter.
					ResultSetMetaData rsmd = sourceRSet.getMetaData();

					ret = this.getRefreshValue(sourceRSet, 1, rsmd.getColumnType(1));

					// only the first column of the first row is used
					if (ret != null) {
						hasResult = true;
					}
				}

				// if there was no result we switch to default value
				if (!hasResult) {
					this.debugLog("refreshVariable", Messages.getString("VariableManagerActionCodeI.41"), 4,
							"DEBUG");
					// The fallback is the type default from getDefaultValue, not
					// VAR_DEFAULT_VALUE. Example: an Integer query that returns no row, or a null,
					// yields "0".
					ret = this.getDefaultValue(this.varType);
				}
			}
		} catch (SQLException e) {
			this.debugLog("refreshVariable", Messages.getString("VariableManagerActionCodeI.42")
					+ this.varName + ", SQLException : "
					+ e.getMessage(), 0, "ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName
					+ Messages.getString("VariableManagerActionCodeI.43")
					+ this.varName + ", SQLException : "
					+ e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		} catch (Exception e) {
			this.debugLog("refreshVariable", Messages.getString("VariableManagerActionCodeI.44")
					+ this.varName + ", Exception : "
					+ e.getMessage(), 0, "ERROR");
			this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName
					+ Messages.getString("VariableManagerActionCodeI.45") + this.varName + ", Exception : "
					+ e.getMessage(), "String", false);

			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * get the default value for a variable, depending on the variable type.
	 * 
	 * @param type
	 *            the variable type
	 * @return The default value for this type.
	 */

	String getDefaultValue(String type) {
		String def = null;
		// Type names are matched case-sensitively, and any other type gives null. A null type
		// would throw here, which prepare prevents by requiring VAR_TYPE.
		if (type.equals("Integer")) {
			def = "0";
		} else if (type.equals("Boolean")) {
			def = "false";
		} else if (type.equals("Float")) {
			def = "0";
		} else if (type.equals("String")) {
			def = "";
		} else {
			def = null;
		}

		return def;
	}

	/**
	 * read the action parameters and the current value of the variable
	 * 
	 * @param sourceRSet
	 *            the bound result set, may be null
	 * @return 0
	 * @exception EngineExceptionI
	 */
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		int ret = 0;
		this.debugLog("prepare", Messages.getString("VariableManagerActionCodeI.46"), 3, "DEBUG");
		String tmp;
	tmp =  	getLocalStringBindedParameter(sourceRSet, "VAR_NAME", "");
		// A leading slash is dropped, so "/COUNTER" and "COUNTER" name the same variable.
		if (tmp.startsWith("/")) {
			this.varName = tmp.substring(1);
		} else {
			this.varName = tmp;
		}
    this.varType=
			getLocalStringBindedParameter(sourceRSet, "VAR_TYPE", null);

		// name and type are mandatory
		if (this.varName.equals("") || this.varType == null) {
			this.publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + Messages.getString("VariableManagerActionCodeI.47"), "String", true);
			throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.48"));
		}

		// get connection parameters

		
		this.varSaveConnection = new JdbcConnectionManager("SAVE", "VAR_SAVE_", getActionContext(), getActionCodeLogger(), false);
	
		// The save connection reads its settings from parameters prefixed VAR_SAVE_, with its own
		// transaction parameter names. executeSimpleCode calls setConnection on it when exists()
		// is true.
		this.varSaveConnection.setTransactionNameParamName("VAR_SAVE_TRANSACTION_NAME");
		this.varSaveConnection.setTransactionTypeParamName("VAR_SAVE_TRANSACTION_TYPE");
		this.varSaveConnection.prepareConnection(sourceRSet, this);

		// LastValue is the default, so a plain save keeps just the newest value unless
		// VAR_SAVE_TYPE asks for the full history.
		this.varSaveType = getLocalStringBindedParameter(sourceRSet, "VAR_SAVE_TYPE", "LastValue");
		
		this.varDontSave = getLocalBooleanBindedParameter(sourceRSet, "VAR_DONT_SAVE", Boolean.valueOf(false));
		

		// The default value falls back to an empty string, while VAR_VALUE stays null when absent.
		// Set relies on that null to detect a missing value.
		this.varDefault = getLocalStringBindedParameter(sourceRSet, "VAR_DEFAULT_VALUE", "");
		this.varValue = getLocalStringBindedParameter(sourceRSet, "VAR_VALUE", null);

		
		this.varIncrementValue = getLocalStringBindedParameter(sourceRSet,"VAR_INCREMENT_VALUE",null);
		this.varOperation =  getLocalStringBindedParameter(sourceRSet,"VAR_OPERATION","Declare");
		 
		// AutomaticValue is treated exactly like Declare.
		if( this.varOperation != null && this.varOperation.equals("AutomaticValue")){
			this.varOperation="Declare";
		 }
		// The configuration comes from the session and not from a parameter, so runs under
		// different configurations keep separate saved histories.
		this.varConf = this.actionContext.getSessionConfiguration();

		this.varRefreshConnection = new JdbcConnectionManager("REFRESH", "VAR_REFRESH_", getActionContext(), getActionCodeLogger(), true);
	
		
		// The refresh connection's transaction name parameter is VAR_REFRESH_TRANSACTION, not a
		// _NAME variant as used for saving.
		this.varRefreshConnection.setTransactionNameParamName("VAR_REFRESH_TRANSACTION");
		this.varRefreshConnection.setTransactionTypeParamName("VAR_REFRESH_TRANSACTION_TYPE");
		this.varRefreshConnection.prepareConnection(sourceRSet, this);

		 // An empty query text is what the Declare branch checks before it tries a refresh.
		 this.varRefreshSQL =  getLocalStringBindedParameter(sourceRSet,"VAR_REFRESH_SQL","");
		 this.varSaveDateLimit = getLocalLongBindedParameter(sourceRSet,"VAR_SAVE_DATE_LIMIT",-1L);

		 this.varSaveNumberLimit = getLocalIntegerBindedParameter(sourceRSet,"VAR_SAVE_NUMBER_LIMIT",Integer.valueOf(-1));

		// This is reset on every call. executeDirectBindedFetch runs prepare once per row, so a
		// value from the previous row must not carry over.
		this.strVarValue = null;
		try {
			IVariable var = null;
			
			// The current value goes through variable expression transformation and then the
			// substitution script before it is used.
			var = this.engineContext.getVariable(this.varName);

			
            // Reaffect strVarValue with a substition script expression for
            // variables
            this.strVarValue = this.actionContext.executeSubstitutionScript(
                    this.engineContext.transformVariableExpression(this.actionName, var.getValue()),"e");
	

		} catch (EngineExceptionI e) {
			// Engine errors are rethrown, except those whose exceptionType is 7 when the session
			// allows scripting errors. In that case strVarValue stays null.
			if (!(e.exceptionType == 7
					&& this.actionContext.getAllowsScriptingErrors())) {
				throw e;
			}
		} catch (Exception ex) {
			// Any other failure, including a lookup that yields no variable, is only logged.
			// strVarValue then stays null, and the operations read null as having no current
			// value.
			logger.warn("unexpected", ex);
		}

		this.debugLog("prepare", Messages.getString("VariableManagerActionCodeI.49"), 3, "DEBUG");

		return ret;

	}

	/**
	 * simple code execution
	 * 
	 * @return 0
	 * @exception EngineExceptionI
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Simple execution passes no bound result set, so prepare reads every parameter without
		// row binding.
		return this.prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {

		int ret = 0;

		// disableSave marks values that came from the engine or from the history table, which do
		// not need to be inserted again.
		boolean disableSave = false;

		// The save connection is used only when exists() reports it as configured. varIsSaveSet
		// then enables loading and saving history.
		if (this.varSaveConnection.exists()) {

			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.50") + this.varSaveConnection.getConnectionName(), 3,
					"DEBUG");
			this.varSaveConnection.setConnection();
			this.varIsSaveSet = true;

			// we check if database structure is in place if not we create them
			if (!this.existsAllTables()) {
				this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.51"), 3, "DEBUG");
				// createTables drops the table before creating it; here the drop finds no table,
				// because existsAllTables returned false.
				this.createTables();
			}

			this.varIsSaveSet = true;
			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.52") + this.varSaveConnection.getConnectionName(), 3,
					"DEBUG");

		}
		// Declare uses this order of precedence: the engine's current value, then VAR_VALUE, then
		// the last saved value, then the refresh query, then VAR_DEFAULT_VALUE. Example: with no
		// current value and no VAR_VALUE but a saved "42", the variable becomes "42" and is not
		// saved again.
		if (this.varOperation.equals("Declare")) {

			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.53"), 3, "DEBUG");

			if (this.strVarValue == null) {
				if (this.varValue != null) {
					this.strVarValue = this.varValue;
				}

				if (this.strVarValue == null && this.varIsSaveSet) {
					this.strVarValue = this.getLastValue();
					disableSave = true;
				}

				if (this.strVarValue == null) {

					// This is reset because getLastValue returned null. A value from VAR_VALUE,
					// the refresh query or the default is new, so it is saved.
					disableSave = false;

					// The refresh query is tried only if its connection exists and VAR_REFRESH_SQL
					// is not empty. Its errors are swallowed so that the default can still apply.
					if (this.varRefreshConnection.exists() && this.varRefreshSQL != null && !this.varRefreshSQL.isEmpty()) {
						this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.54") + this.varRefreshConnection.getConnectionName(), 3, "DEBUG");
						this.varRefreshConnection.setConnection();

						this.varIsRefrehSet = true;

						try {
							this.strVarValue = this.refreshVariable();
						} catch (Exception ex) {
							this.strVarValue = null;
						}
					}

					if (this.strVarValue == null) {
						if (this.varDefault == null) {
							this.publishVariable(VariableType.CORE_RET_MESS.getName(),
									this.actionClassName + Messages.getString("VariableManagerActionCodeI.55") + this.varName, "String",
									false);
							throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.56")
									+ this.varName);
						}
						this.strVarValue = this.varDefault;
					}

				}
			} else {
				// The variable already holds a value, so Declare keeps it and does not save it.
				disableSave = true;
			}

		} else if (this.varOperation.equals("SetToSavedValue")) {

			// A value read from history is not written back. A null result is rejected further
			// down, as for every operation.
			disableSave = true;
			if (!this.varIsSaveSet) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.57") + this.varName + "'", "String",
						false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.58") + this.varName
						+ "'");
			}

			this.strVarValue = this.getLastValue();
		} else if (this.varOperation.equals("SetDefault") || this.varOperation.equals("SetToDefaultValue")) {

			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.59"), 3, "DEBUG");
			if (this.varDefault == null) {

				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.60") + this.varName, "String",
						false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.61") + this.varName);

			}

			// The default replaces any current value, whatever it was.
			this.strVarValue = this.varDefault;

		} else if (this.varOperation.equals("Set")|| this.varOperation.equals("SetValue")) {

			this.debugLog("executeSimpleCode", "Action is Set", 3, "DEBUG");

			if (this.varValue == null) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.62"), "String", false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.63"));
			}

			// VAR_VALUE replaces the current value as given, and it is saved afterwards when
			// saving is enabled.
			this.strVarValue = this.varValue;

		} else if ((this.varOperation.equals("Increment") || this.varOperation.equals("IncrementValue"))) {

			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.64"), 3, "DEBUG");

			// The base value falls back from the current value, to the last saved value, then to
			// VAR_DEFAULT_VALUE. Example: with no current value, nothing saved, a default of "0"
			// and an increment of "1", the result is "1", which is then saved unless VAR_DONT_SAVE
			// is set.
			if (this.strVarValue == null) {
				if (this.varIsSaveSet) {
					this.strVarValue = this.getLastValue();
				}

				if (this.strVarValue == null) {
					if (this.varDefault == null) {
						
						this.publishVariable(VariableType.CORE_RET_MESS.getName(),
								this.actionClassName + Messages.getString("VariableManagerActionCodeI.65") + this.varName, "String",
								false);
						throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.66")
								+ this.varName);
					}
					this.strVarValue = this.varDefault;
				}
			}

			if (this.strVarValue == null) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.67") + this.varName + "'", "String",
						false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.68") + this.varName
						+ "'");
			}

			// The incremented result replaces the base value, and it is the value that gets saved
			// and published below.
			this.strVarValue = this.incrementVariable();

		} else if (this.varOperation.equals("Refresh")  || this.varOperation.equals("RefreshValue") ) {
			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.69"), 3, "DEBUG");

			// Unlike Declare, Refresh fails when no refresh connection is configured, and errors
			// from the query are not swallowed.
			if (!this.varRefreshConnection.exists()) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.71") + this.varName + "'", "String",
						false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.72") + this.varName
						+ "'");
			}

			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.70") + this.varRefreshConnection.getConnectionName(), 3,
					"DEBUG");
			this.varRefreshConnection.setConnection();
			this.varIsRefrehSet = true;
			// A query that returns no row or a null gives the type default, so this result is null
			// only for an unrecognised type.
			this.strVarValue = this.refreshVariable();

		}

		// PurgeHistory skips the value check, saving and publishing, and only trims the history.
		if (!this.varOperation.equals("PurgeHistory")) {
			if (this.strVarValue == null) {
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						this.actionClassName + Messages.getString("VariableManagerActionCodeI.80") + this.varName + "'", "String",
						false);
				throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.81") + this.varName + "'");
			}

			// Saving needs a save connection. SaveValue and SaveCurrentValue keep the current
			// value, and they fail when VAR_DONT_SAVE is set or when there is no save connection.
			if (this.varIsSaveSet) {

				if (this.varOperation.equals("SaveValue")  || this.varOperation.equals("SaveCurrentValue")) {
					if (this.varDontSave) {
						this.publishVariable(VariableType.CORE_RET_MESS.getName(),
								this.actionClassName + Messages.getString("VariableManagerActionCodeI.73") + this.varName, "String",
								false);
						throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.74") + this.varName);
					}

					this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.75"), 3, "DEBUG");

					if (this.strVarValue == null) {
						if (this.varDefault == null) {
							this.publishVariable(VariableType.CORE_RET_MESS.getName(),
									this.actionClassName + Messages.getString("VariableManagerActionCodeI.76") + this.varName, "String",
									false);
							throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.77")
									+ this.varName);
						}
						this.strVarValue = this.varDefault;
					}
				}

				// Insert when neither VAR_DONT_SAVE nor disableSave forbids it. For every
				// operation this runs after the new value is known.
				if (!this.varDontSave && !disableSave) {
					this.insertVariableInTable();
				}
			} else {
				if (this.varOperation.equals("SaveValue")  || this.varOperation.equals("SaveCurrentValue")) {
					this.publishVariable(VariableType.CORE_RET_MESS.getName(),
							this.actionClassName + Messages.getString("VariableManagerActionCodeI.78") + this.varName + "'", "String",
							false);
					throw new EngineExceptionI(this.actionClassName + Messages.getString("VariableManagerActionCodeI.79") + this.varName
							+ "'");
				}
			}

			// An existing engine variable is updated in place. A failed or empty lookup instead
			// adds a new variable through addVariableWithULog.
			IVariable v = null;
			try {
				v = this.engineContext.getVariable(this.varName);
			} catch (Exception ex) {
				logger.warn("unexpected", ex);
			}
			if (v == null) {
                this.addVariableWithULog(this.varName, this.strVarValue, this.varType,
                        false); 
			} else {
				v.setName(this.varName);
				v.setValue(this.strVarValue);
				v.setType(this.varType);
			}
		} else {
			this.debugLog("executeSimpleCode", Messages.getString("VariableManagerActionCodeI.82"), 3, "DEBUG");
			// The history limits are applied without reading or changing the variable's value, and
			// nothing is inserted first.
			this.purgeHistory();
		}

		return ret;
	}

	public int finalizeRun() {

		int ret = 0;

		// Each connection is closed only if executeSimpleCode opened it.
		if (this.varIsSaveSet) {

			this.varSaveConnection.close();

		}

		if (this.varIsRefrehSet) {
			this.varRefreshConnection.close();
		}

		return ret;
	}

	@Override
	public int finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
		// Delegates to finalizeRun, as finalizeSimpleExecuteCode does, so both execution modes
		// release connections the same way.
		return this.finalizeRun();
	}

	public int finalizeSimpleExecuteCode() throws EngineExceptionI {
		return this.finalizeRun();
	}

	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws EngineExceptionI {

		int ret = 0;

		// Each bound row reruns prepare, so the row's parameters and the variable's current value
		// are reloaded before the operation runs. numRecord and sourceRSMD are not used.
		this.prepare(sourceRSet);

		this.executeSimpleCode();

		return ret;
	}

}
