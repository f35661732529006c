package com.zenriza.engine.core;

/**
 * What a script gets as {@code __ctx__}: it publishes variables of its action, for the next
 * actions to read as ${ACTION/NAME}, until the action closes it.
 */
public interface IScriptContext {
	/** Publishes the variable NAME of the running action. */
	void publishVariable(String name, String value);

	/** Called after the script has run; the context publishes nothing more. */
	void close();
}
