/*
 * Creates the directory named by FILE_DIR, including missing parents. When a connection name is
 * configured, it also records the creation in the session's file-operation table over JDBC.
 * prepare reads the directory, connection settings and FILE_FAILS_ON_ERROR. executeSimpleCode then
 * connects, creates the tracking table if it is missing, sets auto-commit and calls mkdirs.
 * executeDirectBindedFetch runs prepare then executeSimpleCode for each row.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MkDirActionCodeI extends ActionCodeTypeI {
	String sDir;
	File dir;
	/**
	 * Counts the directories this instance has created; it is never reset, so it accumulates
	 * across rows.
	 */
	int num;
	/**
	 * When true, an existing path, whether a file or a directory, raises an error; when false, an
	 * existing path is accepted silently.
	 */
	Boolean failsOnError =false;

	public MkDirActionCodeI() {
		this.actionCodeName = "Make Dir Class";
		this.actionClassName = getClass().getName();
		this.bNullCodeAllowed = true;
		this.num = 0;
	}

	/**
	 * The table name is appended directly to sqlSchemaName, so the schema must include its own
	 * separator, e.g. "ETL." gives "ETL.IND_SESSION_FILE_OP_LST". The date is stored as text in
	 * GLOBAL_DATE_FORMAT, and ACT_ITER is the execution count plus one.
	 */
	void insertFileInTable(int num, String dirPath) throws EngineExceptionI {
		DateFormat dateFormat = new SimpleDateFormat(this.runtimeContext.GLOBAL_DATE_FORMAT);
		String txtCode = "INSERT into " + this.sqlSchemaName
				+ "IND_SESSION_FILE_OP_LST (SESS_ID, SESS_NAME, ACT_ID, ACT_NAME, FILE_ID, FILE_OPERATION, FILE_DIR, FILE_OPERATION_DATE, ACT_ITER)  values (?,?,?,?,?,?,?,?,?) ";
		try {
			// The statement is closed by try-with-resources after the insert and commit.
			try (PreparedStatement sqlStatement = this.jdbcConnection.prepareStatement(txtCode);) {
				debugLog("insertFileInTable", Messages.getString("MkDirActionCodeI.0"), 6, "DEBUG");
				sqlStatement.setString(1, this.actionContext.getSessionId());
				sqlStatement.setString(2, this.sessionName);
				sqlStatement.setString(3, this.actionContext.getActionId());
				sqlStatement.setString(4, this.actionContext.getActionName());
				sqlStatement.setInt(5, num);
				sqlStatement.setString(6, "Make Dir");
				sqlStatement.setString(7, dirPath);
				sqlStatement.setString(8, dateFormat.format(new Date()));
				sqlStatement.setInt(9, this.actionContext.getNbExecution() + 1);
				sqlStatement.executeUpdate();

				debugLog("insertFileInTable", Messages.getString("MkDirActionCodeI.1"), 6, "DEBUG");
				commit();
			}

		} catch (SQLException e) {
			// The SQL error text is published before it is wrapped.
			publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + "=>insertFileInTable : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
	}

	protected void commit() throws SQLException {

		// Commits only when the transaction type is "COMMIT"; with any other value the transaction
		// is left to the caller.
		if (this.sqlTransType.equals("COMMIT")) {
			this.jdbcConnection.commit();
		}
	}

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		debugLog("executeSimpleCode", "Begin mkDir", 3, "DEBUG");
		// Only a non-empty connection name triggers the connection, the table check and the
		// database record.
		if ((this.connectionName != null) && (!this.connectionName.equals(""))) {

			debugLog("executeSimpleCode", Messages.getString("MkDirActionCodeI.2") + this.connectionName, 3, "DEBUG");

			this.jdbcConnection = this.setConnection(this.connectionName, this.sqlTransName, this.sqlTransType);

			// The tracking table is created on the first run that finds it missing.
			if (!this.existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("MkDirActionCodeI.3"), 3, "DEBUG");
				this.createFileTable();
			}
			this.isRdbmsLinked = true;
		}

		try {
			if (this.jdbcConnection != null) {
				// Auto-commit is set only when a connection exists.
				ActionCodeTypeI.setAutoCommit(this.jdbcConnection, this.isTransactionAutoCommit());
			}

			if (sDir == null)
				throw new EngineExceptionI(Messages.getString("MkDirActionCodeI.4"));
			this.dir = new File(this.sDir);
			// With failsOnError, a regular file at the path is rejected explicitly. Without it,
			// exists() is true, so nothing is created and no error is raised.
			if (dir.isFile() && failsOnError)
				throw new EngineExceptionI(Messages.getString("MkDirActionCodeI.5") + Messages.getString("MkDirActionCodeI.6") + dir.getAbsolutePath());
			if (!this.dir.exists()) {
				// mkdirs also creates missing parents, and a false result becomes an engine error.
				boolean result = this.dir.mkdirs();

				if (!result) {
					String msg = Messages.getString("MkDirActionCodeI.7") + this.dir.getAbsolutePath()
							+ Messages.getString("MkDirActionCodeI.8");

					throw new EngineExceptionI(msg);
				}
				this.num += 1;
				if (this.jdbcConnection != null) {
					// The creation is recorded through the inherited insertFileInTableFile with
					// the canonical path and operation "MakeDir".
					insertFileInTableFile(1, this.dir.getCanonicalPath(), null, null, null, "MakeDir", this.dir, -1L);
				}
			}else {
				if (failsOnError) {
					String msg = Messages.getString("MkDirActionCodeI.9") + this.dir.getAbsolutePath()
					+ Messages.getString("MkDirActionCodeI.10");

					throw new EngineExceptionI(msg);				
				}
			}
		} catch (SecurityException securityException) {
			throw new EngineExceptionI(securityException);
		} catch (IOException iOException) {
			throw new EngineExceptionI(iOException);
		} catch (NullPointerException nullPoiterException) {
			throw new EngineExceptionI(nullPoiterException);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}

		return 0;
	}

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int retour = 0;
		debugLog("prepare", Messages.getString("MkDirActionCodeI.11"), 3, "DEBUG");

		// FILE_DIR is required, and a missing value publishes a message and fails.
		this.sDir = getLocalStringBindedParameter(rSet, "FILE_DIR", null);
		if (sDir == null) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("MkDirActionCodeI.12"), "String",
					false);
			throw new EngineExceptionI(Messages.getString("MkDirActionCodeI.13"));
		}
		// The connection name and transaction settings come from the same row.
		this.setStandardConnectionParameters(rSet);

		// Defaults to false, so an existing path is tolerated unless the row says otherwise.
		failsOnError = getLocalBooleanBindedParameter(rSet, "FILE_FAILS_ON_ERROR", false);
		debugLog("prepare", Messages.getString("MkDirActionCodeI.14"), 3, "DEBUG");
		return retour;
	}

	/**
	 * Each row runs prepare then executeSimpleCode, and the method always returns 0.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws InterruptedException, EngineExceptionI, SQLException {
		int retour = 0;
		this.prepare(sourceRSet);
		this.executeSimpleCode();
		return retour;
	}

}
