package com.zenriza.engine.core;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;

/**
 * Gives the script engines of a session, one per runtime, language and connection name: actions
 * naming the same scripting connection share one engine and what their scripts left in it.
 */
public interface IScriptingEngineProvider {

	/** JS: a javax.script engine; BEANSHELL: a BSF manager. */
	enum EngineRuntime {
		JS, BEANSHELL
	}

	/** A script engine of the session. */
	interface IScriptingEngine {
		/** A javax.script.ScriptEngine for JS, an org.apache.bsf.BSFManager for BEANSHELL. */
		Object getScriptingEngine();
	}

	/** The session's engine for (rt, language, connectionName), created with cl (may be null) on first use. */
	IScriptingEngine createScriptingEngine(EngineRuntime rt, String language, String connectionName,
			ActionCodeTypeI action, ClassLoader cl) throws EngineExceptionI;
}
