/*
 * Builds script engines on demand and caches each one under a key made from the runtime, the
 * language and the connection name, so every later request for that same key reuses it. The JS
 * runtime gets a javax.script engine, and any other runtime gets a BSF manager. close terminates
 * the BSF managers and empties the cache.
 */
package com.zenriza.engine.core.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.bsf.BSFManager;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.IScriptingEngineProvider;

/**
 * The script engines of a session, kept by runtime, language and connection name until the
 * session ends.
 */
public class ScriptingEngineProvider implements IScriptingEngineProvider {

	private final Map<String, IScriptingEngine> engines = new LinkedHashMap<String, IScriptingEngine>();

	public synchronized IScriptingEngine createScriptingEngine(EngineRuntime rt, String language,
			String connectionName, ActionCodeTypeI action, ClassLoader cl) throws EngineExceptionI {
		// Built from the string forms of the parts, so a null connection name gives a key such as
		// "JS/javascript/null".
		String key = rt + "/" + language + "/" + connectionName;
		IScriptingEngine engine = engines.get(key);
		if (engine == null) {
			final Object o;
			if (rt == EngineRuntime.JS) {
				ScriptEngine se = (cl == null ? new ScriptEngineManager() : new ScriptEngineManager(cl))
						.getEngineByName(language);
				if (se == null) {
					throw new EngineExceptionI(action.actionName + " : no script engine for the language " + language);
				}
				o = se;
			} else {
				BSFManager manager = new BSFManager();
				if (cl != null) {
					manager.setClassLoader(cl);
				}
				o = manager;
			}
			// The wrapper returns the same created object on every call.
			engine = () -> o;
			engines.put(key, engine);
		}
		return engine;
	}

	/** At the end of the session: ends the BSF engines and forgets every engine. */
	synchronized void close() {
		for (IScriptingEngine engine : engines.values()) {
			// Only BSF managers are terminated; javax.script engines are simply dropped with the
			// cache.
			if (engine.getScriptingEngine() instanceof BSFManager) {
				((BSFManager) engine.getScriptingEngine()).terminate();
			}
		}
		engines.clear();
	}
}
