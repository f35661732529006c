package com.zenriza.engine.core.common;

/**
 * Who calls an engine's API: the calling session's id, its host and where the call comes from.
 */
public class RemoteSessionInfo {

	private final String sessionId;
	private final String hostName;
	private final String origin;

	public RemoteSessionInfo(String sessionId, String hostName, String origin) {
		this.sessionId = sessionId;
		this.hostName = hostName;
		this.origin = origin;
	}

	public String toString() {
		return sessionId + "@" + hostName + " (" + origin + ")";
	}
}
