/*
 * Runs the JDBC side of a SQL action. It reads connection and transaction settings from action
 * variables, opens the connection, then sends bound statements through a wrapper that groups them
 * into batches and counts rows. prepareConnection and prepareBatchSize come before
 * executeStatement, which is called once per record. finalizeStatement flushes the last partial
 * batch and closes the statement, and finalizeExecuteCode releases the connection. Row counts in
 * the wrapper drive both periodic commits and the handleBatch statistics hook, while stopAction
 * interrupts the worker thread so the next executeStatement call throws InterruptedException.
 */
package com.zenriza.engine.actionCodes.jdbc;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class SimpleJdbcActionCodeTypeI extends ActionCodeTypeI {
	protected String sqlActionType; // SELECT, INSERT, ...
	public int sqlBatchSize;
	/**
	 * Rows between periodic commits, read from SQL_TRANSACTION_COMMIT_NB; it is -1 when the
	 * parameter is unset or unreadable.
	 */
	int sqlTransCommitNb;

	Statement DMLStatement = null; // to cancel from a thread

	boolean inVerifyConsommation = false;
	int nbBindExecuted = 0;
	boolean isEmptyCode = false;

	/**
	 * called by every 'statSize' batch; an Impl can handle stats here.
	 */
	abstract public void handleBatch();

	/**
	 * Fields start as empty strings so the sqlActionType.equals checks in the prepare and finalize
	 * methods never meet null before a subclass sets the type.
	 */
	public SimpleJdbcActionCodeTypeI(String actionCodeName) {
		super(actionCodeName, true);
		this.actionCodeName = actionCodeName;
		actionClassName = this.getClass().getName();
		connectionName = "";
		sqlActionType = "";
		sqlTransName = null;
		sqlTransType = null;
		sqlTransCommitNb = -1;
	}

	/**
	 * Interrupts the execution thread.
	 *
	 * @param th thread currently working
	 */
	@Override
	public void stopAction(Thread th) {
		write(sessionName, "JdbcActionCode=>stopAction(th)", actionName //$NON-NLS-1$
				+ Messages.getString("SimpleJdbcActionCodeTypeI.0"), //$NON-NLS-1$
				1, actionLevel, "DEBUG"); //$NON-NLS-1$
		setStoppingAction(true);
		try {
			write(sessionName, "JdbcActionCode=>stopAction(th)", actionName //$NON-NLS-1$
					+ Messages.getString("SimpleJdbcActionCodeTypeI.1"), //$NON-NLS-1$
					1, actionLevel, "DEBUG"); //$NON-NLS-1$
			// The interrupt is consumed by the Thread.interrupted check at the start of
			// executeStatement, which then throws InterruptedException.
			th.interrupt();
		} catch (Exception e) {
			write(sessionName, "SimpleJdbcActionCode=>stopAction(th)", actionName //$NON-NLS-1$
					+ Messages.getString("SimpleJdbcActionCodeTypeI.2"), //$NON-NLS-1$
					1, actionLevel, "ERROR"); //$NON-NLS-1$
			// After the failure is logged, the interrupt is tried a second time.
			th.interrupt();
		}
	}

	/* *************************************************************************** *
	 * ************************** PREPARE methods **************************** *
	 * ************************************************************************** */
	/**
	 * Retrieves transactionnal settings.
	 *
	 * @throws EngineExceptionI
	 */
	private int prepareSetConnection() throws EngineExceptionI {
		int ret = 0;
		String pTransIsolation;

		// The transaction type must be set here, before setConnection reads sqlTransType.
		this.setTransactionAndCommit(getLocalStringParameter("SQL_TRANSACTION_TYPE", (String) null), false); //$NON-NLS-1$

		// SQL isolation level
		try {
			// check the defaut isolation level

			sqlTransactionIsolation = -1;
			pTransIsolation = getLocalStringParameter("SQL_TRANSACTION_ISOLATION"); //$NON-NLS-1$
			// Any text other than the five isolation names leaves the level at -1; for example
			// "READ_COMMITTED" without the TRANSACTION_ prefix matches nothing.
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (NullPointerException e) {
			// default value -1 keeped
		} catch (EngineExceptionI e) {
			// default value -1 keeped
		}

		// SQL transaction name
		try {
			sqlTransName = getLocalStringParameter("SQL_TRANSACTION_NAME"); //$NON-NLS-1$
		} catch (NullPointerException e) {
			// default value "T1" kept
			sqlTransName = "T1"; //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			// default value "T1" kept
			sqlTransName = "T1"; //$NON-NLS-1$
		}

		// SQL transaction commit number parameter management
		try {
			sqlTransCommitNb = getLocalIntegerParameter("SQL_TRANSACTION_COMMIT_NB"); //$NON-NLS-1$
		} catch (NullPointerException e) {
			sqlTransCommitNb = -1;
		} catch (EngineExceptionI e) {
			sqlTransCommitNb = -1;
		}
		return ret;
	}

	/**
	 * DDL_DML actions skip this step and get 0 without a connection. Other types read the
	 * connection name from the action's SQL_CONNECTION variable, then the transaction settings,
	 * and only then call setConnection, which needs sqlTransName and sqlTransType. Each failure is
	 * logged, stored in the action's CORE_RET_MESS variable and rethrown wrapped.
	 */
	public int prepareConnection() throws EngineExceptionI {
		int ret = 0;
		if (!sqlActionType.equals("DDL_DML")) { //$NON-NLS-1$
			write(sessionName, "JdbcActionCode=>prepareExecuteCode", //$NON-NLS-1$
					actionName + Messages.getString("SimpleJdbcActionCodeTypeI.3") + sqlActionType, 2, actionLevel, //$NON-NLS-1$
					"DEBUG"); //$NON-NLS-1$

			// Connection parameter retrieval
			try {
				connectionName = getStringParameter(
						runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>prepareExecuteCode", //$NON-NLS-1$
						actionName + Messages.getString("SimpleJdbcActionCodeTypeI.4") + e.getMessage(), 1, //$NON-NLS-1$
						actionLevel, "ERROR"); //$NON-NLS-1$
				addVariableWithULog(
						runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
								+ VariableType.CORE_RET_MESS.getName(),
						Messages.getString("SimpleJdbcActionCodeTypeI.5") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$

				throw new EngineExceptionI(Messages.getString("SimpleJdbcActionCodeTypeI.6"), e); //$NON-NLS-1$
			}
			try {
				ret = prepareSetConnection(); // we just aquire some parameters ...
				if (ret == 0) {
					jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
					ret = 0;
				}

			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>prepareExecuteCode", //$NON-NLS-1$
						actionName + Messages.getString("SimpleJdbcActionCodeTypeI.7") //$NON-NLS-1$
								+ e.getMessage(),
						1, actionLevel, "ERROR"); //$NON-NLS-1$
				addVariableWithULog(
						runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
								+ VariableType.CORE_RET_MESS.getName(),
						Messages.getString("SimpleJdbcActionCodeTypeI.8") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$

				ret = -1;
				throw new EngineExceptionI(Messages.getString("SimpleJdbcActionCodeTypeI.9"), e); //$NON-NLS-1$
			}

			write(sessionName, "JdbcActionCode=>prepareExecuteCode",
					actionName + Messages.getString("SimpleJdbcActionCodeTypeI.10") + sqlActionType, 2, actionLevel,
					"DEBUG");
		}
		return ret;
	}

	/**
	 * Pairs a PreparedStatement with two counters. currentBatchSize counts statements added since
	 * the last flush, and totalRealRow accumulates the rows the driver reported across all
	 * flushes.
	 */
	public static class WrappedPreparedStatement {
		PreparedStatement preparedStatement;
		int currentBatchSize;
		public int totalRealRow;

		public WrappedPreparedStatement(PreparedStatement prepareStatement) {
			this.preparedStatement = prepareStatement;
		}

		/**
		 * Flushes only when the pending count is a multiple of batchSize, and returns that pending
		 * count rather than a row count; batchSize must be positive. With batchSize 100, the 100th
		 * addBatch flushes and returns 100, and the 101st returns 0.
		 */
		int executeBatch(int batchSize) throws SQLException {
			if (currentBatchSize % batchSize == 0) {
				int _currentBatchSize = currentBatchSize;
				executeBatch();
				return _currentBatchSize;
			} else {
				return 0;
			}
		}

		/**
		 * Sums the driver's per-statement counts, counting SUCCESS_NO_INFO as one row and a null
		 * array as a single row. It adds the sum to totalRealRow and resets the pending count, and
		 * with nothing pending it skips the driver and returns 0.
		 */
		public int executeBatch() throws SQLException {
			if (currentBatchSize > 0) {
				int[] ret = preparedStatement.executeBatch();
				if (ret == null) {
					ret = new int[] { 1 };
				}

				int _ret = 0;
				for (int c : ret) {
					_ret += c == Statement.SUCCESS_NO_INFO ? 1 : c;
				}
				totalRealRow += _ret;
				currentBatchSize = 0;
				return _ret;
			} else {
				return 0;
			}

		}

		/**
		 * Nulling the statement after closing makes a second close do nothing.
		 */
		void close() throws SQLException {
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		}

		public void addBatch() throws SQLException {
			preparedStatement.addBatch();
			currentBatchSize++;
		}

		public PreparedStatement getPreparedStatement() {
			return preparedStatement;
		}

		public ParameterMetaData getParameterMetaData() throws SQLException {
			return preparedStatement.getParameterMetaData();
		}

	}

	public interface UpdateStatement {
		public int update() throws Exception;
	}

	/**
	 * Flushes whatever is still pending and commits INSERT, UPDATE or DELETE work when the
	 * transaction type is COMMIT. The finally block closes the statement even if the flush or
	 * commit fails. It returns the rows of that last flush, or 0 when nothing was pending, the
	 * wrapper is null or the action is DDL_DML.
	 */
	public int finalizeStatement(int numRecord, WrappedPreparedStatement preparedStatement) throws EngineExceptionI {
		int ret = 0;
		int nb;
		debugLog("finalizeDirectBindedFetch", "Entering", 1, runtimeContext.LOG_INFO);

		if (preparedStatement != null) {
			try {
				if (!sqlActionType.equals("DDL_DML")) {
					try {
						if (preparedStatement.currentBatchSize > 0) {
							nb = preparedStatement.executeBatch();
							ret = nb;
						}
						if ((sqlActionType.equals("INSERT") || sqlActionType.equals("UPDATE")
								|| sqlActionType.equals("DELETE"))) {
							if (sqlTransType.equals("COMMIT")) {
								jdbcConnection.commit();
							}
						}
					} finally {
						preparedStatement.close();
					}
				}

			} catch (SQLException e) {
				// The SQLException text is recorded in CORE_RET_MESS before being rethrown
				// wrapped.
				addVariableWithULog(
						runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
								+ VariableType.CORE_RET_MESS.getName(),
						actionClassName + "=>finalizeDirectBindedFetch, " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			}
		}
		debugLog("finalizeDirectBindedFetch", "OK", 1, runtimeContext.LOG_INFO);

		return ret;
	}

	/**
	 * Called once per record after the caller has bound parameters. It queues the row, flushes
	 * when the batch is full, then decides on commit and statistics, returning the number of
	 * statements flushed by this call, or 0.
	 */
	public int executeStatement(int numRecord, WrappedPreparedStatement preparedStatement,
			UpdateStatement updateStatement) throws Exception {
		int nb;
		// Thread.interrupted also clears the flag, so only one call reports a stop requested by
		// stopAction.
		if (Thread.interrupted()) {
			debugLog("executeTrgDirectBindedInsert", "InterruptedException", 1, runtimeContext.LOG_ERROR);
			throw new InterruptedException();
		}

		preparedStatement.addBatch();
		// This is the row total before this call's flush, compared with the total afterwards to
		// detect crossing a commit boundary.
		int previousTotalRealRow = preparedStatement.totalRealRow;

		nb = preparedStatement.executeBatch(sqlBatchSize);
		// This runs after the flush, and commits when the flushed rows cross a multiple of the
		// commit number. A commit number of -1 disables periodic commits; 0 commits after every
		// flush, as in JdbcActionCodeI.
		if (sqlTransType.equals("COMMIT")) {
			if (sqlTransCommitNb != -1) {
				// Integer division detects the crossing. With a commit number of 500, a total
				// going from 400 to 600 gives 0 then 1 and commits, while 600 to 800 gives 1 and 1
				// and does not.
				if (sqlTransCommitNb == 0 || preparedStatement.totalRealRow / sqlTransCommitNb != previousTotalRealRow / sqlTransCommitNb) {
					jdbcConnection.commit();
				}
			}
		}
		if (statSize > 0) {
			// nb counts flushed statements while the modulo uses rows. With batch size 100 and
			// statSize 1000, handleBatch runs on the flushes that bring the total to 1000, 2000
			// and so on, provided each statement reports one row.
			if (nb > 0 && preparedStatement.totalRealRow % statSize == 0) {
				handleBatch();
			}
		}
		return nb;

	}

	/**
	 * Sets how many rows pass between handleBatch calls; prepareBatchSize replaces this default
	 * for INSERT, UPDATE and DELETE actions.
	 */
	int statSize = 1000;

	/**
	 * Only INSERT, UPDATE and DELETE get a batch size, and other types keep the current
	 * sqlBatchSize and statSize.
	 */
	public int prepareBatchSize(ResultSet rs) throws EngineExceptionI {

		int ret = 0;
		if (sqlActionType.equals("INSERT") || sqlActionType.equals("UPDATE") || sqlActionType.equals("DELETE")) {
			// get SQL_BATCH_SIZE variable reference (if ref exists)
			try {
				sqlBatchSize = getIntegerParameter(
						runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_BATCH_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				// Without an SQL_BATCH_SIZE variable, the server-level batch size is used unless
				// it is -1, and then the engine default.
				if (sqlServerBatchSize != -1) {
					sqlBatchSize = sqlServerBatchSize;
				} else {
					sqlBatchSize = runtimeContext.DEFAULT_BATCH_SIZE;
				}
			}
			statSize = getLocalIntegerBindedParameter(rs, "STAT_REFRESH_FREQUENCY", -1); //$NON-NLS-1$
			// A negative refresh frequency means unset. statSize then becomes the batch size but
			// never less than 1000, so a batch size of 200 gives 1000 and 5000 gives 5000.
			if (statSize < 0) {
				statSize = sqlBatchSize < 1000 ? 1000 : sqlBatchSize;
			}

			debugLog("prepareDirectBindedFetch", Messages.getString("SimpleJdbcActionCodeTypeI.11") + sqlBatchSize, 3, //$NON-NLS-1$
					runtimeContext.LOG_INFO);
		}
		debugLog("prepareDirectBindedFetch", "OK", 3, runtimeContext.LOG_INFO);
		return ret;
	}

	/* *************************************************************************** *
	 * ************************** END PREPARE methods ************************ *
	 * ************************************************************************** */

	public int finalizeExecuteCode() throws EngineExceptionI {
		int ret = 0;
		// The connection is closed here only in auto-commit mode.
		if (isTransactionAutoCommit()) {
			closeConnection(connectionName, sqlTransName, sqlTransType, true);
		}
		return ret;

	}
}
