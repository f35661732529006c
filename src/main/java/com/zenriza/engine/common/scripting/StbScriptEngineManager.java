package com.zenriza.engine.common.scripting;

import javax.script.ScriptEngineManager;

/**
 * A javax.script engine manager that finds the engines of the given class loader.
 */
public class StbScriptEngineManager extends ScriptEngineManager {

	public StbScriptEngineManager(ClassLoader cl) {
		super(cl);
	}
}
