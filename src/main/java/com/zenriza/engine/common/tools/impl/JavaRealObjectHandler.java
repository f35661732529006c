package com.zenriza.engine.common.tools.impl;

import java.lang.reflect.Method;

/**
 * Marks a plain Java class given as a stream hook: its public methods (start, close...) are called
 * by name through a JavaObjectHandler.
 */
public interface JavaRealObjectHandler {

	/** A handler that calls the public methods of object by name and argument count. */
	static JavaObjectHandler getJavaObjectHandler(JavaRealObjectHandler object) {
		return (name, args) -> {
			for (Method m : object.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(object, args);
				}
			}
			return null;
		};
	}
}
