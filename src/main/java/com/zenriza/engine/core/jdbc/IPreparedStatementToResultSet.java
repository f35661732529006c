package com.zenriza.engine.core.jdbc;

import java.sql.SQLException;

/**
 * A statement whose rows are handed to consumers as a result set.
 */
public interface IPreparedStatementToResultSet {
	/** No more rows: the consumers' result sets end once they have read the rows written. */
	void end() throws SQLException;
}
