package com.zenriza.engine.core.api.impl.jdbc;

/**
 * Options for binding values to the parameters of a statement.
 */
public class JdbcWriterProperties {
	private boolean dateAsTimestamp;
	private boolean nVarcharAsVarchar;
	private boolean disableImplicitConversion;

	/** DATE parameters are bound with setTimestamp. */
	public void setDateAsTimestamp(boolean dateAsTimestamp) {
		this.dateAsTimestamp = dateAsTimestamp;
	}

	public boolean isDateAsTimestamp() {
		return dateAsTimestamp;
	}

	/** NCHAR/NVARCHAR parameters are bound with setString instead of setNString. */
	public void setNVarcharAsVarchar(boolean nVarcharAsVarchar) {
		this.nVarcharAsVarchar = nVarcharAsVarchar;
	}

	public boolean isNVarcharAsVarchar() {
		return nVarcharAsVarchar;
	}

	/** Values are handed to the driver as they are read, without conversion to the target type. */
	public void setDisableImplicitConversion(boolean disableImplicitConversion) {
		this.disableImplicitConversion = disableImplicitConversion;
	}

	public boolean isDisableImplicitConversion() {
		return disableImplicitConversion;
	}
}
