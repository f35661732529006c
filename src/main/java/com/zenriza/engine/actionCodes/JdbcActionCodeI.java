package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.BindExpressionReplacer;
import com.zenriza.engine.action.common.IAutomaticSemaphore;
import com.zenriza.engine.actionCodes.loader.JdbcBinder;
import com.zenriza.engine.common.sql.SqlUtils;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.KeyWord;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <ul>
 * <li>prepareExecuteCode : début traitement,
 * <li>executeDirectBindedFetch : valorisation prepareStatement via bind et
 * execution, se fait pour chaque enregistrement,
 * <li>finalizeExecuteCode : fin traitement, fermeture de la connexion.
 * </ul>
 * 
 */
public class JdbcActionCodeI extends ActionCodeTypeI implements IAutomaticSemaphore {

	private static final String		ACTION_TYPE_DDL_DML							= "DDL_DML";																	//$NON-NLS-1$
	private static final String		ACTION_TYPE_SELECT							= "SELECT";																		//$NON-NLS-1$
	private static final String		TRANSACTION_TYPE_COMMIT						= "COMMIT";																		//$NON-NLS-1$
	private static final String		ACTION_TYPE_DELETE							= "DELETE";																		//$NON-NLS-1$
	private static final String		ACTION_TYPE_UPDATE							= "UPDATE";																		//$NON-NLS-1$
	private static final String		ACTION_TYPE_INSERT							= "INSERT";																		//$NON-NLS-1$
	private static final long		DEFAULT_POLLINT_VALUE						= 10000l;

	String							sqlActionType;
	Integer							sqlBatchSize;
	Integer							sqlTransCommitNb;

	Statement						dmlStatement								= null;

	PreparedStatement				batchPreparedStatement;
	BindExpressionReplacer.BindedExpressionPlaceHolder	trgSQLTxtCode;
	List<String>					lstColsToBind								= null;

	// SQL_WAIT_xxxx paramètres
	boolean							sqlWaitData									= false;
	long							sqlWaitTimeout								= -1l;
	long							sqlWaitPollint								= DEFAULT_POLLINT_VALUE;
	int								sqlWaitNbRows								= 1;
	String							sqlWaitCountSelect							= null;
	List<String>					sqlNamedObjectList							= new ArrayList<String>();

	int								batchSize;
	int								sqlNbRows									= 0;
	String							typeStatistiques;
	boolean							isEmptyCode									= false;																	//pour savoir que le code dans la source est bien vide.

	private boolean					multiQuery;
	private String					multiQuerySeparators;
	private String					multiQueryExclusionsRules;

	public JdbcActionCodeI() {
		actionCodeName = "JDBC Operation"; //$NON-NLS-1$
		actionClassName = "JdbcActionCodeI"; //$NON-NLS-1$
		// les paramétres de constructions
		connectionName = "";
		sqlActionType = "";
		sqlTransName = null;
		sqlTransType = null;
		sqlTransCommitNb = null;

		dmlStatement = null;
		batchPreparedStatement = null;
		batchSize = 0;

		// Empty SQL code is accepted at construction time. Each execution path decides whether
		// empty code is an error.
		bNullCodeAllowed = true;						// Peut avoir des code sql vides.
		binder = new JdbcBinder(this);
	}

	/**
	 * Verifie que le temps de polling n'excède pas le timeout.
	 * 
	 * @param debTime
	 * @return
	 */

