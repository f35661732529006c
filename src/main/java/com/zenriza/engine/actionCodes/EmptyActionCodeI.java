package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;

/**
 * This class permits to handle empty action
 * 
 */
public class EmptyActionCodeI extends ActionCodeTypeI {

	/**
	 * Standard Constructor by default
	 * 
	 */
	public EmptyActionCodeI() {
		actionCodeName = "Empty action class";
		actionClassName = "EmptyActionCodeI";
		// Lets the action run with no code text, since there is nothing to execute.
		bNullCodeAllowed = true;
	}


}
