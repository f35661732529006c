package com.zenriza.engine.core.common;

import com.zenriza.engine.core.IEngineClient;

/**
 * A connection to an engine: gives its API.
 */
public class LocalSession {

	private final IEngineClient remoteObject;

	public LocalSession(IEngineClient remoteObject) {
		this.remoteObject = remoteObject;
	}

	public IEngineClient getRemoteObject() {
		return remoteObject;
	}
}
