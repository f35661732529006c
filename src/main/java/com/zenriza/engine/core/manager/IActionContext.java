package com.zenriza.engine.core.manager;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.NamedObjectManager;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;

/**
 * The context of one running action.
 */
public interface IActionContext {
	String getSessionId();

	String getActionId();

	String getActionName();

	/** Number of earlier runs of this action in the session. */
	int getNbExecution();

	int getLogLevel();

	String getSessionConfiguration();

	boolean getActionToleratedError();

	boolean getAllowsScriptingErrors();

	/** Resolves the engine's expressions in text (mode b: bound code, s: file, e: variable). */
	String executeSubstitutionScript(String text, String mode) throws EngineExceptionI;

	/** Resolves the ${...} references of a parameter value. */
	String transformStringParameter(String value, boolean rowContext);

	boolean isSrcBindedAction();

	boolean isTrgBindedAction();

	/** The bind whose source is the named action, or null. */
	IActionBind getSrcBind(String actionName);

	/** The bind that this action feeds, or null. */
	IActionBind getActionBind();

	/** A push statement whose consumers are this action's targets (none: rows are discarded). */
	Object createBindePreparedStatement();

	/** Offers rows to the target of this action. */
	void bindWithTarget(NotFetchedResultSetBindI rsb) throws InterruptedException;

	void notifyIsConnectedBindedAndRunning();

	boolean getIsStopping();

	void addChildSession(String sessionId, int n);

	boolean existsConnectionManager(String name);

	void addNewConnectionManager(String name, String connectionName, String type);

	ConnectionManagerI getConnectionManager(String name);

	NamedObjectManager getNamedObjectManager();

	/** The __ctx__ of a script of this action (kind s: encrypted code, e: plain code). */
	IScriptContext createScriptContext(String kind);
}
