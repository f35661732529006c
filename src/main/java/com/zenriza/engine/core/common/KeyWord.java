package com.zenriza.engine.core.common;

/**
 * Key words of the delivery parameters.
 */
public class KeyWord {
	/** Values of SQL_TRANSACTION_TYPE. */
	public enum COMMIT_MODE {
		COMMIT, NOCOMMIT, AUTOCOMMIT
	}
}
