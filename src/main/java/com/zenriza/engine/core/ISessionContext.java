package com.zenriza.engine.core;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;

/**
 * The context of a running session, shared by its actions.
 */
public interface ISessionContext {
	/** The variable, or null when it is unknown. */
	IVariable getVariable(String fullName);

	/** ~/X gives actionName/X, /X gives X; other names are returned unchanged. */
	String resolveVariableName(String path, String actionName);

	/** Resolves the ${...} references of value, relative to actionName. */
	String transformVariableExpression(String actionName, String value);

	void addVariable(String name, String actionName, String value, String type, boolean b1, boolean b2);

	Map<String, Variable> getAllCopiedVariables();

	String createSessionId();

	void stopSession(String id, boolean b) throws InterruptedException;

	String getSessionID();

	Object getEngineApi();

	String getThreadName();

	ReentrantLock getConnectionlock();

	/** The session's script engines. */
	IScriptingEngineProvider getScriptingProvider();
}
