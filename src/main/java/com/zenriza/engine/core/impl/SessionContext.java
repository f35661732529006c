/*
 * Each action reaches the session through this object: variables are stored by full name and read
 * back through resolveVariableName and transformVariableExpression, and every access to them locks
 * the variables map. JDBC connections come from getConnection and go back through
 * releaseConnection, where AUTOCOMMIT connections are closed and transaction connections are kept
 * under a "name/transName" key. closeAll is the last call of a session: it rolls back and closes
 * the kept connections, then closes the connection managers and the scripting provider.
 */
package com.zenriza.engine.core.impl;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.NamedObjectManager;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;

/**
 * The state of a running session: its variables, its JDBC connections and transactions, its shared
 * connection managers and named objects, and its log.
 */
public class SessionContext implements ISessionContext {

	/**
	 * Group 1 is the path between the braces, with no closing brace inside, so "${~/X}" gives
	 * "~/X".
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	final String deliveryName;
	final String sessionName;
	final String sessionId;
	String configuration;
	int logLevel = 1;
	boolean allowsScriptingErrors;
	/**
	 * The thread that built the context, not the thread that later calls getThreadName.
	 */
	String threadName = Thread.currentThread().getName();
	private final RuntimeContext runtimeContext = new RuntimeContext();
	private final PrintStream out;
	/**
	 * Insertion order is kept, so copies list variables in the order they were first set; every
	 * access locks this map.
	 */
	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
	final Map<String, Map<String, String>> connectionDefinitions = new HashMap<String, Map<String, String>>();
	/**
	 * Holds only COMMIT and NOCOMMIT connections, keyed "connection/transaction", and every access
	 * locks this map.
	 */
	private final Map<String, Connection> transactions = new LinkedHashMap<String, Connection>();
	final Map<String, ConnectionManagerI> connectionManagers = new LinkedHashMap<String, ConnectionManagerI>();
	final NamedObjectManager namedObjectManager = new NamedObjectManager();
	final Map<String, Integer> executions = new HashMap<String, Integer>();
	final List<String> childSessions = new ArrayList<String>();
	private final ReentrantLock connectionLock = new ReentrantLock();
	private final ScriptingEngineProvider scriptingProvider = new ScriptingEngineProvider();
	volatile boolean stopping;

	public SessionContext(String deliveryName, String sessionName, String sessionId, PrintStream out) {
		this.deliveryName = deliveryName;
		this.sessionName = sessionName == null ? deliveryName : sessionName;
		this.sessionId = sessionId == null ? createSessionId() : sessionId;
		this.out = out;
	}

