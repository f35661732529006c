package com.zenriza.engine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.impl.Session;

/**
 * Runs child sessions in this JVM: each delivery is read into a {@link Session}, which runs in its own
 * thread and logs to standard output. Statuses: 2 initialised, 1 running, 0 succeeded, -1 failed,
 * -2 stopped.
 */
public class EngineServerI {

	/** A session of this engine and its state. */
	private static class Entry {
		Session session;
		Thread thread;
		volatile int status = 2;
		volatile boolean stopped;
	}

	private final Map<String, Entry> sessions = new ConcurrentHashMap<String, Entry>();

	/**
	 * Reads a delivery into a new session, with the parameters of an init call: sessionName,
	 * configuration, logLevel; with executeAfterInit "true", the variables of
	 * executeAfterInit.variables are set and the session starts. Returns its id.
	 */
	@SuppressWarnings("unchecked")
	public String initSession(InputStream delivery, Map<String, Object> parameters, RemoteSessionInfo caller)
			throws Exception {
		String sessionName = (String) parameters.get("sessionName");
		Entry e = new Entry();
		e.session = new Session(delivery, sessionName == null || sessionName.isEmpty() ? null : sessionName, null,
				Collections.<String, String>emptyMap(), System.out);
		if (parameters.get("configuration") != null) {
			e.session.getContext().setConfiguration((String) parameters.get("configuration"));
		}
		if (parameters.get("logLevel") != null) {
			e.session.getContext().setLogLevel(((Number) parameters.get("logLevel")).intValue());
		}
		String id = e.session.getContext().getSessionID();
		sessions.put(id, e);
		if (caller != null) {
			e.session.getContext().log(1, "INFO", "Session " + id + " called by " + caller);
		}
		if ("true".equals(parameters.get("executeAfterInit"))) {
			Map<String, Map<String, Object>> variables = (Map<String, Map<String, Object>>) parameters
					.get("executeAfterInit.variables");
			if (variables != null) {
				for (Map<String, Object> v : variables.values()) {
					setVariable(id, (String) v.get("name"), v);
				}
			}
			executeSession(id);
		}
		return id;
	}

	/** The same, for the delivery {@code <DELIVERY_FOLDER>/<name>.<DELIVERY_EXTENSION>}. */
	public String initSession(String deliveryName, Map<String, Object> parameters, RemoteSessionInfo caller)
			throws Exception {
		RuntimeContext rc = new RuntimeContext();
		try (InputStream in = new FileInputStream(rc.DELIVERY_FOLDER + "/" + deliveryName + "." + rc.DELIVERY_EXTENSION)) {
			return initSession(in, parameters, caller);
		}
	}

	/** Sets a variable (a map with value and type) under name, ~/X and ${engineName}/X being the delivery's X. */
	public void setVariable(String sessionId, String name, Map<String, Object> variable) {
		Session s = entry(sessionId).session;
		s.getContext().setVariable(s.getContext().resolveVariableName(name, null), (String) variable.get("value"),
				(String) variable.get("type"));
	}

	/** Starts the session in its own thread. */
	public void executeSession(String sessionId) {
		Entry e = entry(sessionId);
		synchronized (e) {
			if (e.thread != null) {
				throw new IllegalStateException("Session already started: " + sessionId);
			}
			e.thread = new Thread(() -> {
				boolean ok = false;
				try {
					ok = e.session.run();
				} finally {
					e.status = e.stopped ? -2 : ok ? 0 : -1;
				}
			}, "session-" + sessionId);
			e.status = 1;
			e.thread.start();
		}
	}

	public String getEngineName(String sessionId) {
		return entry(sessionId).session.getContext().getDeliveryName();
	}

	public boolean isRunningSession(String sessionId) {
		return entry(sessionId).status == 1;
	}

	/** Asks the session to stop after its current action, which is interrupted; waits for its end if asked. */
	public void stopSession(String sessionId, boolean wait) throws InterruptedException {
		Entry e = entry(sessionId);
		e.stopped = true;
		e.session.getContext().stopSession(sessionId, false);
		Thread t = e.thread;
		if (t != null) {
			t.interrupt();
			if (wait) {
				t.join();
			}
		}
	}

	/** status, and failureCauseActionId: the id of the action whose failure failed the session. */
	public Map<String, Object> getSessionInfo(String sessionId) {
		Entry e = entry(sessionId);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("status", e.status);
		String cause = e.session.getFailureCause();
		info.put("failureCauseActionId", cause == null ? null : e.session.getActionId(cause));
		return info;
	}

	/** For each failed action (one with a stack trace), its return message variable. */
	public Map<String, Map<String, Object>> getSessionErrors(String sessionId) {
		Map<String, Variable> variables = entry(sessionId).session.getContext().getAllCopiedVariables();
		Map<String, Map<String, Object>> errors = new LinkedHashMap<String, Map<String, Object>>();
		String suffix = "/" + VariableType.CORE_STACK_TRACE.getName();
		for (String name : variables.keySet()) {
			if (name.endsWith(suffix)) {
				String action = name.substring(0, name.length() - suffix.length());
				Variable mess = variables.get(action + "/" + VariableType.CORE_RET_MESS.getName());
				errors.put(action, mess == null ? new Variable(action + "/" + VariableType.CORE_RET_MESS.getName(), "", "String").toMap()
						: mess.toMap());
			}
		}
		return errors;
	}

	public String getActionId(String sessionId, String actionName) {
		return entry(sessionId).session.getActionId(actionName);
	}

	/** The variable NAME of that action (name, value, type), or null. */
	public Map<String, Object> getActionVariable(String sessionId, String actionId, String name) {
		Session s = entry(sessionId).session;
		String action = s.getActionName(actionId);
		Variable v = action == null ? null
				: s.getContext().getVariable(s.getContext().getRuntimeContext().VAR_PREFIXE + action + "/" + name);
		return v == null ? null : v.toMap();
	}

	private Entry entry(String sessionId) {
		Entry e = sessions.get(sessionId);
		if (e == null) {
			throw new IllegalArgumentException("Unknown session: " + sessionId);
		}
		return e;
	}
}
