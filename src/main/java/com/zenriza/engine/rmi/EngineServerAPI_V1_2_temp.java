package com.zenriza.engine.rmi;

import java.io.InputStream;
import java.util.Map;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.RemoteSessionInfo;

/**
 * The client API of an engine, served by an {@link EngineServerI} of this JVM.
 */
public class EngineServerAPI_V1_2_temp implements IEngineClient {

	public static final String API_VERSION = "s20.5.0";

	private final EngineServerI engine;

	/**
	 * @param engine the engine that runs the sessions
	 * @param remote whether the API is reached from another machine; this engine serves its own JVM only
	 */
	public EngineServerAPI_V1_2_temp(EngineServerI engine, boolean remote) {
		this.engine = engine;
	}

	/** Who calls the API, logged by the sessions it starts; null when unknown. */
	protected RemoteSessionInfo getSessionInfo() {
		return null;
	}

	public String getApiVersion() {
		return API_VERSION;
	}

	public String initSessionWithStream(InputStream delivery, Map<String, Object> parameters) throws Exception {
		return engine.initSession(delivery, parameters, getSessionInfo());
	}

	public String initSession(String deliveryName, Map<String, Object> parameters) throws Exception {
		return engine.initSession(deliveryName, parameters, getSessionInfo());
	}

	public void setActionVariableByName(String sessionId, String name, Map<String, Object> variable) {
		engine.setVariable(sessionId, name, variable);
	}

	public void executeSession(String sessionId) {
		engine.executeSession(sessionId);
	}

	public String getEngineName(String sessionId) {
		return engine.getEngineName(sessionId);
	}

	public boolean isRunningSession(String sessionId) {
		return engine.isRunningSession(sessionId);
	}

	public void stopSession(String sessionId, boolean wait) throws InterruptedException {
		engine.stopSession(sessionId, wait);
	}

	public Object getSessionInfo(String sessionId) {
		return engine.getSessionInfo(sessionId);
	}

	public Map<String, Map<String, Object>> getLstSessionErrors(String sessionId) {
		return engine.getSessionErrors(sessionId);
	}

	public String getActionId(String sessionId, String actionName) {
		return engine.getActionId(sessionId, actionName);
	}

	public Map<String, Object> getActionVariable(String sessionId, String actionId, String name) {
		return engine.getActionVariable(sessionId, actionId, name);
	}
}
