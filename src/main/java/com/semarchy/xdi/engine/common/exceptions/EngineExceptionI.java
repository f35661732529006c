package com.semarchy.xdi.engine.common.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception of the engine and its action codes.
 */
public class EngineExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	/** Kind of error; 7 is a scripting error, which a session may tolerate. */
	public int exceptionType = 0;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(Throwable cause) {
		super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}

	public String getStackTraceString() {
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