	private boolean isTimeOut(long debTime) {
		// verifie que le temps de polling n'excède pas le timeout
		if (BigInteger.valueOf(System.currentTimeMillis()).compareTo(BigInteger.valueOf(debTime).add(BigInteger.valueOf(sqlWaitTimeout))) > 0) { return true; }
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zenriza.engine.action.common.ActionCodeTypeI#stopAction(java.lang.Thread)
	 */
	@Override
	public void stopAction(Thread th) {
		write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.0"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
		setStoppingAction(true);

		// The running statement is cancelled before it is closed. A failed cancel is only logged,
		// so the close and the interrupt still happen.
		try {
			if (dmlStatement != null) {
				write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.2"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					dmlStatement.cancel();
				} catch (Exception e) {
					logger.warn("unexpected", e);
				}

				dmlStatement.close();
				write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.3"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$

				th.interrupt();
				write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.4"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (sqlActionType != null) {
				if (sqlActionType.equals(ACTION_TYPE_DDL_DML) || (sqlActionType.equals(ACTION_TYPE_SELECT) && sqlWaitData)) {
					write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.1"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
					// When there is no statement to cancel, interrupting the thread is the only
					// way to stop it.
					if (dmlStatement == null) {
						th.interrupt();
					}
				}
				if (!sqlActionType.equals(ACTION_TYPE_DDL_DML)) {
					write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.5"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
					// Si l'action code est connectée à une action bindée
					if (actionContext.isSrcBindedAction()) {
						// On va récupérer le manager
						IActionBind aBind = actionContext.getSrcBind(actionName);
						if (aBind != null) {
							// On arrête le greffon
							aBind.setBindKilling(true);
							// On s'assure que le greffon est en vie.
							aBind.notifyFetch();
						}
						// On interromp le JdbcActionCode
						th.interrupt();
					} else if (actionContext.isTrgBindedAction()) {
						th.interrupt();
						try {
							// For a target-bound action the current source result set is closed
							// too, to end a fetch in progress.
							if (getCurrentRSet() != null) {
								ResultSet rs = getCurrentRSet();
								rs.close();
							}
						} catch (Exception e) {
							logger.warn("unexpected", e);
						}

					} else {
						th.interrupt();
					}
					write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.6"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				}

			} else {
				write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.7"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				th.interrupt();
			}
		} catch (SQLException e) {
			write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.8"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
			th.interrupt();
		} catch (Exception e) {
			write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + Messages.getString("JdbcActionCodeI.9"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$

		}
	}

	/**
	 * Récupère le nom de la transaction, son niveau d'isolation, le type de
	 * transaction et la taille de commit, à partir des paramètres bindés.
	 * 
	 * @param rSet
	 * @return
	 * @throws EngineExceptionI
	 */
	public int prepareSetConnection(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		try {
			sqlTransName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME"); //$NON-NLS-1$
		} catch (Exception e) {
			logger.debug("cannot get parameter", e); //$NON-NLS-1$
			// A missing transaction name falls back to "T1", the same default used for the
			// semaphore name.
			sqlTransName = "T1";
		}

		// Valeur dans sqlTransactionIsolation
		try {
			// -1 means no isolation level was given. Unknown names also leave it at -1.
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION"); //$NON-NLS-1$
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (Exception e) {
			// Si une erreur de lecture : on laisse le paramètre à -1.
			logger.debug("error while reading parameter", e); //$NON-NLS-1$
		}

		// The second argument is true only for SELECT actions.
		setTransactionAndCommit(getLocalStringParameter("SQL_TRANSACTION_TYPE", null), (sqlActionType.equals(ACTION_TYPE_SELECT))); //$NON-NLS-1$
		// Taille Commit
		try {
			sqlTransCommitNb = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_COMMIT_NB"); //$NON-NLS-1$
		} catch (Exception e) {
			logger.debug("cannot get parameter", e); //$NON-NLS-1$
			// -1 turns off the periodic commit in executeTrgDirectBindedInsert.
			sqlTransCommitNb = -1;
		}
		return ret;
	}

	/**
	 * Fonction exécutée quand le code est lancé sans prépare Statement.
	 * 
	 * @return
	 * @throws EngineExceptionI
	 */
	public int prepareSetConnection() throws EngineExceptionI {
		int ret = 0;

		setTransactionAndCommit(getLocalStringParameter("SQL_TRANSACTION_TYPE", null), (sqlActionType.equals(ACTION_TYPE_SELECT))); //$NON-NLS-1$

		// Valeur dans sqlTransactionIsolation
		try {
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION"); //$NON-NLS-1$
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (Exception e) {
			// Si une erreur de lecture : on laisse le paramètre à -1.
			logger.debug("error while reading parameter", e); //$NON-NLS-1$
		}

		// Nom Transaction
		try {
			sqlTransName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME"); //$NON-NLS-1$
		} catch (Exception e) {
			logger.debug("cannot get parameter", e); //$NON-NLS-1$
			sqlTransName = "T1";
		}

		// Taille Commit
		try {
			sqlTransCommitNb = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_COMMIT_NB"); //$NON-NLS-1$
		} catch (Exception e) {
			logger.debug("cannot get parameter", e); //$NON-NLS-1$
			sqlTransCommitNb = -1;
		}
		return ret;
	}

	/**
	 * <ul>
	 * <ol>
	 * ROLLBACK en cas d'erreur</ol>
	 * <ol>
	 * - fermer batch</ol>
	 * <ol>
	 * - libérer la connection</ol>
	 * 
	 * @throws EngineExceptionI
	 */
	public void finalizeBadDirectBindedFetch() throws EngineExceptionI {
		// DDL_DML has no batch statement. For it only the connection reference is dropped.
		if (!sqlActionType.equals(ACTION_TYPE_DDL_DML)) {
			// S'il y a une erreur, on annule les insertions/update/del
			if ((sqlActionType.equals(ACTION_TYPE_INSERT)) || (sqlActionType.equals(ACTION_TYPE_UPDATE)) || (sqlActionType.equals(ACTION_TYPE_DELETE))) {
				try {
					// Rollback is skipped on an auto-commit connection, where each row was already
					// committed.
					if ((jdbcConnection != null) && (!jdbcConnection.getAutoCommit())) {
						jdbcConnection.rollback();
					}
				} catch (SQLException e) {
					logger.warn("unexpected", e); //$NON-NLS-1$
				}
			}
			try {
				endBatchStatement(true);
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
		jdbcConnection = null;
	}

	boolean toBatch = false;

	private int executeUpdate() throws SQLException {
		toBatch = false;
		return batchPreparedStatement.executeUpdate();
	}

	private void addBatch() throws SQLException {
		batchPreparedStatement.addBatch();
		toBatch = true;
	}

	private int[] executeBatch() throws SQLException {
		// toBatch is true only when addBatch was called since the last execution, so an empty
		// batch is never sent to the driver. In that case the result is {0}, which adds nothing to
		// the row count.
		if (toBatch) {
			toBatch = false;
			int[] ret = batchPreparedStatement.executeBatch();
			// A null result from the driver is counted as one row.
			if (ret == null) {
				ret = new int[] { 1 };
			}
			return ret;
		}
		int[] ret = new int[1];
		return ret;
	}

	/**
	 * Exécute le reste du batch, puis ferme le statement et la connexion.
	 * 
	 * @param numRecord
	 * @return
	 * @throws EngineExceptionI
	 */
	@Override
	public int finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
		int ret = 0;
		write(sessionName, "JdbcActionCode=>finalizeDirectBindedFetch", actionName + Messages.getString("JdbcActionCodeI.10"), 1, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			// si ce n'est pas un DDL_DML.
			if (!sqlActionType.equals(ACTION_TYPE_DDL_DML)) {
				if (getSqlBatchSize() > 0) {
					// This flushes what is still queued at the end of the fetch. It is skipped
					// when no record was processed (numRecord 0) and when SQL_BATCH_SIZE is 0,
					// because then each record was run with executeUpdate.
					if ((numRecord >= batchSize) && (numRecord != 0)) {
						if (batchPreparedStatement != null) {

							// on execute et compte le batch.
							int[] count = executeBatch();
							for (int c : count) {

								// SUCCESS_NO_INFO means the statement ran but the driver gave no
								// count, so it is counted as one row. Other values are added as
								// they are.
								sqlNbRows = sqlNbRows + ((c == Statement.SUCCESS_NO_INFO) ? 1 : c);
							}

							if (((sqlActionType.equals(ACTION_TYPE_INSERT)) || (sqlActionType.equals(ACTION_TYPE_UPDATE)) || (sqlActionType.equals(ACTION_TYPE_DELETE))) && (sqlTransType.equals(TRANSACTION_TYPE_COMMIT))) {
								jdbcConnection.commit();
							}
						}
					}
				}
			}

		} catch (SQLException e) {
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), actionClassName + "=>finalizeDirectBindedFetch, " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			throw new EngineExceptionI(e);
		} finally {

			// The statement and connection are closed whether or not the last batch failed.
			// doCloseConnection is passed false, so no commit is asked for here.
			try {
				// Fermeture statement dans tous les cas
				closeBatchStatement();
			} catch (SQLException e1) {
				logger.warn("Cannot close statement", e1); //$NON-NLS-1$
			}
			// Fermeture connection
			doCloseConnection(false);
			jdbcConnection = null;
		}
		write(sessionName, "JdbcActionCode=>finalizeDirectBindedFetch", actionName + " : OK", 1, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
		return ret;
	}

	Set<Integer>	sqlDisableNbRowsStatisticPosition	= new HashSet<Integer>();

	JdbcBinder		binder;
	private boolean	sqlDisableNbRowsStatistic;

	/**
	 * Insère la valeur de la colonne source (ou de la variable de session) dans
	 * le paramètre du preparedStatement, via le binder.
	 * 
	 * @param preparedStatementParamIndex
	 * @param rSet
	 * @param stmt
	 * @param sourceColumnName
	 * @param sourceRSMD
	 * @return
	 * @throws SQLException
	 * @throws EngineExceptionI
	 */
	int addStatementValue(int preparedStatementParamIndex, ResultSet rSet, PreparedStatement stmt, String sourceColumnName, ResultSetMetaData sourceRSMD) throws SQLException, EngineExceptionI {
		int ret = 0;
		int sourceColumnIndex = -1;

		// Session variables are not source columns. They get index -1 and type -1, and the binder
		// reads their value itself.
		if (!BindExpressionReplacer.bindedVariableMatchSessionVariablePattern(sourceColumnName)) {
			sourceColumnIndex = findColumn(preparedStatementParamIndex, sourceColumnName, rSet);
		}

		Integer colType = sourceColumnIndex != -1
				? sourceRSMD.getColumnType(sourceColumnIndex)
				: -1;

		try {
			binder.write(preparedStatementParamIndex, rSet, sourceColumnIndex, stmt, colType, trgSQLTxtCode);
		} catch (Exception e) {
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.11") + sourceColumnIndex + Messages.getString("JdbcActionCodeI.12") + preparedStatementParamIndex + ", " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.13") + sourceColumnIndex + Messages.getString("JdbcActionCodeI.14") + preparedStatementParamIndex, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return ret;
	}

	private void closeBatchStatement() throws SQLException {
		// The field is cleared only when this call closes the statement. A statement that is
		// already closed stays referenced.
		if ((batchPreparedStatement != null) && (!batchPreparedStatement.isClosed())) {
			batchPreparedStatement.close();
			batchPreparedStatement = null;
		}
	}

	private void endBatchStatement(boolean error) throws SQLException {
		if (batchPreparedStatement != null) {
			// On error the statement is cancelled before closing, to stop a batch still running on
			// the server.
			if (error) {
				try {
					batchPreparedStatement.cancel();
				} catch (Exception e1) {
					logger.warn("unexpected", e1); //$NON-NLS-1$
				}
			}
			closeBatchStatement();
		}
	}

	// Cache des index de colonnes source, par position de paramètre
	int[]	index	= new int[0];

	private int findColumn(final int i, final String name, final ResultSet sourceRSet) throws SQLException {
		// The cache grows only when position i is past its end, so the column lookup runs on the
		// first record and later records read the cached index. Callers pass 1-based positions in
		// increasing order, so i - 1 is the slot for this parameter.
		if (index.length < i) {
			int[] tempIndex = Arrays.copyOf(index, i);
			try {
				// The name is tried as written, then in lower case, then in upper case, to match
				// drivers that fold identifier case differently. Only the upper-case attempt lets
				// its SQLException escape.
				tempIndex[i - 1] = sourceRSet.findColumn(name);
			} catch (SQLException e) {
				try {
					tempIndex[i - 1] = sourceRSet.findColumn(name.toLowerCase());
				} catch (SQLException e2) {
					tempIndex[i - 1] = sourceRSet.findColumn(name.toUpperCase());
				}
			}
			index = tempIndex;
		}
		return index[i - 1];
	}

	/**
	 * <ul>
	 * <ol>
	 * - insertion des variables dans le Statement.</ol>
	 * <ol>
	 * - execution directe ou ajout au batch, execution du batch si sa taille est atteinte.</ol>
	 * 
	 * @param numRecord
	 * @param sourceRSet
	 * @param sourceRSMD
	 * @return
	 * @throws SQLException
	 * @throws InterruptedException
	 * @throws EngineExceptionI
	 */
	private int executeTrgDirectBindedInsert(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws SQLException, InterruptedException, EngineExceptionI {
		int ret = 0;

		Iterator lstCols = null;
		String colName = "";

		// si le thread sur lequel s'exécute l'active action a été interrompu, on doit mettre fin à l'action.
		if (Thread.interrupted()) {
			// On ne doit le voir ici que si l'action a été stoppée par un autre thread dans le stop.
			write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.15"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
			endBatchStatement(true);
			throw new InterruptedException();
		}

		// batchSize is the running count of records handled since prepareDirectBindedFetch, not
		// the size of the batch. It is incremented before binding so the commit and batch modulo
		// checks below see 1 for the first record.
		batchSize++;
		ret = 0;

		int i = 1; // compteur d'index des variables.
		if (lstColsToBind != null) {
			lstCols = lstColsToBind.iterator();
		}
		try {
			if (lstCols != null) {
				while (lstCols.hasNext()) {
					colName = (String) lstCols.next();
					ret = addStatementValue(i, sourceRSet, batchPreparedStatement, colName, sourceRSMD);
					i++;
				}
			}

			// Cas INSERT classique
			if (getSqlBatchSize() == 0) {
				sqlNbRows += executeUpdate();
			} else
			// Cas INSERT dans un BATCH
			{

				addBatch();
			}

			// Si on a une notion de commit, on l'applique aprés chaque commitNb traitements.
			if ((sqlTransType.equals(TRANSACTION_TYPE_COMMIT)) && (!sqlTransCommitNb.equals(-1))) {
				if (sqlTransCommitNb == 0 || batchSize % sqlTransCommitNb == 0) {
					jdbcConnection.commit();
				}
			}

			// WRITE DEBUG
			if (numRecord % sqlBindingFetchSize == 0) {
				write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.16") + numRecord, 3, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// Si on atteint le batchSize paramétré.
			if ((getSqlBatchSize() > 0) && (batchSize % getSqlBatchSize() == 0)) {
				publishCumulativeStatistiques(false);
				// WRITE DEBUG
				write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.17") + batchSize, 3, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				try {

					write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.18"), 4, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$

					int[] count = executeBatch();
					for (int c : count) {
						sqlNbRows = sqlNbRows + ((c == Statement.SUCCESS_NO_INFO) ? 1 : c);
					}

					write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.19") + batchSize, 4, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (BatchUpdateException e) {
					Exception e2 = e.getNextException();
					write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.20") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (e2 != null) {
						if (e2 instanceof SQLException) {
							logSqlException((SQLException) e2);

						}
						logger.warn("exception", e2); //$NON-NLS-1$
						addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "BatchUpdateException : " + e.getMessage() + "\n" + e2.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} else {
						addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "BatchUpdateException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					endBatchStatement(true);
					throw new EngineExceptionI(e);
				} catch (SQLException e) {
					write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.21") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					endBatchStatement(true);
					logSqlException(e);

					throw new EngineExceptionI(e);
				} catch (Exception e) {
					write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + " : Exception : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Exception : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					endBatchStatement(true);
					throw new EngineExceptionI(e);
				}
			}
		} catch (SQLException e) {
			write(sessionName, "JdbcActionCode=>executeTrgDirectBindedInsert", actionName + Messages.getString("JdbcActionCodeI.22") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Error : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			endBatchStatement(true);
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	private void doCloseConnection(boolean commit) {
		// Fermeture connection.
		if ((sqlTransType != null) && (!connectionName.isEmpty())) {
			if (this.isTransactionAutoCommit()) {
				closeConnection(connectionName, sqlTransName, sqlTransType, commit);
			}
		}
	}

	/**
	 * <ul>
	 * <ol>
	 * - Positionne le autoCommit.</ol>
	 * <ol>
	 * - Execute le code DDL/DML (une ou plusieurs requêtes).</ol>
	 * 
	 * @param txtCode
	 * @return
	 * @throws EngineExceptionI
	 */
	public int executeDdlDml(java.lang.String txtCode) throws EngineExceptionI {
		int ret = 0;

		try {
			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.23"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			connectionName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); //$NON-NLS-1$
			try {
				jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
				ret = 0;
			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.24") + e.getMessage(), 0, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Error : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new EngineExceptionI(e);
			}
			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.25"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.26"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			if (isAutoCommit()) {
				write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.27"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				ActionCodeTypeI.setAutoCommit(jdbcConnection, true);
			} else {
				write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.28"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				ActionCodeTypeI.setAutoCommit(jdbcConnection, false);
			}
			if (!isEmptyCode) {
				write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.29"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				dmlStatement = jdbcConnection.createStatement();
				write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.30"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

				if (multiQuery) {
					String tmp = txtCode;
					// ajout du separateur final s'il manque, pour ne pas tronquer la fin du script
					if (!tmp.trim().endsWith(multiQuerySeparators)) {
						tmp = tmp + multiQuerySeparators;
					}
					int i = 1;
					for (String query : SqlUtils.splitSqlScript(tmp, multiQuerySeparators, multiQueryExclusionsRules.split(";"))) {
						int tmp2 = dmlStatement.executeUpdate(query);
						// i is the 1-based position of the statement in the script. Positions
						// listed in SQL_DISABLE_NB_ROWS_STATISTIC are left out of the row count;
						// for "1,3" only the second and later statements from the fourth on are
						// added.
						if (sqlDisableNbRowsStatisticPosition.isEmpty() || !sqlDisableNbRowsStatisticPosition.contains(i)) {
							sqlNbRows = sqlNbRows + tmp2;
						}
						i++;
					}

				} else {
					int tmp = dmlStatement.executeUpdate(txtCode);

					if (sqlDisableNbRowsStatisticPosition.isEmpty() || !sqlDisableNbRowsStatisticPosition.contains(1)) {
						sqlNbRows += tmp;
					}
				}

				// A negative update count, which some drivers return for DDL, is brought back to 0
				// so the statistics never go below zero.
				if (sqlNbRows < 0) {
					sqlNbRows = 0;
				}

				if (dmlStatement != null) {
					try {
						dmlStatement.close();
						dmlStatement = null;
					} catch (Exception e) {
						logger.warn("unexpected", e); //$NON-NLS-1$
					}
				}
			}

			// Si on est en COMMIT on le fait maintenant
			if (sqlTransType.equals(TRANSACTION_TYPE_COMMIT)) {
				jdbcConnection.commit();
			}

			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.31"), 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

		} catch (SQLFeatureNotSupportedException e) {
			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.32") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.33") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Dans le cas d'une action en erreur tolérée on n'annule pas la transaction
			if (!actionContext.getActionToleratedError() && !sqlTransType.equals("AUTOCOMMIT")) {
				try {
					jdbcConnection.rollback();

				} catch (Exception e1) {
					logger.warn("unexpected", e1); //$NON-NLS-1$
				}
			}
			if (dmlStatement != null) {
				try {
					dmlStatement.close();
					dmlStatement = null;
				} catch (Exception e1) {
					logger.warn("unexpected", e1); //$NON-NLS-1$
				}
			}
			// Unlike the SQLException branch below, this path asks for a commit when the
			// connection is closed.
			doCloseConnection(true);

			throw new EngineExceptionI(e);
		} catch (SQLException e) {
			write(sessionName, "JdbcActionCode=>executeDDL_DML", actionName + Messages.getString("JdbcActionCodeI.34") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.35") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// Dans le cas d'une action en erreur tolérée on n'annule pas la transaction
			if (!actionContext.getActionToleratedError() && !sqlTransType.equals("AUTOCOMMIT")) {
				try {
					jdbcConnection.rollback();

				} catch (Exception e1) {
					logger.warn("unexpected", e1); //$NON-NLS-1$
				}
			}
			if (dmlStatement != null) {
				try {
					dmlStatement.close();
					dmlStatement = null;
				} catch (Exception e1) {
					logger.warn("unexpected", e1); //$NON-NLS-1$
				}
			}
			doCloseConnection(false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * <ul>
	 * <ol>
	 * - Execute Insert Update Delete, ou le DDL_DML après substitution.</ol>
	 * 
	 * @param numRecord
	 * @param sourceRSet
	 * @param sourceRSMD
	 * @return
	 * @throws Exception
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws Exception {
		int ret = 0;

		if ((sqlActionType.equals(ACTION_TYPE_INSERT)) || (sqlActionType.equals(ACTION_TYPE_UPDATE)) || (sqlActionType.equals(ACTION_TYPE_DELETE))) {
			ret = executeTrgDirectBindedInsert(numRecord, sourceRSet, sourceRSMD);
		} else if (sqlActionType.equals(ACTION_TYPE_DDL_DML)) {
			ret = prepareSetConnection(sourceRSet);
			if (ret == 0) {
				try {

					// Rend le script a executer, après la substitution.
					String realCode = actionContext.executeSubstitutionScript(BindExpressionReplacer.replaceBindedExpressions(sourceRSet, actionTxtCode, objectStartDelimiter, objectEndDelimiter, this), "b");

					// The substituted script is computed for each source record. A null, blank or
					// comments-only result is flagged as empty and no statement is run.
					isEmptyCode = false;
					if (realCode == null) {
						isEmptyCode = true;
					} else if (realCode.equals("") || (StringOperations.isEmptyOrComments(realCode))) {
						isEmptyCode = true;
					}
					ret = executeDdlDml(realCode);
				} catch (EngineExceptionI e) {
					// on laisse passer les exceptions de script si elles sont autorisées.
					if (e.exceptionType != 7 || !actionContext.getAllowsScriptingErrors()) {
						throw new EngineExceptionI(e);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Execute le SELECT source, avec attente éventuelle des données (SQL_WAIT_xxxx).
	 * 
	 * @return
	 */
	int executeSrcBindedSelect() throws EngineExceptionI {
		int ret = 0;
		try {
			// Variable indiquant que l'on arrête de rejouer la requete dans le Polling.
			boolean canContinue = false;
			// Si l'on sort du Polling sans pouvoir récupérer les données.
			boolean timeoutPassed = false;
			// Variable pour le timeOut.
			long debTime = 0;

			// Two wait modes are used. With SQL_WAIT_COUNT_SELECT the count query is polled until
			// its first column reaches sqlWaitNbRows. Without it, the action query itself is
			// polled until it returns sqlWaitNbRows rows. Both stop when the timeout passes.
			if (sqlWaitData) {
				long nbRowsReturned = -1;
				if (sqlWaitCountSelect != null) {
					// le timeout se compte a partir de l'execution du select sur la source
					debTime = System.currentTimeMillis();
					dmlStatement = createResultSetStatement(jdbcConnection);
					try {
					while (!canContinue) {
						try (ResultSet sourceRSet = dmlStatement.executeQuery(sqlWaitCountSelect)) {
							if (sourceRSet.next()) {
								try {
									// The count select must return at least one row with a numeric
									// first column. Anything else ends the wait with an exception
									// rather than polling again.
									nbRowsReturned = sourceRSet.getInt(1);
								} catch (Exception e) {
									throw new EngineExceptionI(this.getClass().getName() + "=>executeSrcBindedSelect() : " //$NON-NLS-1$
											+ "the select in the SQL_WAIT_COUNT_SELECT parameter should return a single numeric value"); //$NON-NLS-1$
								}
							} else {
								throw new EngineExceptionI(this.getClass().getName() + "=>executeSrcBindedSelect() : " //$NON-NLS-1$
										+ "the select in the SQL_WAIT_COUNT_SELECT parameter should return a value"); //$NON-NLS-1$
							}

							// si l'on a le nombre de lignes attendus on peut sortir
							if (nbRowsReturned >= sqlWaitNbRows) {
								canContinue = true;
								// sinon on s'endort le temps du poll interval
							} else if (!isTimeOut(debTime)) {
								try {
									Thread.sleep(sqlWaitPollint);
								} catch (InterruptedException e) {
									// The interrupt flag is set again before throwing, so callers
									// further up still see the thread as interrupted.
									Thread.currentThread().interrupt();
									// ecrit le message d'erreur dans CORE_RET_MESS
									publishVariable(VariableType.CORE_RET_MESS.getName(), "executeSrcBindedSelect : Pollint not possible : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									throw new EngineExceptionI(this.getClass().getName() + "=>executeSrcBindedSelect() : " //$NON-NLS-1$
											+ "Pollint not possible or interrupted", e); //$NON-NLS-1$
								}
							} else {
								canContinue = true;
							}

							if (Thread.interrupted()) {
								throw new InterruptedException(Messages.getString("JdbcActionCodeI.36")); //$NON-NLS-1$
							}
						}

					}
					} finally {
						if (dmlStatement != null) {
							try {
								dmlStatement.close();
							} catch (Exception e) {
								logger.warn("unexpected", e); //$NON-NLS-1$
							}
							dmlStatement = null;
						}
					}
					if (isTimeOut(debTime)) timeoutPassed = true;
				} else {
					debTime = System.currentTimeMillis();
					try (Statement stmtSelect = createResultSetStatement(jdbcConnection)) {
						while (!canContinue) {
							if (Thread.interrupted()) {
								throw new InterruptedException(Messages.getString("JdbcActionCodeI.37")); //$NON-NLS-1$
							}

							{
								try (ResultSet sourceRSet = stmtSelect.executeQuery(actionTxtCode)) {
									// A forward-only result set cannot jump to a row, so rows are
									// counted one by one up to sqlWaitNbRows. Scrollable sets use
									// absolute(n), which is true only when row n exists.
									if (sourceRSet.getType() == ResultSet.TYPE_FORWARD_ONLY) {
										// si l'on a le nombre de lignes attendus on arrete de rejouer la requete.
										int i = 0;
										while (sourceRSet.next() && (!canContinue)) {
											i++;
											if (i >= sqlWaitNbRows) {
												canContinue = true;
											} else if (isTimeOut(debTime)) {
												canContinue = true;
											}
										}
										if (!canContinue) {
											if (isTimeOut(debTime)) {
												canContinue = true;
											}
										}
									} else if (sourceRSet.absolute(sqlWaitNbRows) ||// si l'on a le nombre de
										// lignes
										// attendus on arrete de
										// rejouer la requete
										isTimeOut(debTime)) // verif sur le temps de
									// polling
									{
										canContinue = true;
									}

								}

								if (!canContinue) {
									try {
										Thread.sleep(sqlWaitPollint);
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										// ecrit le message d'erreur dans CORE_RET_MESS
										publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.38") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										throw new EngineExceptionI(this.getClass().getName() + "=>executeSrcBindedSelect() : " //$NON-NLS-1$
												+ "Pollint not possible or interrupted", e); //$NON-NLS-1$
									}
								}

							}

						}

						if (isTimeOut(debTime)) {
							timeoutPassed = true;
						}

					} catch (SQLException e) {
						throw new EngineExceptionI(e);
					}
				}

			}

			// Running out of time without the expected rows ends the action with an exception.
			// Otherwise SQL_WAIT_DATA_FIRED is published as true.
			if (sqlWaitData && timeoutPassed) {
				throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.39")); //$NON-NLS-1$
				// Si sqlWaitData et que l'on a rien vu, on doit
				// sortir en exception (termination du job).
			} else if (sqlWaitData) {
				publishVariable("SQL_WAIT_DATA_FIRED", "true", "Boolean");
			}

			// On va récupérer le manager
			IActionBind aBind = actionContext.getSrcBind(actionName);
			if (aBind != null) {
				write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + Messages.getString("JdbcActionCodeI.40"), 3, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					// The fetch size comes from SQL_FETCH_SIZE, then from the server setting when
					// it is not -1, then from the runtime default.
					sqlBindingFetchSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_FETCH_SIZE"); //$NON-NLS-1$
				} catch (EngineExceptionI e) {
					if (sqlServerFetchSize != -1) {
						sqlBindingFetchSize = sqlServerFetchSize;
					} else {
						sqlBindingFetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
					}
					write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + Messages.getString("JdbcActionCodeI.41"), 3, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + " : Exception : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Exception : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					ret = -1;
					throw new EngineExceptionI(e);
				}
				// si pas de pb de taille de fetch
				if (ret != -1) {
					// si c'est un binding direct on lance l'execution de la requete
					if (aBind.getBindType().equals("DirectBind")) {
						write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + Messages.getString("JdbcActionCodeI.42"), 3, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$

						// Each consumer id gets its own Statement and ResultSet on the shared
						// connection. The methods are synchronized because several consumers may
						// open and close them at the same time.
						NotFetchedResultSetBindI rsb = new NotFetchedResultSetBindI() {
							Map<String, Statement>	statements	= new HashMap<String, Statement>();
							Map<String, ResultSet>	resultSets	= new HashMap<String, ResultSet>();

							public synchronized ResultSet initResultSet(String id) throws SQLException {
								try {
									Statement st = JdbcActionCodeI.this.jdbcConnection.createStatement();
									statements.put(id, st);
									// taille de fetch par défaut si non renseignée
									try {
										Integer tmp = JdbcActionCodeI.this.sqlBindingFetchSize;
										// A null fetch size falls back to the runtime default. A
										// driver that refuses the fetch size only raises a warning
										// and the query still runs.
										if (JdbcActionCodeI.this.sqlBindingFetchSize == null) {
											tmp = JdbcActionCodeI.this.runtimeContext.DEFAULT_FETCH_SIZE;
										}
										st.setFetchSize(tmp);
									} catch (SQLException e) {
										JdbcActionCodeI.this.write(JdbcActionCodeI.this.sessionName, "JdbcActionCodeI=>NotFetchedResultSetBindI.initResultSet", JdbcActionCodeI.this.actionName + Messages.getString("JdbcActionCodeI.43") + e.getMessage(), 3, JdbcActionCodeI.this.actionLevel, "WARNING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										JdbcActionCodeI.this.addVariableWithULog(JdbcActionCodeI.this.runtimeContext.VAR_PREFIXE + JdbcActionCodeI.this.actionName + JdbcActionCodeI.this.runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_WARNING.getName(), Messages.getString("JdbcActionCodeI.44") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
									ResultSet rs = st.executeQuery(JdbcActionCodeI.this.actionTxtCode);
									resultSets.put(id, rs);
									return rs;
								} catch (SQLException t) {
									closeResultSet(id);
									throw t;
								}
							}

							public synchronized void closeResultSet(String id) throws SQLException {
								ResultSet rs = resultSets.get(id);
								if (rs != null) {
									rs.close();
									resultSets.remove(id);
								}
								try {
									Statement st = statements.get(id);
									if (st != null) {
										st.close();
									}
								} catch (Exception e) {
									JdbcActionCodeI.this.logger.warn("Cannot close statement", e);
								} finally {
									statements.remove(id);
								}
							}

							public synchronized ResultSet getResultSet(String id) {
								return resultSets.get(id);
							}
						};
						rsb.lstParameters.put("SQL_FETCH_SIZE", new Variable("SQL_FETCH_SIZE", String.valueOf(sqlBindingFetchSize), "Integer")); //$NON-NLS-1$ //$NON-NLS-2$
						rsb.lstParameters.put("SELECT_TXT_CODE", new Variable("SELECT_TXT_CODE", actionTxtCode, "String")); //$NON-NLS-1$ //$NON-NLS-2$
						if (getDateAsTimestamp) {
							rsb.lstParameters.put("GET_DATE_AS_TIMESTAMP", new Variable("GET_DATE_AS_TIMESTAMP", "true", "Boolean"));
						}

						aBind.addBindedObject(rsb);
						aBind.setBindActif(true);
						// signalement de connexion du Jdbc action code et du greffon
						aBind.notifyFetch();
						actionContext.notifyIsConnectedBindedAndRunning();

						// verifConsommation() returning -1 makes the method return -1 without an
						// exception.
						if (aBind.verifConsommation() == -1) {
							ret = -1;
						}
						if (actionContext.getIsStopping()) {
							throw new EngineExceptionI("Stopping Action..."); //$NON-NLS-1$
						}
					}
				}
			} else {
				// Si on a des données en ressource partagé, on ne veut pas avoir de resultset en source.
				if (!sqlWaitData) {
					if (sqlNamedObjectList != null && !sqlNamedObjectList.isEmpty()) {
						exposeResultSetAsNamedObjects();
					} else {
						try (Statement stmtSelect = createResultSetStatement(jdbcConnection)) {
							stmtSelect.execute(actionTxtCode);

						}
					}
				}
			}
		} catch (EngineExceptionI e1) {
			throw new EngineExceptionI(e1);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + " : InterruptedException : " + e1.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.45"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.46")); //$NON-NLS-1$
		} catch (Exception e1) {
			write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + " : Exception : " + e1.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Error : " + e1.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ret = -1;
			throw new EngineExceptionI(e1);
		}
		return ret;
	}

	/**
	 * Each declared name gets its own execution of the query. The statement is closed only after
	 * every name reports completed, so the result sets stay open while they are consumed.
	 */
	private void exposeResultSetAsNamedObjects() throws Exception {
		// One statement per name: executing again on the same statement would close the result
		// set handed out before.
		List<Statement> statements = new ArrayList<Statement>();
		try {
			for (String namedObject : sqlNamedObjectList) {
				Statement stmtSelect = createResultSetStatement(jdbcConnection);
				statements.add(stmtSelect);
				try {
					stmtSelect.setFetchSize(sqlBindingFetchSize != null
						? sqlBindingFetchSize
						: runtimeContext.DEFAULT_FETCH_SIZE);
				} catch (SQLException e) {
					write(sessionName, "JdbcActionCode=>executeSrcBindedSelect", actionName + Messages.getString("JdbcActionCodeI.43") + e.getMessage(), 3, actionLevel, "WARNING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_WARNING.getName(), Messages.getString("JdbcActionCodeI.44") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				namedObject = namedObject.trim();
				ResultSet sourceRSet = stmtSelect.executeQuery(actionTxtCode);
				getActionContext().getNamedObjectManager().setObject(namedObject, sourceRSet);
				// The next execution waits until this named object is ready.
				getActionContext().getNamedObjectManager().waitReady(namedObject);
			}

			// Now we wait for the named objects to complete.
			for (String namedObject : sqlNamedObjectList) {
				getActionContext().getNamedObjectManager().waitCompleted(namedObject.trim());
			}
		} finally {
			for (Statement st : statements) {
				st.close();
			}
		}
	}

	/**
	 * Execute le code sans binding : DDL_DML, ou SELECT.
	 * 
	 * @return
	 * @throws EngineExceptionI
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;

		if (actionTxtCode == null) {
			isEmptyCode = true;
		} else if ((actionTxtCode.equals("")) || (StringOperations.isEmptyOrComments(actionTxtCode))) {
			isEmptyCode = true;
		}

		try {
			if (sqlActionType.equals(ACTION_TYPE_DDL_DML)) {
				ret = prepareSetConnection();
				if (ret == 0) {
					ret = executeDdlDml(actionTxtCode);
				}
			} else if (isEmptyCode && !sqlWaitData) {
				write(sessionName, "JdbcActionCode=>executeSimpleCode", actionName + Messages.getString("JdbcActionCodeI.47"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.48")); //$NON-NLS-1$
			} else if (!sqlActionType.equals(ACTION_TYPE_SELECT)) {
				write(sessionName, "JdbcActionCode=>executeSimpleCode", actionName + Messages.getString("JdbcActionCodeI.49"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.50")); //$NON-NLS-1$
			} else {
				ret = executeSrcBindedSelect();
			}
		} catch (EngineExceptionI e) {
			write(sessionName, "JdbcActionCode=>executeSimpleCode", actionName + Messages.getString("JdbcActionCodeI.51") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// An existing CORE_RET_MESS is kept, so the more precise message written by the
			// failing step is not replaced by this generic one.
			if (!existsVariable(VariableType.CORE_RET_MESS.getName())) {
				publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.52") + e.getMessage()); //$NON-NLS-1$
			}
			throw new EngineExceptionI(e);
		}
		jdbcConnection = null;
		return ret;
	}

	/**
	 * <ul>
	 * <ol>
	 * - Prepare le statement du batch pour INSERT, UPDATE ou DELETE.</ol>
	 * 
	 * @return
	 */
	public int prepareDirectBindedFetch(ResultSet rs) throws EngineExceptionI {
		int ret = 0;
		prepare(rs);
		if ((sqlActionType.equals(ACTION_TYPE_INSERT)) || (sqlActionType.equals(ACTION_TYPE_UPDATE)) || (sqlActionType.equals(ACTION_TYPE_DELETE))) {
			write(sessionName, "JdbcActionCode=>prepareDirectBindedFetch", actionName + Messages.getString("JdbcActionCodeI.53") + getSqlBatchSize(), 3, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			batchSize = 0;

			lstColsToBind = getLstTxtCodeBindedParameters(actionTxtCode);

			try {
				if ((sqlActionType.equals(ACTION_TYPE_INSERT)) || (sqlActionType.equals(ACTION_TYPE_UPDATE)) || (sqlActionType.equals(ACTION_TYPE_DELETE))) {
					trgSQLTxtCode = BindExpressionReplacer.replaceBindedExpressions(actionTxtCode);
					// INSERT, UPDATE or DELETE code that is empty or only comments after
					// replacement stops the action before any statement is prepared.
					if (trgSQLTxtCode.getBindedExpression() == null) {
						isEmptyCode = true;
					} else if ((trgSQLTxtCode.getBindedExpression().equals("")) || (StringOperations.isEmptyOrComments(trgSQLTxtCode.getBindedExpression()))) {
						isEmptyCode = true;
					}
					if (isEmptyCode) {
						write(sessionName, "JdbcActionCode=>prepareDirectBindedFetch", actionName + Messages.getString("JdbcActionCodeI.54"), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
						throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.55")); //$NON-NLS-1$
					}
				}
				try {
					ActionCodeTypeI.setAutoCommit(jdbcConnection, isAutoCommit());
				} catch (Exception e2) {
					logger.warn("unexpected", e2);
				}
				
				// The statement is prepared once with the placeholders already replaced. Each
				// record then only binds values to it.
				batchPreparedStatement = jdbcConnection.prepareStatement(trgSQLTxtCode.getBindedExpression());

				// Définition parameter meta data:
				try {
					// Some drivers do not support parameter metadata. In that case binding goes on
					// without it and only a warning is logged.
					binder.setParameterMetadata(batchPreparedStatement.getParameterMetaData());
				} catch (Exception e) {
					getActionCodeLogger().warn("JdbcActionCodeI getParameterMetaData function not Supported", e);
				}
				binder.setGetDateAsTimestamp(getDateAsTimestamp);
				binder.setSetNVarcharAsNVarchar(setNVarcharAsVarchar);
				binder.setDisableImplicitConversion(disableImplicitConversion);
			} catch (SQLException e) {
				write(sessionName, "JdbcActionCode=>prepareDirectBindedFetch", actionName + " : SQL Exception : " + e.getMessage(), 1, actionLevel, "ERROR");
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "Error : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new EngineExceptionI(e);
			}
		}
		write(sessionName, "JdbcActionCode=>prepareDirectBindedFetch", actionName + " : OK", 3, actionLevel, "INFO");
		return ret;
	}

	private int getSqlBatchSize() {
		// The batch size is read once and cached. 0 means each record is run with executeUpdate
		// instead of being batched.
		if (sqlBatchSize == null) {

			try {
				sqlBatchSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_BATCH_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {// Si le paramètre n'est pas défini : taille du serveur, sinon taille par défaut
				if (sqlServerBatchSize != -1) {
					sqlBatchSize = sqlServerBatchSize;
				} else {
					sqlBatchSize = runtimeContext.DEFAULT_BATCH_SIZE;
				}
			}

		}
		return sqlBatchSize;
	}

	public int prepare(ResultSet rs) throws EngineExceptionI {
		// SQL_MULTI_QUERYS wins when set. SQL_MULTI_QUERIES is used only as its default, and both
		// default to false.
		multiQuery = getLocalBooleanBindedParameter(rs, "SQL_MULTI_QUERYS",
				getLocalBooleanBindedParameter(rs, "SQL_MULTI_QUERIES", false));
		multiQuerySeparators = getLocalStringBindedParameter(rs, "SQL_MULTI_QUERYS_SEPARATORS", ";");
		multiQueryExclusionsRules = getLocalStringBindedParameter(rs, "SQL_MULTI_QUERYS_EXCLUSION_PATTERNS", "--|\n;/\\*|\\*/;'");

		String tmp = getLocalStringBindedParameter(rs, "SQL_DISABLE_NB_ROWS_STATISTIC", "false");
		if (tmp.equals("false")) {
			sqlDisableNbRowsStatistic = false;
		} else if (tmp.equals("true")) {
			sqlDisableNbRowsStatistic = true;
		} else {
			// liste des positions de requêtes exclues du comptage
			sqlDisableNbRowsStatistic = false;
			try {
				// Positions may be separated by space, comma or semicolon, for example "1,3" gives
				// {1,3}. A value that does not parse stops the loop; positions already added are
				// kept.
				String[] ss = tmp.split("[ ,;]+");
				for (String str : ss) {
					int i = Integer.parseInt(str.trim());
					sqlDisableNbRowsStatisticPosition.add(i);
				}
			} catch (Exception e) {
				logger.warn("unexpected", e);

			}
		}

		return 0;
	}

	/**
	 * <ul>
	 * <ol>
	 * - Lit les paramètres de l'action, et ouvre la connexion si ce n'est pas un DDL_DML.</ol>
	 * <ol>
	 * - Si erreur, exception.</ol>
	 * 
	 * @return ret
	 */
	public int prepareExecuteCode() throws EngineExceptionI {
		int ret = 0;

		// prepare is called with a null ResultSet, so the multi-query and statistic settings come
		// from plain parameters rather than from a source row.
		prepare(null);
		// Valeur dans typeStatistiques
		typeStatistiques = getLocalStringBindedParameter(null, "SQL_ACTION_TYPE_STAT", null); //$NON-NLS-1$

		try {
			// Stockage de la valeur du paramètre
			sqlActionType = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_ACTION_TYPE"); //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			write(sessionName, "JdbcActionCode=>prepareExecuteCode", actionName + Messages.getString("JdbcActionCodeI.56") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.57") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.58"), e); //$NON-NLS-1$
		}
		// on ne va ouvrir la connection que si ce n'est pas un DDL DML
		if (!(sqlActionType.equals(ACTION_TYPE_DDL_DML))) {
			write(sessionName, "JdbcActionCode=>prepareExecuteCode", actionName + Messages.getString("JdbcActionCodeI.59") + sqlActionType, 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			try {
				connectionName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>prepareExecuteCode", actionName + Messages.getString("JdbcActionCodeI.60") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.61") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.62"), e); //$NON-NLS-1$
			}

			// Regarde si en attente des données dans le paramètre de config
			try {
				sqlWaitData = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_WAIT_DATA"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}

			try {
				sqlWaitPollint = getLongParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_WAIT_POLL_INTERVAL"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}

			try {
				sqlWaitTimeout = getLongParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_WAIT_TIMEOUT"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}
			// A timeout of -1, the field default, means wait forever. Long.MAX_VALUE is used for
			// it, which is why isTimeOut compares in BigInteger.
			if (sqlWaitTimeout == -1) {
				sqlWaitTimeout = Long.MAX_VALUE;
			}

			try {
				sqlWaitNbRows = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_WAIT_NB_ROWS"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}

			try {
				sqlWaitCountSelect = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_WAIT_COUNT_SELECT"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}

			try {
				// gestion de noms multiples
				String tmp = getLocalStringParameter("SQL_DECLARE_NAMED_OBJECTS");
				if (tmp != null) {
					// Names are split on ';' and trimmed only as a whole here. Each name is
					// trimmed again when used. Arrays.asList gives a fixed-size list.
					sqlNamedObjectList = Arrays.asList(tmp.trim().split(";"));
				}
			} catch (Exception e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}

			try {

				ret = prepareSetConnection();
				if (ret == 0) {
					jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
					try {
						ActionCodeTypeI.setAutoCommit(jdbcConnection, isAutoCommit());
					} catch (SQLException e) {
						logger.warn("unexpected", e); //$NON-NLS-1$
					}

					binder.setSetDateAsTimestamp(setDateAsTimestamp);

					ret = 0;
				}
			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>prepareExecuteCode", actionName + Messages.getString("JdbcActionCodeI.63") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("JdbcActionCodeI.64") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				throw new EngineExceptionI(Messages.getString("JdbcActionCodeI.65"), e); //$NON-NLS-1$
			}

			write(sessionName, "JdbcActionCode=>prepareExecuteCode", actionName + Messages.getString("JdbcActionCodeI.66") + sqlActionType, 2, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		return ret;
	}

	public int finalizeExecuteCode(boolean withError) throws EngineExceptionI {
		int ret = 0;

		// Fermeture de la connection.
		doCloseConnection(!withError);

		write(sessionName, "JdbcActionCode=>finalizeExecuteCode", actionName + Messages.getString("JdbcActionCodeI.67") + sqlNbRows, 1, actionLevel, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		publishCumulativeStatistiques(true);

		// The binder is cleared and dropped here, so the action code cannot bind further rows
		// after this call.
		if(binder!=null)
		{
			binder.clear();
			binder = null;
		}

		jdbcConnection = null;
		return ret;
	}

	long	sqlNbRowsTotal	= 0;

	/**
	 * sqlNbRows is moved into the running total and reset, so each call publishes the cumulative
	 * count without counting rows twice. SQL_NB_ROWS is never published for SELECT.
	 * SQL_STAT_<type> is published even when the row statistic is disabled.
	 */
	void publishCumulativeStatistiques(boolean last) {
		sqlNbRowsTotal += sqlNbRows;
		sqlNbRows = 0;

		if (!sqlDisableNbRowsStatistic) {
			if ((sqlActionType != null) && (!sqlActionType.equals(ACTION_TYPE_SELECT))) {
				publishStatistic("SQL_NB_ROWS", sqlNbRowsTotal, last); //$NON-NLS-1$
			}
		}
		if (typeStatistiques != null) {

			publishStatistic("SQL_STAT_" + typeStatistiques, sqlNbRowsTotal, last); //$NON-NLS-1$
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zenriza.engine.action.common.IAutomaticSemaphore#getDefaultSemaphoreName()
	 */
	public String getDefaultSemaphoreName() {
		String transactionType = "AUTOCOMMIT"; //$NON-NLS-1$
		try {
			transactionType = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE"); //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			logger.debug("unexpected", e); //$NON-NLS-1$
		}
		// Only COMMIT and NOCOMMIT transactions share a semaphore, named "connection/transaction".
		// For example connection C1 with no transaction name gives "C1/T1". AUTOCOMMIT, also the
		// default when the type cannot be read, needs none.
		if ((KeyWord.COMMIT_MODE.COMMIT.name().equals(transactionType)) || (KeyWord.COMMIT_MODE.NOCOMMIT.name().equals(transactionType))) {
			String transactionName = "T1";
			try {
				transactionName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME"); //$NON-NLS-1$
			} catch (Exception ex) {
				logger.debug("unexpected", ex); //$NON-NLS-1$
			}
			String connectionName = null;
			try {
				connectionName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				logger.debug("unexpected", e); //$NON-NLS-1$
			}
			return connectionName + "/" + transactionName; //$NON-NLS-1$
		} else {
			// si la transaction est en autocommit, le nom du semaphore est à null;
			return null;
		}
	}

}
