package com.zenriza.engine.core.main.connections;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * A connection of a runtime datasource, shared by the actions of a session.
 */
public interface RuntimeConnection<T> {
	T getUnderlyingConnection();

	int close(boolean commitTrans) throws EngineExceptionI;
}
