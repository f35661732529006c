/*
 * Base class of the engine's action codes, holding the state an action shares across its
 * lifecycle: its name and contexts, its JDBC connection settings and the totals it publishes.
 * Parameters are read as session variables under the action's own path, optionally overridden by
 * overload properties, resolved for ${...} references, then bound to the current source row when a
 * ResultSet is given. The lifecycle methods here return 0 and do nothing, for subclasses to
 * override. The file actions use the same helpers to record each handled file, either in the file
 * table through jdbcConnection or in the rows sent to a bound target. setContexts must run before
 * any parameter, variable or log method, since they all read engineContext and actionName.
 */
package com.zenriza.engine.action.common;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.impl.ActionContext;
import com.zenriza.engine.core.impl.SessionContext;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.zenriza.engine.secret.SecretValue;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;

/**
 * Mother class of every action code. The engine creates the action, hands it its contexts with
 * {@link #setContexts}, then runs either the simple lifecycle (prepareSimpleExecuteCode,
 * executeSimpleCode, finalizeSimpleExecuteCode) or, for the target of a bind, executeDirectBindedFetch
 * once per source row and finalizeDirectBindedFetch.<br>
 * Parameters of an action are the variables {@code <action>/<NAME>} of its session.
 */
public class ActionCodeTypeI {

	/** Table where the file actions record the files they handled. */
	public static final String FILE_TABLE = "IND_SESSION_FILE_OP_LST";

	/**
	 * Order must match the array built in fileRow, since insertFileRow and the bound statement
	 * fill columns by position.
	 */
	private static final String FILE_COLUMNS = "SESS_ID, SESS_NAME, ACT_ID, ACT_NAME, ACT_ITER, FILE_ID, FILE_OPERATION, "
			+ "FILE_FROM_DIR, FILE_FROM_FILE, FILE_TO_DIR, FILE_TO_FILE, FILE_DIR, FILE_OPERATION_DATE, FILE_SIZE, "
			+ "FILE_LAST_MODIFIED, FILE_CAN_EXECUTE, FILE_CAN_READ, FILE_CAN_WRITE, FILE_IS_DIRECTORY, FILE_IS_HIDDEN";

	/** Values are given in clear in the delivery: none comes from an external secret store. */
	private static final ISecretContext SECRET_CONTEXT = () -> false;

	protected String actionCodeName;
	protected String actionClassName = getClass().getSimpleName();
	public String actionName;
	protected String actionTxtCode;
	protected String sessionName;
	protected int actionLevel;
	protected boolean bNullCodeAllowed;

	/**
	 * A default instance until setContexts replaces it with the session's own.
	 */
	protected RuntimeContext runtimeContext = new RuntimeContext();
	public ISessionContext engineContext;
	protected IActionContext actionContext;
	protected Logger logger = LogManager.getLogger(getClass());

	protected String connectionName = "";
	protected String sqlTransName = "T1";
	protected String sqlTransType = "AUTOCOMMIT";
	/**
	 * -1 leaves the connection's isolation level untouched in setConnection.
	 */
	protected int sqlTransactionIsolation = -1;
	protected Connection jdbcConnection;
	protected String sqlSchemaName = "";
	protected boolean isRdbmsLinked;
	/**
	 * Set by the engine with setSqlBindingFetchSize; null when no fetch size was given.
	 */
	protected Integer sqlBindingFetchSize;
	/**
	 * -1 until setConnection reads the connection definition; stays -1 when the definition has no
	 * batchSize or fetchSize entry.
	 */
	protected int sqlServerBatchSize = -1;
	protected int sqlServerFetchSize = -1;
	protected boolean disableImplicitConversion;
	protected boolean getDateAsTimestamp;
	protected boolean setDateAsTimestamp;
	protected boolean setNVarcharAsVarchar;
	protected String numericType = "NUMERIC";
	protected String varcharType = "VARCHAR";
	protected int varcharSize = 255;
	/**
	 * Markers around the column names that bind replaces with values of the current row.
	 */
	protected String objectStartDelimiter = BindExpressionReplacer.START;
	protected String objectEndDelimiter = BindExpressionReplacer.END;

