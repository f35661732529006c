package com.zenriza.engine.core.common.objects2;

import java.util.Map;

/**
 * The status of a session as an engine's API gives it (getSessionInfo): 1 running, 0 done,
 * -1 failed, -2 stopped; and the id of the action whose failure failed it.
 */
public class SessionDataExchange {

	private final int status;
	private final String failureCauseActionId;

	public SessionDataExchange(Object info) {
		Map<?, ?> map = (Map<?, ?>) info;
		this.status = ((Number) map.get("status")).intValue();
		this.failureCauseActionId = (String) map.get("failureCauseActionId");
	}

	public int getStatus() {
		return status;
	}

	public String getFailureCauseActionId() {
		return failureCauseActionId;
	}
}
