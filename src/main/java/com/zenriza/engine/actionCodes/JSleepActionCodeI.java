/*
 * Pauses the current thread for SLEEP_DELAY milliseconds, default 1000. The delay comes either
 * from a bound row, re-read for every record, or from prepare with no result set in simple mode,
 * and executeSimpleCode then sleeps and logs the delay.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class JSleepActionCodeI extends ActionCodeTypeI {
	Integer valSleep;

	public JSleepActionCodeI() {
		actionCodeName = "Java Sleep Class";
		actionClassName = "JSleepActionCodeI";
		bNullCodeAllowed = true;

	}

	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws EngineExceptionI {
		// Each record re-reads the delay before sleeping, so rows can carry different delays.
		prepare(sourceRSet);
		return executeSimpleCode();
	}

	public int prepare(ResultSet rset) throws EngineExceptionI {
		int retour = 0;
		// Defaults to 1000 ms when the parameter is absent; the null check below rejects a null
		// that the getter still returns.
		valSleep = getLocalIntegerBindedParameter(rset, "SLEEP_DELAY", 1000);
		debugLog("prepare", Messages.getString("JSleepActionCodeI.0"), 3, "DEBUG");
		if (valSleep == null) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("JSleepActionCodeI.1"), "String",
					false);
			throw new EngineExceptionI(Messages.getString("JSleepActionCodeI.2"));
		}
		return retour;
	}

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Passes no result set, so only the default or non-row bindings can supply the delay.
		return prepare(null);
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		try {
			debugLog("executeSimpleCode", Messages.getString("JSleepActionCodeI.3"), 3, "DEBUG");
			Thread.sleep(valSleep);
			debugLog("executeSimpleCode",
					Messages.getString("JSleepActionCodeI.4") + valSleep.toString()
							+ Messages.getString("JSleepActionCodeI.5"),
					1, "INFO");
		} catch (Exception ex) {
			// Restores the interrupt flag so callers can still see the interruption. A negative
			// delay makes Thread.sleep throw IllegalArgumentException, which is wrapped the same
			// way.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			publishVariable(VariableType.CORE_RET_MESS.getName(), "Exception : " + ex.getMessage(), "String", false);
			throw new EngineExceptionI(ex);
		}
		return 0;
	}
}
