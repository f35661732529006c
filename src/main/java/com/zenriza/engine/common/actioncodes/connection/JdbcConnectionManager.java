package com.zenriza.engine.common.actioncodes.connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.impl.SessionContext;
import com.zenriza.engine.core.manager.IActionContext;

/**
 * One JDBC connection of an action, described by the action's parameters {@code <prefix>CONNECTION},
 * {@code <prefix>TRANSACTION_NAME} (T1), {@code <prefix>TRANSACTION_TYPE} (AUTOCOMMIT, COMMIT or
 * NOCOMMIT), {@code <prefix>TRANSACTION_COMMIT_NB}, {@code <prefix>SCHEMA_NAME} and
 * {@code <prefix>BATCH_SIZE}. It is opened through the session's connections, so a COMMIT or NOCOMMIT
 * transaction is shared by name with the other actions.
 */
public class JdbcConnectionManager {

	private final String role;
	private final String paramPrefix;
	private final IActionContext actionContext;
	private final Logger logger;
	private final boolean source;
	private String transactionNameParamName;
	private String transactionTypeParamName;

	private ActionCodeTypeI action;
	private String connectionName;
	private String transactionName;
	private String transactionType;
	private int commitNb;
	private String sqlSchemaName;
	private Integer batchSize;
	private Map<String, String> definition;
	private Connection jdbcConnection;

	public JdbcConnectionManager(String role, String paramPrefix, IActionContext actionContext, Logger logger,
			boolean source) {
		this.role = role;
		this.paramPrefix = paramPrefix;
		this.actionContext = actionContext;
		this.logger = logger;
		this.source = source;
		transactionNameParamName = paramPrefix + "TRANSACTION_NAME";
		transactionTypeParamName = paramPrefix + "TRANSACTION_TYPE";
	}

	public void setTransactionNameParamName(String name) {
		transactionNameParamName = name;
	}

	public void setTransactionTypeParamName(String name) {
		transactionTypeParamName = name;
	}

	/** Reads the connection's parameters for the source row rs (which may be null). */
	public void prepareConnection(ResultSet rs, ActionCodeTypeI action) throws EngineExceptionI {
		this.action = action;
		connectionName = action.getLocalStringBindedParameter(rs, paramPrefix + "CONNECTION", "");
		transactionName = action.getLocalStringBindedParameter(rs, transactionNameParamName, "T1");
		transactionType = action.getLocalStringBindedParameter(rs, transactionTypeParamName, "AUTOCOMMIT");
		commitNb = action.getLocalIntegerBindedParameter(rs, paramPrefix + "TRANSACTION_COMMIT_NB", -1);
		sqlSchemaName = action.getLocalStringBindedParameter(rs, paramPrefix + "SCHEMA_NAME", "");
		if (!sqlSchemaName.isEmpty()) {
			sqlSchemaName += ".";
		}
		batchSize = action.getLocalIntegerBindedParameter(rs, paramPrefix + "BATCH_SIZE", null);
		logger.debug("{} {} connection of {} : {} {}/{}", role, source ? "source" : "target",
				actionContext.getActionName(), connectionName, transactionName, transactionType);
	}

	/** A connection name was given. */
	public boolean exists() {
		return connectionName != null && !connectionName.isEmpty();
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnection() throws EngineExceptionI {
		jdbcConnection = action.setConnection(connectionName, transactionName, transactionType);
		SessionContext session = (SessionContext) action.engineContext;
		definition = session.getConnectionDefinition(connectionName);
		if (batchSize == null || batchSize <= 0) {
			batchSize = Integer.parseInt(definition.getOrDefault("batchSize", "-1"));
			if (batchSize <= 0) {
				batchSize = session.getRuntimeContext().DEFAULT_BATCH_SIZE;
			}
		}
		try {
			ActionCodeTypeI.setAutoCommit(jdbcConnection, isAutoCommit());
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	public Connection getJdbcConnection() {
		return jdbcConnection;
	}

	/** "schema." or "". */
	public String getSqlSchemaName() {
		return sqlSchemaName;
	}

	/** BATCH_SIZE, else the connection's batchSize, else the engine's default; known once connected. */
	public int getSqlServerBatchSize() {
		return batchSize;
	}

	public boolean isSetDateAsTimestamp() {
		return Boolean.parseBoolean(definition.get("setDateAsTimestamp"));
	}

	public boolean isSetNVarcharAsVarchar() {
		return Boolean.parseBoolean(definition.get("setNVarcharAsVarchar"));
	}

	public boolean hasDisableImplicitConversion() {
		return Boolean.parseBoolean(definition.get("disableImplicitConversion"));
	}

	private boolean isAutoCommit() {
		return "AUTOCOMMIT".equals(transactionType);
	}

	/** Commits a COMMIT transaction. */
	public void commit() throws SQLException {
		if (jdbcConnection != null && "COMMIT".equals(transactionType)) {
			jdbcConnection.commit();
		}
	}

	/** Commits a COMMIT transaction every TRANSACTION_COMMIT_NB rows. */
	public void commit(int nbRows) throws SQLException {
		if (commitNb > 0 && nbRows % commitNb == 0) {
			commit();
		}
	}

	/** Releases the connection: closed when AUTOCOMMIT, else kept open for its transaction. */
	public void close() {
		if (jdbcConnection != null) {
			((SessionContext) action.engineContext).releaseConnection(connectionName, transactionName, transactionType,
					jdbcConnection, false);
			jdbcConnection = null;
		}
	}
}
