package com.zenriza.engine.common.tools.impl;

/**
 * A Java or script object that a generic stream hook calls by method name.
 */
public interface JavaObjectHandler {

	/** Calls the object's method name with args; null when the object has no such method. */
	Object invoke(String name, Object... args) throws Exception;
}
