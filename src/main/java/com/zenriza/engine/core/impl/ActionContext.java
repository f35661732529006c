/*
 * Holds the state of one action of a session and answers most session-wide questions from its
 * SessionContext, whose maps it guards by synchronizing on them. For bound actions,
 * Session.runItem sets outBind on the source and inBind on each target to the same ActionBind, and
 * fills targetIds before any action runs. The source then creates push statements, which are kept
 * in pushStatements so that runItem can close them when the source ends. It offers its rows
 * through bindWithTarget, which wakes the targets waiting for them.
 */
package com.zenriza.engine.core.impl;

import java.util.ArrayList;
import java.util.List;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.NamedObjectManager;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;

/**
 * The context of one action of a session.
 */
public class ActionContext implements IActionContext {

	private final SessionContext session;
	private final String actionId;
	private final String actionName;
	private final String code;
	private final int actionLevel;
	private final int nbExecution;
	final boolean toleratedError;
	/** The bind this action feeds as a source, and the one it reads as a target. */
	ActionBind outBind;
	ActionBind inBind;
	/**
	 * Filled by Session.runItem with each target's action id before the source runs, so that
	 * createBindePreparedStatement copies the complete list.
	 */
	List<String> targetIds = new ArrayList<String>();
	/**
	 * Closed by Session.runItem once the source action has finished; additions lock the list
	 * because actions run on several threads.
	 */
	final List<JdbcPreparedStatementToResultSet> pushStatements = new ArrayList<JdbcPreparedStatementToResultSet>();

	ActionContext(SessionContext session, String actionId, String actionName, String code, int actionLevel,
			boolean toleratedError) {
		this.session = session;
		this.actionId = actionId;
		this.actionName = actionName;
		this.code = code;
		this.actionLevel = actionLevel;
		this.toleratedError = toleratedError;
		// Contexts for the same action name can be built on parallel threads, so the read and the
		// increment happen under one lock. Example: the first context of "load" gets 0 and leaves
		// 1 in the map, and the second gets 1.
		synchronized (session.executions) {
			Integer n = session.executions.get(actionName);
			nbExecution = n == null ? 0 : n;
			session.executions.put(actionName, nbExecution + 1);
		}
	}

	public String getCode() {
		return code;
	}

	public int getActionLevel() {
		return actionLevel;
	}

	public String getSessionId() {
		return session.sessionId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public int getNbExecution() {
		return nbExecution;
	}

	public int getLogLevel() {
		return session.logLevel;
	}

	public String getSessionConfiguration() {
		return session.configuration;
	}

	public boolean getActionToleratedError() {
		return toleratedError;
	}

	public boolean getAllowsScriptingErrors() {
		return session.allowsScriptingErrors;
	}

	/** The engine has no inline scripting: the ${...} references are resolved. */
	public String executeSubstitutionScript(String text, String mode) throws EngineExceptionI {
		return session.transformVariableExpression(actionName, text);
	}

	/**
	 * rowContext is not used, so row and non-row values resolve the same way against this action's
	 * name.
	 */
	public String transformStringParameter(String value, boolean rowContext) {
		return session.transformVariableExpression(actionName, value);
	}

	public boolean isSrcBindedAction() {
		return outBind != null;
	}

	public boolean isTrgBindedAction() {
		return inBind != null;
	}

	/**
	 * Only a query for this action's own name gets the bind; any other name gives null.
	 */
	public IActionBind getSrcBind(String name) {
		return actionName.equals(name) ? outBind : null;
	}

	public IActionBind getActionBind() {
		return outBind;
	}

	public Object createBindePreparedStatement() {
		JdbcPreparedStatementToResultSet ps = new JdbcPreparedStatementToResultSet();
		// The consumer ids are the target action ids, the same ids the targets later pass to
		// initResultSet in Session.runBound.
		ps.setConsumers(false, targetIds.toArray(new String[0]));
		synchronized (pushStatements) {
			pushStatements.add(ps);
		}
		return ps;
	}

	public void bindWithTarget(NotFetchedResultSetBindI rsb) throws InterruptedException {
		// Without targets outBind is null and the offered rows are dropped. Otherwise
		// addBindedObject stores them and notifyFetch wakes the targets blocked in
		// ActionBind.awaitBinded.
		if (outBind != null) {
			outBind.addBindedObject(rsb);
			outBind.setBindActif(true);
			outBind.notifyFetch();
		}
	}

	public void notifyIsConnectedBindedAndRunning() {
	}

	public boolean getIsStopping() {
		return session.stopping;
	}

	/**
	 * n is not used; only the child's session id is recorded.
	 */
	public void addChildSession(String sessionId, int n) {
		synchronized (session.childSessions) {
			session.childSessions.add(sessionId);
		}
	}

	public boolean existsConnectionManager(String name) {
		synchronized (session.connectionManagers) {
			return session.connectionManagers.containsKey(name);
		}
	}

	public void addNewConnectionManager(String name, String connectionName, String type) {
		synchronized (session.connectionManagers) {
			// An existing manager of the same name is replaced; callers check first with
			// existsConnectionManager.
			session.connectionManagers.put(name, new ConnectionManagerI(name, connectionName, type));
		}
	}

	public ConnectionManagerI getConnectionManager(String name) {
		synchronized (session.connectionManagers) {
			return session.connectionManagers.get(name);
		}
	}

	public NamedObjectManager getNamedObjectManager() {
		return session.namedObjectManager;
	}

	public IScriptContext createScriptContext(String kind) {
		// Each call builds a new ScriptContext, which publishes its variables under this action's
		// name.
		return new ScriptContext(session, actionName, kind);
	}
}
