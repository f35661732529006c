package com.zenriza.engine.core.impl;

import com.zenriza.engine.core.IScriptContext;

/**
 * The {@code __ctx__} of a script: it publishes variables of its action. For encrypted code
 * (kind "s") the published values are not written to the log.
 */
public class ScriptContext implements IScriptContext {

	private final SessionContext session;
	private final String actionName;
	private final boolean secret;
	private volatile boolean closed;

	ScriptContext(SessionContext session, String actionName, String kind) {
		this.session = session;
		this.actionName = actionName;
		this.secret = "s".equals(kind);
	}

	public void publishVariable(String name, String value) {
		if (closed) {
			throw new IllegalStateException(actionName + " : the script context is closed");
		}
		String fullName = session.getRuntimeContext().VAR_PREFIXE + actionName
				+ session.getRuntimeContext().VARIABLE_PATH_SUFFIXE + name;
		session.setVariable(fullName, value, "String");
		session.log(2, "INFO", "ScriptContext : " + fullName + " = " + (secret ? "****" : value));
	}

	public void close() {
		closed = true;
	}
}
