package com.stambia.ftp.utils;

/**
 * Told of the counts of an ftp client session, as they happen.
 */
public interface FtpStatisticListener {

	/**
	 * The counted things; their names become the action's cumulative variables.
	 */
	enum Statistic {
		/** Files transferred, either way. */
		FILE_NB,
		/** Bytes transferred, either way. */
		BYTE_NB
	}

	void statisticEvent(Statistic statistic, long value);
}