	/**
	 * Volatile because stopAction can be called from a thread other than the one running the
	 * action, which polls it in interruptedException.
	 */
	private volatile boolean stoppingAction;
	private boolean autoCommit = true;
	/**
	 * Parameters that take priority over session variables for names under the action's path; null
	 * when none.
	 */
	private Properties overLoadParameters;
	private ResultSet currentRSet;
	/** AUTOCOMMIT connections opened by this action, by connection/transaction name. */
	private final Map<String, Connection> autoCommitConnections = new HashMap<String, Connection>();
	/** Sums of the cumulative publications of this action, by variable name. */
	private final Map<String, Long> cumulativeTotals = new LinkedHashMap<String, Long>();

	public ActionCodeTypeI() {
	}

	public ActionCodeTypeI(String actionCodeName, boolean bNullCodeAllowed) {
		this.actionCodeName = actionCodeName;
		this.bNullCodeAllowed = bNullCodeAllowed;
	}

	// ---------------------------------------------------------------- lifecycle

	public void setContexts(String aName, IActionContext aActionContext, ISessionContext aSessionContext)
			throws EngineExceptionI {
		actionName = aName;
		actionContext = aActionContext;
		engineContext = aSessionContext;
		// The casts need the concrete SessionContext and ActionContext; any other implementation
		// fails here with a ClassCastException.
		SessionContext session = (SessionContext) aSessionContext;
		sessionName = session.getSessionName();
		runtimeContext = session.getRuntimeContext();
		actionLevel = ((ActionContext) aActionContext).getActionLevel();
		actionTxtCode = ((ActionContext) aActionContext).getCode();
	}

	public int prepareExecuteCode() throws EngineExceptionI {
		return 0;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return 0;
	}

	public int executeSimpleCode() throws EngineExceptionI {
		return 0;
	}

	public int finalizeSimpleExecuteCode() throws EngineExceptionI {
		// By default the simple lifecycle ends with the same finalization as the general one.
		return finalizeExecuteCode();
	}

	public int prepareDirectBindedFetch(ResultSet rs) throws EngineExceptionI {
		return 0;
	}

	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws Exception {
		return 0;
	}

