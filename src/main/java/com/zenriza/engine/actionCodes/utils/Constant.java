package com.zenriza.engine.actionCodes.utils;

/**
 * Names shared by the engine and the action codes.
 */
public class Constant {
	/** Session variable holding the folder for temporary files. */
	public static final String VAR_CORE_TEMPORARY_FOLDER = "CORE_TEMPORARY_FOLDER";
}
