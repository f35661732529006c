package com.zenriza.engine.core.common;

/**
 * Types of a variable's value.
 */
public enum VariableDataType {
	String, Integer, Long, Boolean
}
