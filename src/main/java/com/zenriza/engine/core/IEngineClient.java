package com.zenriza.engine.core;

import java.io.InputStream;
import java.util.Map;

/**
 * The API of an engine that runs sessions for a client (a parent session's ExecDelivery action).
 */
public interface IEngineClient {
	/** The version of this API, compared as a string ("s20.5.0" and later start a session at its init). */
	String getApiVersion() throws Exception;

	/** Loads a delivery from a stream; returns the new session's id. */
	String initSessionWithStream(InputStream delivery, Map<String, Object> parameters) throws Exception;

	/** Loads the delivery of that name from the engine's delivery folder; returns the new session's id. */
	String initSession(String deliveryName, Map<String, Object> parameters) throws Exception;

	/** Sets a variable (a map with name, value and type) of a session that has not started yet. */
	void setActionVariableByName(String sessionId, String name, Map<String, Object> variable) throws Exception;

	/** Starts a session; it runs in its own thread. */
	void executeSession(String sessionId) throws Exception;

	/** The name of the delivery that the session runs, the root of its variables. */
	String getEngineName(String sessionId) throws Exception;

	boolean isRunningSession(String sessionId) throws Exception;

	void stopSession(String sessionId, boolean wait) throws Exception;

	/** The status of the session (a map read by SessionDataExchange). */
	Object getSessionInfo(String sessionId) throws Exception;

	/** For each failed action, the map of its return message variable (name and value). */
	Map<String, Map<String, Object>> getLstSessionErrors(String sessionId) throws Exception;

	String getActionId(String sessionId, String actionName) throws Exception;

	/** The map (name, value, type) of an action's variable, or null. */
	Map<String, Object> getActionVariable(String sessionId, String actionId, String name) throws Exception;
}
