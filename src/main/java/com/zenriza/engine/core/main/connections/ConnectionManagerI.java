package com.zenriza.engine.core.main.connections;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Holds the runtime datasource of a named shared connection for the whole session; the engine
 * closes it when the session ends.
 */
public class ConnectionManagerI {
	private final String name;
	private final String connectionName;
	private final String type;
	private RuntimeDatasource<?> datasource;

	public ConnectionManagerI(String name, String connectionName, String type) {
		this.name = name;
		this.connectionName = connectionName;
		this.type = type;
	}

	public synchronized boolean hasRuntimeDataSource() {
		return datasource != null;
	}

	public synchronized void setRuntimeDataSource(RuntimeDatasource<?> datasource) {
		this.datasource = datasource;
	}

	@SuppressWarnings("rawtypes")
	public synchronized RuntimeDatasource getRuntimeDataSource() {
		return datasource;
	}

	/** Wakes the threads that wait for the datasource. */
	public synchronized void unlockAll() {
		notifyAll();
	}

	public synchronized void close() throws EngineExceptionI {
		if (datasource != null) {
			datasource.close(false);
			datasource = null;
		}
	}

	public String toString() {
		return type + " " + name + " (" + connectionName + ")";
	}
}
