package com.zenriza.engine.core.api.impl.jdbc;

/**
 * Options for reading the cells of a result set.
 */
public class JdbcReaderProperties {
	private boolean dateAsTimestamp;

	/** DATE columns are read as timestamps, keeping their time part. */
	public void setDateAsTimestamp(boolean dateAsTimestamp) {
		this.dateAsTimestamp = dateAsTimestamp;
	}

	public boolean isDateAsTimestamp() {
		return dateAsTimestamp;
	}
}
