package com.zenriza.engine.core.common;

/**
 * Variables that the engine and the action codes publish for every action.
 */
public enum VariableType {
	CORE_RET_MESS, CORE_STACK_TRACE, CORE_WARNING, CORE_SUB_SESSION_ID;

	public String getName() {
		return name();
	}
}