	public int finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
		return 0;
	}

	public void finalizeBadDirectBindedFetch() throws EngineExceptionI {
	}

	public int finalizeExecuteCode() throws EngineExceptionI {
		return 0;
	}

	public int finalizeExecuteCode(boolean withError) throws EngineExceptionI {
		return 0;
	}

	public void stopAction(Thread th) {
		setStoppingAction(true);
		// Interrupting the thread wakes it from blocking calls; the flag also stops loops that
		// only poll interruptedException.
		if (th != null) {
			th.interrupt();
		}
	}

	public void setStoppingAction(boolean stopping) {
		stoppingAction = stopping;
	}

	public boolean getStoppingAction() {
		return stoppingAction;
	}

	public void interruptedException() throws InterruptedException {
		// isInterrupted does not clear the thread's flag, so later checks still see the stop.
		if (stoppingAction || Thread.currentThread().isInterrupted()) {
			throw new InterruptedException(actionName + " : stopped");
		}
	}

	public ResultSet getCurrentRSet() {
		return currentRSet;
	}

	/** Set by the engine to the source rows of a bound target. */
	public void setCurrentRSet(ResultSet rs) {
		currentRSet = rs;
	}

	/** The action's code text, as given by the delivery; it is not null for a bNullCodeAllowed action. */
	public String getActionTxtCode() {
		return actionTxtCode;
	}

	public boolean isNullCodeAllowed() {
		return bNullCodeAllowed;
	}

	public void setSqlBindingFetchSize(Integer fetchSize, boolean dateAsTimestamp) {
		sqlBindingFetchSize = fetchSize;
		// Once set, date-as-timestamp stays on; a later call with false does not turn it off.
		getDateAsTimestamp = getDateAsTimestamp || dateAsTimestamp;
	}

	// ---------------------------------------------------------------- contexts and logs

	public IActionContext getActionContext() {
		return actionContext;
	}

	public Logger getActionCodeLogger() {
		return logger;
	}

	public void write(String sessionName, String classAndMethod, String message, int level, int actionLevel,
			String type) {
		// Before setContexts engineContext is null and the message is dropped.
		if (engineContext != null) {
			((SessionContext) engineContext).log(level, type, classAndMethod + " : " + message);
		}
	}

	public void debugLog(String method, String message, int level, String type) {
		write(sessionName, actionClassName + "=>" + method, actionName + " : " + message, level, actionLevel, type);
	}

	public void logSqlException(SQLException e) {
		// Walks the whole chain of next exceptions, since drivers often put the real cause after
		// the first.
		for (SQLException s = e; s != null; s = s.getNextException()) {
			debugLog("logSqlException", s.getSQLState() + " " + s.getErrorCode() + " " + s.getMessage(), 0, "ERROR");
		}
	}

	// ---------------------------------------------------------------- parameters

	private String localPath(String name) {
		// Builds prefix + action name + path suffix + name, the path under which the action's
		// parameters and published variables live; an empty name gives the action's own prefix.
		return runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + name;
	}

	/** The value of the variable at fullPath with its ${...} references resolved, or null when missing. */
	private String value(String fullPath) {
		String local = localPath("");
		// Overloads apply only to paths under this action's prefix and are keyed by the name after
		// it, so a path of another action always reads the session variable.
		if (overLoadParameters != null && fullPath.startsWith(local)) {
			String o = overLoadParameters.getProperty(fullPath.substring(local.length()));
			if (o != null) {
				return o;
			}
		}
		IVariable v = engineContext.getVariable(engineContext.resolveVariableName(fullPath, actionName));
		// A missing variable and a variable with a null value both give null, which required turns
		// into an error and the defaulted getters into their default.
		if (v == null || v.getValue() == null) {
			return null;
		}
		return engineContext.transformVariableExpression(actionName, v.getValue());
	}

	private String bind(ResultSet rs, String value) throws EngineExceptionI {
		// Without a row, or without a value, nothing is bound and the value comes back unchanged.
		if (rs == null || value == null) {
			return value;
		}
		try {
			return BindExpressionReplacer.replaceBindedExpressions(rs, value, objectStartDelimiter, objectEndDelimiter,
					this);
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	private String required(ResultSet rs, String fullPath) throws EngineExceptionI {
		String v = bind(rs, value(fullPath));
		// Only a missing value fails; an empty string passes, so the typed getters below can still
		// return null for it.
		if (v == null) {
			throw new EngineExceptionI(actionName + " : parameter " + fullPath + " is not set");
		}
		return v;
	}

	private static Integer toInteger(String v, Integer def) throws EngineExceptionI {
		try {
			// Blank text gives the default and surrounding spaces are trimmed: " 12 " gives 12, ""
			// gives def, "1.5" throws EngineExceptionI.
			return v == null || v.trim().isEmpty() ? def : Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new EngineExceptionI(e);
		}
	}

	private static Long toLong(String v, Long def) throws EngineExceptionI {
		try {
			return v == null || v.trim().isEmpty() ? def : Long.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new EngineExceptionI(e);
		}
	}

	private static Boolean toBoolean(String v, Boolean def) {
		// Any text other than true, in any case, gives false: "yes" gives false, "TRUE" gives
		// true; blank gives the default.
		return v == null || v.trim().isEmpty() ? def : Boolean.valueOf(v.trim());
	}

	public String getStringParameter(String fullPath) throws EngineExceptionI {
		return required(null, fullPath);
	}

	public Integer getIntegerParameter(String fullPath) throws EngineExceptionI {
		return toInteger(required(null, fullPath), null);
	}

	public Long getLongParameter(String fullPath) throws EngineExceptionI {
		return toLong(required(null, fullPath), null);
	}

	public Boolean getBooleanParameter(String fullPath) throws EngineExceptionI {
		return toBoolean(required(null, fullPath), null);
	}

	public String getStringBindedParameter(ResultSet rs, String fullPath) throws EngineExceptionI {
		return required(rs, fullPath);
	}

	public Integer getIntegerBindedParameter(ResultSet rs, String fullPath) throws EngineExceptionI {
		return toInteger(required(rs, fullPath), null);
	}

	public Boolean getBooleanBindedParameter(ResultSet rs, String fullPath) throws EngineExceptionI {
		return toBoolean(required(rs, fullPath), null);
	}

	public String getLocalStringParameter(String name) throws EngineExceptionI {
		return required(null, localPath(name));
	}

	public String getLocalStringParameter(String name, String defaultValue) throws EngineExceptionI {
		String v = value(localPath(name));
		// The default replaces only a missing value; an empty string is returned as it is.
		return v == null ? defaultValue : v;
	}

	public Integer getLocalIntegerParameter(String name) throws EngineExceptionI {
		return toInteger(required(null, localPath(name)), null);
	}

	public Boolean getLocalBooleanParameter(String name, Boolean defaultValue) throws EngineExceptionI {
		return toBoolean(value(localPath(name)), defaultValue);
	}

	public String getLocalStringBindedParameter(ResultSet rs, String name) throws EngineExceptionI {
		return required(rs, localPath(name));
	}

	public String getLocalStringBindedParameter(ResultSet rs, String name, String defaultValue)
			throws EngineExceptionI {
		String v = bind(rs, value(localPath(name)));
		return v == null ? defaultValue : v;
	}

	public Integer getLocalIntegerBindedParameter(ResultSet rs, String name) throws EngineExceptionI {
		return toInteger(required(rs, localPath(name)), null);
	}

	public Integer getLocalIntegerBindedParameter(ResultSet rs, String name, Integer defaultValue)
			throws EngineExceptionI {
		return toInteger(bind(rs, value(localPath(name))), defaultValue);
	}

	public Long getLocalLongBindedParameter(ResultSet rs, String name, Long defaultValue) throws EngineExceptionI {
		return toLong(bind(rs, value(localPath(name))), defaultValue);
	}

	public Boolean getLocalBooleanBindedParameter(ResultSet rs, String name) throws EngineExceptionI {
		return toBoolean(required(rs, localPath(name)), null);
	}

	public Boolean getLocalBooleanBindedParameter(ResultSet rs, String name, Boolean defaultValue)
			throws EngineExceptionI {
		return toBoolean(bind(rs, value(localPath(name))), defaultValue);
	}

	public ISecretValue getLocalSecretBindedParameter(ResultSet rs, String name, String defaultValue)
			throws EngineExceptionI {
		return new SecretValue(getLocalStringBindedParameter(rs, name, defaultValue));
	}

	public ISecretValue getLocalFinalSecretBindedCode(ResultSet rs, String code) throws EngineExceptionI {
		// Without a row the code is wrapped unchanged, with no binding.
		return new SecretValue(rs == null ? code : getFinalBindedCode(rs, code));
	}

	public String getLocalPasswordParameter(ResultSet rs, String encName, String plainName) throws EngineExceptionI {
		String v = getLocalStringBindedParameter(rs, encName, null);
		// The encrypted name is read first; only when it is missing is the plain name read, and
		// then it is required.
		return v != null ? v : getLocalStringBindedParameter(rs, plainName);
	}

	public String getLocalPasswordParameter(ResultSet rs, String encName, String plainName, String defaultValue)
			throws EngineExceptionI {
		String v = getLocalStringBindedParameter(rs, encName, null);
		return v != null ? v : getLocalStringBindedParameter(rs, plainName, defaultValue);
	}

	/** The action's parameters whose name matches nameRegex, by name, with their bound values. */
	public Map<String, Object> getAllBindedParameter(ResultSet rs, String nameRegex)
			throws EngineExceptionI, SQLException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		String prefix = localPath("");
		for (Variable v : engineContext.getAllCopiedVariables().values()) {
			// The regex must match the whole name after the action's prefix, as String.matches
			// does; values may be null for variables without a value.
			if (v.getName().startsWith(prefix) && v.getName().substring(prefix.length()).matches(nameRegex)) {
				result.put(v.getName().substring(prefix.length()), bind(rs, value(v.getName())));
			}
		}
		return result;
	}

	/** The given parameters replace the action's own until clearOverLoadParameters. */
	public void fillOverLoadParameters(Properties overload) {
		// The Properties object itself is kept, so later changes to it are seen by value until
		// clearOverLoadParameters.
		overLoadParameters = overload;
	}

	public void clearOverLoadParameters() {
		overLoadParameters = null;
	}

	public boolean isEncrypted() {
		return false;
	}

	// ---------------------------------------------------------------- binding

	public String getFinalBindedCode(ResultSet rs, String code) throws EngineExceptionI {
		return bind(rs, code);
	}

	public List<String> getLstTxtCodeBindedParameters(String code) {
		return BindExpressionReplacer.getLstTxtCodeBindedParameters(code, objectStartDelimiter, objectEndDelimiter);
	}

	// ---------------------------------------------------------------- variables

	public void addVariableWithULog(String path, String value, String type, boolean flag) {
		String name = engineContext.resolveVariableName(path, actionName);
		// A resolved short name starting with CORE_ is moved under the action's own path, so core
		// return values stay attached to this action.
		if (!name.contains("/") && name.startsWith("CORE_")) {
			name = localPath(name);
		}
		((SessionContext) engineContext).setVariable(name, value, type);
		write(sessionName, actionClassName, name + " = " + value, 2, actionLevel, "INFO");
	}

	public void publishVariable(String name, Object value, String type, boolean flag) {
		// A null value is published as null, not as the text "null".
		addVariableWithULog(localPath(name), value == null ? null : value.toString(), type, flag);
	}

	public void publishVariable(String name, Object value, String type) {
		publishVariable(name, value, type, false);
	}

	public void publishVariable(String name, Object value) {
		// Integer and Long keep their type, every other Number (Short, Double, BigDecimal...) is
		// published as Double, and anything else as String.
		String type = value instanceof Integer ? "Integer"
				: value instanceof Long ? "Long"
						: value instanceof Boolean ? "Boolean" : value instanceof Number ? "Double" : "String";
		publishVariable(name, value, type, false);
	}

	/**
	 * Adds value (a number or its text) to the sum of this action's earlier cumulative publications of
	 * name, and publishes that sum; a plain publication of the same name in between does not count.
	 */
	public void publishCumulativeVariable(String name, Object value, String type, boolean flag) {
		// Locked on the shared session context so concurrent publications from this action add up
		// in order. Example: values 3 then "5" publish 3 then 8; text that is not a whole number
		// throws NumberFormatException.
		synchronized (engineContext) {
			long total = cumulativeTotals.getOrDefault(name, 0L) + Long.parseLong(String.valueOf(value).trim());
			cumulativeTotals.put(name, total);
			publishVariable(name, total, type, flag);
		}
	}

	/** Publishes the running total of a statistic; last is true for the final call. */
	public void publishStatistic(String name, long value, boolean last) {
		publishVariable(name, value, "Long", false);
	}

	public boolean existsVariable(String name) {
		// Checks the action's local path directly, without resolveVariableName or overload
		// properties.
		return engineContext.getVariable(localPath(name)) != null;
	}

	// ---------------------------------------------------------------- secrets

	public <T> T secret(ISecretStatement<T> statement) throws EngineExceptionI {
		try {
			// An EngineExceptionI from the statement passes through as it is; any other Throwable,
			// Errors included, is wrapped in one.
			return statement.execute(SECRET_CONTEXT);
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Throwable t) {
			throw new EngineExceptionI(t);
		}
	}

	// ---------------------------------------------------------------- JDBC

	/** The session's connection for (connection, transaction); shared unless AUTOCOMMIT. */
	public Connection setConnection(String connectionName, String transName, String transType)
			throws EngineExceptionI {
		SessionContext session = (SessionContext) engineContext;
		// A null transaction type counts as AUTOCOMMIT.
		boolean auto = transType == null || "AUTOCOMMIT".equals(transType);
		// AUTOCOMMIT connections are cached by "connection/transaction" and reused while open; a
		// closed one is replaced. Other transaction types ask the session every time.
		Connection c = auto ? autoCommitConnections.get(connectionName + "/" + transName) : null;
		try {
			if (c == null || c.isClosed()) {
				c = session.getConnection(connectionName, transName, transType);
				if (auto) {
					autoCommitConnections.put(connectionName + "/" + transName, c);
				}
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
		Map<String, String> def = session.getConnectionDefinition(connectionName);
		// Read on every call, so they follow the last connection set; a non-numeric entry throws
		// NumberFormatException.
		sqlServerBatchSize = Integer.parseInt(def.getOrDefault("batchSize", "-1"));
		sqlServerFetchSize = Integer.parseInt(def.getOrDefault("fetchSize", "-1"));
		try {
			// Applied only when an isolation level was chosen, and again on each call, including
			// to a reused connection.
			if (sqlTransactionIsolation != -1) {
				c.setTransactionIsolation(sqlTransactionIsolation);
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
		return c;
	}

	public void closeConnection(String connectionName, String transName, String transType, boolean commit) {
		((SessionContext) engineContext).releaseConnection(connectionName, transName, transType,
				jdbcConnection != null ? jdbcConnection : autoCommitConnections.get(connectionName + "/" + transName),
				commit);
	}

	/** Called by the engine when the action ends: closes the AUTOCOMMIT connections it left open. */
	public void releaseConnections() {
		for (Map.Entry<String, Connection> e : autoCommitConnections.entrySet()) {
			((SessionContext) engineContext).releaseConnection(e.getKey(), null, "AUTOCOMMIT", e.getValue(), false);
		}
		// Cleared so a second call releases nothing twice and setConnection opens fresh
		// connections.
		autoCommitConnections.clear();
	}

	public void setStandardConnectionParameters(ResultSet rs) throws EngineExceptionI {
		connectionName = getLocalStringBindedParameter(rs, "SQL_CONNECTION", "");
		sqlTransName = getLocalStringBindedParameter(rs, "SQL_TRANSACTION_NAME", "T1");
		sqlTransType = getLocalStringBindedParameter(rs, "SQL_TRANSACTION_TYPE", "AUTOCOMMIT");
		sqlSchemaName = getLocalStringBindedParameter(rs, "SQL_SCHEMA_NAME", "");
		// A schema such as DWH becomes "DWH." so it can be put straight before table names; an
		// empty schema stays empty and adds nothing.
		if (!sqlSchemaName.isEmpty()) {
			sqlSchemaName += ".";
		}
	}

	public void setTransactionAndCommit(String transType, boolean isSelect) throws EngineExceptionI {
		sqlTransType = transType == null ? "AUTOCOMMIT" : transType;
		// The transaction type set here decides autoCommit.
		autoCommit = isTransactionAutoCommit();
	}

	public boolean isTransactionAutoCommit() {
		return "AUTOCOMMIT".equals(sqlTransType);
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	/** A connection of the action's own, opened from a JDBC driver class, URL, user and password. */
	public static Connection openConnection(String driver, String url, String user, String password)
			throws EngineExceptionI {
		try {
			// Loading the driver class lets DriverManager find drivers that register only when
			// loaded.
			Class.forName(driver);
			return java.sql.DriverManager.getConnection(url, user, password);
		} catch (ClassNotFoundException | SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	public static void setAutoCommit(Connection c, boolean autoCommit) throws SQLException {
		// setAutoCommit is called only on a change, since on some drivers it commits the open
		// transaction.
		if (c.getAutoCommit() != autoCommit) {
			c.setAutoCommit(autoCommit);
		}
	}

	public Statement createResultSetStatement(Connection c) throws SQLException {
		return c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public boolean existsTable(Connection c, String schema, String table) throws EngineExceptionI {
		// A null connection or schema falls back to the action's own; the trailing dot added by
		// setStandardConnectionParameters is removed.
		Connection conn = c == null ? jdbcConnection : c;
		String s = schema == null ? sqlSchemaName : schema;
		s = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Tries the name as given, then in upper and lower case, since databases store
			// unquoted names in different cases; the first match wins.
			for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
				// An empty schema is passed as null, so the search is not narrowed by schema.
				try (ResultSet rs = md.getTables(null, s.isEmpty() ? null : s, t, null)) {
					if (rs.next()) {
						return true;
					}
				}
			}
			return false;
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	public boolean existsFileTable() throws EngineExceptionI {
		return existsTable(jdbcConnection, sqlSchemaName, FILE_TABLE);
	}

	public void createFileTable() throws EngineExceptionI {
		// Every text column uses varcharType with varcharSize unless it has a fixed width; flags
		// are VARCHAR(5) to hold "true" or "false".
		String v = varcharType + "(" + varcharSize + ")";
		String sql = "CREATE TABLE " + sqlSchemaName + FILE_TABLE + " (SESS_ID " + varcharType + "(50), SESS_NAME " + v
				+ ", ACT_ID " + varcharType + "(50), ACT_NAME " + v + ", ACT_ITER " + numericType + "(10), FILE_ID "
				+ numericType + "(10), FILE_OPERATION " + varcharType + "(50), FILE_FROM_DIR " + v
				+ ", FILE_FROM_FILE " + v + ", FILE_TO_DIR " + v + ", FILE_TO_FILE " + v + ", FILE_DIR " + v
				+ ", FILE_OPERATION_DATE " + varcharType + "(30), FILE_SIZE " + numericType + "(19), FILE_LAST_MODIFIED "
				+ numericType + "(19), FILE_CAN_EXECUTE " + varcharType + "(5), FILE_CAN_READ " + varcharType
				+ "(5), FILE_CAN_WRITE " + varcharType + "(5), FILE_IS_DIRECTORY " + varcharType
				+ "(5), FILE_IS_HIDDEN " + varcharType + "(5))";
		try (Statement st = jdbcConnection.createStatement()) {
			st.executeUpdate(sql);
			// Committed when the connection is not in auto-commit, so the table exists for other
			// connections.
			if (!jdbcConnection.getAutoCommit()) {
				jdbcConnection.commit();
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	/** The values of one row of the file table, in the order of FILE_COLUMNS. */
	private Object[] fileRow(int num, String fromDir, String fromFile, String toDir, String toFile, String operation,
			long fileLength, long lastModified, boolean canExecute, boolean canRead, boolean canWrite,
			boolean isDirectory, boolean isHidden) {
		// FILE_DIR holds the destination folder when there is one, else the source folder.
		String dir = toDir != null ? toDir : fromDir;
		// ACT_ITER counts from 1, as nbExecution + 1; the operation date is formatted with
		// GLOBAL_DATE_FORMAT and the flags become "true" or "false" text.
		return new Object[] { actionContext.getSessionId(), sessionName, actionContext.getActionId(), actionName,
				actionContext.getNbExecution() + 1, num, operation, fromDir, fromFile, toDir, toFile, dir,
				new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT).format(new Date()), fileLength, lastModified,
				String.valueOf(canExecute), String.valueOf(canRead), String.valueOf(canWrite),
				String.valueOf(isDirectory), String.valueOf(isHidden) };
	}

	private Object[] fileRow(int num, String fromDir, String fromFile, String toDir, String toFile, String operation,
			File file, long lastModified) {
		// Size and flags are read from the file now, while lastModified is passed in, so a caller
		// can give a time taken before the file changed.
		return fileRow(num, fromDir, fromFile, toDir, toFile, operation, file.length(), lastModified, file.canExecute(),
				file.canRead(), file.canWrite(), file.isDirectory(), file.isHidden());
	}

	private void insertFileRow(Object[] row) throws EngineExceptionI {
		// One marker per value: the 20 columns of FILE_COLUMNS give 20 markers.
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < row.length; i++) {
			marks.append(",?");
		}
		try (PreparedStatement ps = jdbcConnection.prepareStatement(
				"INSERT INTO " + sqlSchemaName + FILE_TABLE + " (" + FILE_COLUMNS + ") VALUES (" + marks + ")")) {
			for (int i = 0; i < row.length; i++) {
				ps.setObject(i + 1, row[i]);
			}
			ps.executeUpdate();
			// Committed here only for the COMMIT transaction type; other types leave the commit to
			// the caller.
			if ("COMMIT".equals(sqlTransType)) {
				jdbcConnection.commit();
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	public void insertFileInTableFile(int num, String fromDir, String fromFile, String toDir, String toFile,
			String operation, File file, long lastModified) throws EngineExceptionI {
		insertFileRow(fileRow(num, fromDir, fromFile, toDir, toFile, operation, file, lastModified));
	}

	public void insertFileInTableFile(int num, String fromDir, String fromFile, String toDir, String toFile,
			String operation, boolean flag, long fileLength, long lastModified, boolean canExecute, boolean canRead,
			boolean canWrite, boolean isDirectory, boolean isHidden) throws EngineExceptionI {
		insertFileRow(fileRow(num, fromDir, fromFile, toDir, toFile, operation, fileLength, lastModified, canExecute,
				canRead, canWrite, isDirectory, isHidden));
	}

	/** A statement whose rows (the columns of the file table) go to the target of this action. */
	public IPreparedStatementToResultSet insertFileInTableFilePrepare() throws EngineExceptionI, SQLException {
		// The cast needs the JDBC implementation of the bound statement created by the action
		// context.
		JdbcPreparedStatementToResultSet ps = (JdbcPreparedStatementToResultSet) actionContext
				.createBindePreparedStatement();
		// Column names are split on ", ", so FILE_COLUMNS must keep that separator.
		ps.setColumnsName(FILE_COLUMNS, ", ");
		return ps;
	}

	public void insertFileInTableFile(IPreparedStatementToResultSet out, int num, String fromDir, String fromFile,
			String toDir, String toFile, String operation, File file, long lastModified)
			throws EngineExceptionI, SQLException, InterruptedException {
		JdbcPreparedStatementToResultSet ps = (JdbcPreparedStatementToResultSet) out;
		Object[] row = fileRow(num, fromDir, fromFile, toDir, toFile, operation, file, lastModified);
		// Values are set by position in FILE_COLUMNS order, the same as the table insert.
		for (int i = 0; i < row.length; i++) {
			ps.setObject(i + 1, row[i]);
		}
		ps.executeUpdate();
	}
}
