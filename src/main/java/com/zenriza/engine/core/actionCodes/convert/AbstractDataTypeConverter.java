package com.zenriza.engine.core.actionCodes.convert;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts JDBC column values to the text written in a document, and names of document data types
 * to JDBC types. A provider can be given by class name, so it has a public no-arg constructor.
 */
public abstract class AbstractDataTypeConverter {

	/** Reads a column as text; the value read last stays available as an object. */
	public interface Unparser {
		/** The text of column index of the current row of rs, of JDBC type jdbcType; null for SQL NULL. */
		String jdbcToString(int jdbcType, ResultSet rs, int index) throws SQLException;

		/** The object behind the text returned last. */
		Object getCurrentValue();
	}

	/** When true, DATE columns are read as timestamps (some databases keep a time in them). */
	protected boolean getDateHasTimestamp = false;

	public void setGetDateHasTimestamp(boolean getDateHasTimestamp) {
		this.getDateHasTimestamp = getDateHasTimestamp;
	}

	public abstract Unparser getUnparser();

	/** The java.sql.Types code of a document data type name. */
	public abstract int getDataType(String typeName);
}