	/** The name of the delivery, the root of its variables. */
	public String getDeliveryName() {
		return deliveryName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public RuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	/** Prints a log line when its level is within the session's log level, and every error. */
	public void log(int level, String type, String message) {
		// With logLevel 1, a level 2 INFO line is dropped, while an ERROR line of any level is
		// printed; locking out stops lines printed by different threads from mixing.
		if (level <= logLevel || "ERROR".equals(type)) {
			synchronized (out) {
				out.println("[" + type + "] " + message);
			}
		}
	}

	// ---------------------------------------------------------------- variables

	public Variable getVariable(String fullName) {
		synchronized (variables) {
			return variables.get(fullName);
		}
	}

	public void setVariable(String name, String value, String type) {
		synchronized (variables) {
			// A new Variable replaces the old one, so its type changes too, and a null type
			// becomes "String".
			variables.put(name, new Variable(name, value, type));
		}
	}

	public String resolveVariableName(String path, String actionName) {
		// With action "A", "~/X" gives "A/X"; with a null action it gives the delivery name
		// followed by "/X".
		if (path.startsWith("~/")) {
			return (actionName == null ? deliveryName : actionName) + path.substring(1);
		}
		if (path.startsWith("${engineName}/")) {
			return deliveryName + path.substring("${engineName}".length());
		}
		if (path.startsWith("/")) {
			return path.substring(1);
		}
		return path;
	}

	/** value with each ${PATH} replaced by its variable's value; unknown references are left as they are. */
	public String transformVariableExpression(String actionName, String value) {
		// Values without "${" skip the regular expression and come back unchanged, null included.
		if (value == null || !value.contains("${")) {
			return value;
		}
		Matcher m = REFERENCE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			IVariable v = getVariable(resolveVariableName(m.group(1), actionName));
			// A "~/" reference missing under the action is looked up again under the delivery
			// name.
			if (v == null && m.group(1).startsWith("~/")) {
				v = getVariable(resolveVariableName(m.group(1), deliveryName));
			}
			// quoteReplacement keeps "$" and "\" in a value from being read as group references,
			// and a variable with a null value leaves the reference text in place.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null || v.getValue() == null ? m.group() : v.getValue()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void addVariable(String name, String actionName, String value, String type, boolean b1, boolean b2) {
		setVariable(resolveVariableName(name, actionName), value, type);
	}

	public Map<String, Variable> getAllCopiedVariables() {
		synchronized (variables) {
			// The map is copied while locked, so callers can iterate without the lock, but the
			// Variable objects are shared with the session.
			return new LinkedHashMap<String, Variable>(variables);
		}
	}

	public String createSessionId() {
		return UUID.randomUUID().toString();
	}

	public void stopSession(String id, boolean b) throws InterruptedException {
		// A different id is ignored and only the flag is set; running actions are left to read it.
		if (sessionId.equals(id)) {
			stopping = true;
		}
	}

	public String getSessionID() {
		return sessionId;
	}

	/** The API of this engine, which runs child sessions in this JVM. */
	public Object getEngineApi() {
		return new EngineServerAPI_V1_2_temp(new EngineServerI(), false);
	}

	public String getThreadName() {
		return threadName;
	}

	public ReentrantLock getConnectionlock() {
		return connectionLock;
	}

	public ScriptingEngineProvider getScriptingProvider() {
		return scriptingProvider;
	}

	// ---------------------------------------------------------------- JDBC

	public Map<String, String> getConnectionDefinition(String name) throws EngineExceptionI {
		Map<String, String> def = connectionDefinitions.get(name);
		if (def == null) {
			throw new EngineExceptionI("Unknown connection: " + name);
		}
		return def;
	}

	/**
	 * A new connection for AUTOCOMMIT; for COMMIT and NOCOMMIT, the connection of the transaction
	 * (connection name, transaction name), opened on first use and kept until the session ends.
	 */
	public Connection getConnection(String name, String transName, String transType) throws EngineExceptionI {
		Map<String, String> def = getConnectionDefinition(name);
		// A null transType counts as AUTOCOMMIT: connection "DB" with transaction "T1" uses the
		// key "DB/T1" only in the other modes.
		boolean auto = transType == null || "AUTOCOMMIT".equals(transType);
		String key = name + "/" + transName;
		synchronized (transactions) {
			Connection c = auto ? null : transactions.get(key);
			try {
				// A transaction connection found closed is opened again and replaces its entry.
				if (c == null || c.isClosed()) {
					if (def.get("driver") != null && !def.get("driver").isEmpty()) {
						Class.forName(def.get("driver"));
					}
					c = DriverManager.getConnection(def.get("url"), def.get("user"), def.get("password"));
					// For COMMIT and NOCOMMIT, auto-commit is off, so work stays pending until a
					// commit here or the rollback in closeAll.
					c.setAutoCommit(auto);
					if (!auto) {
						transactions.put(key, c);
					}
				}
				return c;
			} catch (SQLException | ClassNotFoundException e) {
				throw new EngineExceptionI(e);
			}
		}
	}

	/** Closes an AUTOCOMMIT connection (committing if asked); a transaction's connection stays open. */
	public void releaseConnection(String name, String transName, String transType, Connection c, boolean commit) {
		if (c == null) {
			return;
		}
		try {
			// On a transaction connection, a commit covers all the work of that transaction so
			// far, not just this caller's.
			if (!c.isClosed() && commit && !c.getAutoCommit()) {
				c.commit();
			}
			if (transType == null || "AUTOCOMMIT".equals(transType)) {
				c.close();
			}
		} catch (SQLException e) {
			// Failures are logged as warnings and not thrown, so the caller goes on.
			log(0, "WARNING", "closeConnection " + name + " : " + e.getMessage());
		}
	}

	/** At the end of the session: rolls back and closes the open transactions and connection managers. */
	void closeAll() {
		synchronized (transactions) {
			for (Map.Entry<String, Connection> e : transactions.entrySet()) {
				try {
					if (!e.getValue().isClosed()) {
						try {
							// The finally block closes the connection even when the rollback
							// throws.
							e.getValue().rollback();
						} finally {
							e.getValue().close();
						}
					}
				} catch (SQLException ex) {
					log(0, "WARNING", "close " + e.getKey() + " : " + ex.getMessage());
				}
			}
			// Cleared so that a later getConnection opens new connections instead of returning
			// closed ones.
			transactions.clear();
		}
		synchronized (connectionManagers) {
			for (ConnectionManagerI m : connectionManagers.values()) {
				try {
					m.close();
				} catch (EngineExceptionI e) {
					log(0, "WARNING", "close " + m + " : " + e.getMessage());
				}
			}
			connectionManagers.clear();
		}
		scriptingProvider.close();
	}
}
