/*
 * Engine action that always fails: prepare reads the MESSAGE parameter, defaulting to an empty
 * string, and executeSimpleCode throws an engine error carrying that message.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class RaiseErrorActionCodeI extends ActionCodeTypeI {
	/**
	 * Empty until prepare runs, so executing without prepare throws with an empty message.
	 */
	private String errorMessage;

	public RaiseErrorActionCodeI() {
		this.actionCodeName = "Raise error action class";
		this.actionClassName = "RaiseErrorActionCodeI";
		this.bNullCodeAllowed = true;
		this.errorMessage = "";
	}

	public int executeSimpleCode() throws EngineExceptionI {
		throw new EngineExceptionI(errorMessage);
	}

	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws Exception {
		prepare(sourceRSet);
		// Never returns normally, since executeSimpleCode always throws.
		return executeSimpleCode();
	}

	int prepare(ResultSet rSet) throws EngineExceptionI {
		errorMessage = getLocalStringBindedParameter(rSet, "MESSAGE", "");
		return 0;
	}
	
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

}
