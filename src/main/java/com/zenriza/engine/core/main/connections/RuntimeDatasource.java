package com.zenriza.engine.core.main.connections;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Source of the shared non-JDBC connections (JMS, AMQP) of a session.
 */
public abstract class RuntimeDatasource<T> {
	public abstract RuntimeConnection<T> getConnection(String name) throws EngineExceptionI;

	public abstract void close(boolean commit) throws EngineExceptionI;
}
