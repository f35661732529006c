/*
 * Runs an operating-system command as an engine action, using OSCommandWrapper to start it, wait
 * with an optional timeout and collect its output. prepare reads the bound settings into fields
 * and must run before executeSimpleCode. executeSimpleCode builds the argument array, publishes
 * the output and exit-code variables, then raises an engine error for unignored stderr, a stop
 * request or an exit code that is not accepted. stopAction can kill the running command from
 * another thread.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableDataType;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OperatingSystemActionCodeI extends ActionCodeTypeI {

	String strFinalActionCode = "";
	OSCommandWrapper cmdWrapper;

	String workingDir = null;
	String charset = null;
	String launcher;
	private int standatdInputLimit = -1;
	private int errorInputLimit = -1;
	List<Integer> successfulExitedCodes;
	private long timeout = -1;
	boolean ignoreStderr = false;

	@Override
	public void stopAction(Thread th) {
		// The flag is checked after waitForProcess returns, so a killed command is reported as
		// stopped unless non-empty stderr is raised first.
		setStoppingAction(true);
		if (cmdWrapper != null)
			cmdWrapper.interrupt();
		if (th != null) {
			th.interrupt();
		}
	}

	public OperatingSystemActionCodeI() {
		this.actionCodeName = "Operating System";
	}

	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws InterruptedException, EngineExceptionI, SQLException {
		int ret = 0;
		prepare(sourceRSet);

		// Row values are bound into the action text after prepare, so the command can differ for
		// each fetched record; the result is always 0.
		strFinalActionCode = getFinalBindedCode(sourceRSet, actionTxtCode);
		executeSimpleCode();
		return ret;
	}

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		workingDir = getLocalStringBindedParameter(rSet, "OS_WORKING_DIR", runtimeContext.TEMPORARY_FOLDER);
		charset = getLocalStringBindedParameter(rSet, "OS_CHARSET", Charset.defaultCharset().name());
		launcher = getLocalStringBindedParameter(rSet, "OS_SHELL_LAUNCHER", null);

		standatdInputLimit = getLocalIntegerBindedParameter(rSet, "OS_STANDARD_INPUT_LIMIT_SIZE", -1);
		errorInputLimit = getLocalIntegerBindedParameter(rSet, "OS_ERROR_INPUT_LIMIT_SIZE", -1);

		String successfulReturnCodes = getLocalStringBindedParameter(rSet, "OS_SUCCESSFUL_EXIT_CODE", "0");

		this.successfulExitedCodes = new ArrayList<Integer>();

		// Codes may be separated by runs of pipes, spaces, semicolons or commas, e.g. "0, 1|2"
		// gives [0, 1, 2]; a token that is not an integer aborts prepare with an engine error.
		for (String str : successfulReturnCodes.split("[| ;,]+")) {
			try {
				Integer code = Integer.parseInt(str);
				this.successfulExitedCodes.add(code);
			} catch (Exception e) {
				throw new EngineExceptionI(
						Messages.getString("OperatingSystemActionCodeI.0") + str, e);
			}

		}

		timeout = getLocalLongBindedParameter(rSet, "OS_TIMEOUT", -1L);
		ignoreStderr = getLocalBooleanBindedParameter(rSet, "OS_IGNORE_STDERR", false);

		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		this.strFinalActionCode = actionTxtCode;
		return prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		Integer retCode = null;
		String errorOutput = null;
		String stdOutput = null;
		try {
			if (launcher != null) {
				// The launcher is split on single spaces and the whole action code is added as one
				// last argument, e.g. "sh -c" gives [sh, -c, ls -l /tmp].
				String[] strs = launcher.split(" ");
				String[] strs2 = Arrays.copyOf(strs, strs.length + 1);
				strs2[(strs2.length - 1)] = strFinalActionCode;
				cmdWrapper = OSCommandWrapper.build(Charset.forName(charset), strs2, new File(workingDir));
			} else {
				// Without a launcher the code is split on whitespace with no quoting, so "ls -l
				// /tmp" becomes [ls, -l, /tmp] and a quoted path containing spaces is broken up.
				cmdWrapper = OSCommandWrapper.build(Charset.forName(charset),
						strFinalActionCode.trim().split("\\s+"), new File(workingDir));
			}
			cmdWrapper.waitForProcess(timeout);

			retCode = cmdWrapper.getExitValue();
			errorOutput = cmdWrapper.getErrorOutput(errorInputLimit);
			stdOutput = cmdWrapper.getStandardOutput(standatdInputLimit);

			// Output variables are published only when non-empty, while the exit code is always
			// published on this path.
			if (!(stdOutput.isEmpty())) {
				publishVariable("OS_RET_MESS", stdOutput, VariableDataType.String.name());
			}
			if (!(errorOutput.isEmpty())) {
				publishVariable("OS_ERR_MESS", errorOutput, VariableDataType.String.name());
			}
			publishVariable("OS_RET_CODE", "" + retCode, VariableDataType.Integer.name());
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// Catching InterruptedException cleared the thread's interrupt status, so it is
				// set again before wrapping.
				Thread.currentThread().interrupt();
			}
			publishVariable(VariableType.CORE_RET_MESS.getName(), e.getMessage(), VariableDataType.String.name());
			throw new EngineExceptionI(e);

		}

		// Checks run in this order: stderr output unless ignored, then a stop request, then the
		// exit code against the accepted list.
		if (!(errorOutput.isEmpty()) && !ignoreStderr)
			throw new EngineExceptionI(
					Messages.getString("OperatingSystemActionCodeI.1") + errorOutput);
		if (getStoppingAction()) {
			throw new EngineExceptionI(Messages.getString("OperatingSystemActionCodeI.2"));
		}
		if (!(this.successfulExitedCodes.contains(retCode))) {
			throw new EngineExceptionI(Messages.getString("OperatingSystemActionCodeI.4") + retCode
					+ Messages.getString("OperatingSystemActionCodeI.5")
					+ this.successfulExitedCodes.toString().replace("[", "").replace("]", ""));
		}
		return ret;
	}
}
