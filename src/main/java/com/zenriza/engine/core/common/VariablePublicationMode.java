package com.zenriza.engine.core.common;

/**
 * How a variable is published to a session.
 */
public enum VariablePublicationMode {
	DYNAMIC
}
