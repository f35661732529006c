package com.zenriza.engine.common.tools.internal;

import com.zenriza.engine.common.tools.impl.JavaObjectHandler;

import javax.script.Invocable;
import javax.script.ScriptEngine;

/**
 * Handlers on objects defined in a script.
 */
public final class JavaGenericOperation {

	private JavaGenericOperation() {
	}

	/**
	 * A handler calling the functions of the script object objectName held by scriptEngine (a
	 * javax.script engine that is Invocable).
	 */
	public static JavaObjectHandler getJavaObjectHandler(Object scriptEngine, String engineName, String objectName) {
		if (!(scriptEngine instanceof Invocable)) {
			throw new IllegalArgumentException(engineName + ": not an invocable script engine"); //$NON-NLS-1$
		}
		return (name, args) -> {
			Object target = ((ScriptEngine) scriptEngine).get(objectName);
			try {
				return ((Invocable) scriptEngine).invokeMethod(target, name, args);
			} catch (NoSuchMethodException e) {
				return null;
			}
		};
	}
}
