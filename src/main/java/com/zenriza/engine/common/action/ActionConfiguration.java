package com.zenriza.engine.common.action;

/**
 * Settings that override an action code's built-in defaults, given to the engine as the Java
 * system properties {@code <action class name>.<key>}.
 */
public class ActionConfiguration {

	private ActionConfiguration() {
	}

	/** The overriding value of key for the action class, or null when none is set. */
	public static String getOverloadValue(String actionClassName, String key) {
		return System.getProperty(actionClassName + "." + key);
	}
}
