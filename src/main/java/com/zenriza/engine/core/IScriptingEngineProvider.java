package com.zenriza.engine.core;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Gives the script engines of a session: the same runtime, language and connection name give the
 * same engine for the whole session.
 */
public interface IScriptingEngineProvider {

	/** JS: a javax.script engine found by language name; BEANSHELL: a BSF manager. */
	enum EngineRuntime {
		JS, BEANSHELL
	}

	/** Holds an engine given by the provider. */
	interface IScriptingEngineHandle {
		Object getScriptingEngine();
	}

	IScriptingEngineHandle createScriptingEngine(EngineRuntime runtime, String language, String connectionName, ActionCodeTypeI action,
			ClassLoader classLoader) throws EngineExceptionI;
}
