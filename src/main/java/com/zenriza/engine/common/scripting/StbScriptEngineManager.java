package com.zenriza.engine.common.scripting;

import javax.script.ScriptEngineManager;

/**
 * The javax.script engine manager of the engine: finds the engines visible from a module's class
 * loader.
 */
public class StbScriptEngineManager extends ScriptEngineManager {

	public StbScriptEngineManager(ClassLoader classLoader) {
		super(classLoader);
	}
}
