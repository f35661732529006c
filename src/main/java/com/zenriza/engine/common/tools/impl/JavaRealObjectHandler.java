package com.zenriza.engine.common.tools.impl;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Marks a plain Java class given as a stream hook: its public methods (start, close...) are called
 * by name through a JavaObjectHandler.
 */
public interface JavaRealObjectHandler {

	/** A handler that calls the public methods of object by name and argument count. */
	static JavaObjectHandler getJavaObjectHandler(JavaRealObjectHandler object) {
		return (name, args) -> {
			Method first = null;
			for (Method m : object.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					Class<?>[] types = m.getParameterTypes();
					boolean fits = true;
					for (int i = 0; i < types.length && fits; i++) {
						Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
						fits = args[i] == null ? !types[i].isPrimitive() : t.isInstance(args[i]);
					}
					if (fits) {
						return m.invoke(object, args);
					}
					if (first == null) {
						first = m;
					}
				}
			}
			return first != null ? first.invoke(object, args) : null;
		};
	}
}
