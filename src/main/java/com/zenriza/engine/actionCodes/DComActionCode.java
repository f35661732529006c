package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;

/**
 * Placeholder action for Com/DCom operations; executeCode does nothing.
 */
public class DComActionCode extends ActionCodeTypeI {

	public DComActionCode() {
		actionCodeName = "Com/DCom Operation";
	}

	/**
	 * Always returns 0 and performs no operation.
	 */
	public int executeCode() {
		int ret = 0;
		return ret;

	}
}
