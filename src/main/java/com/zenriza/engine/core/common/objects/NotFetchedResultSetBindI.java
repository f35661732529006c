package com.zenriza.engine.core.common.objects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.zenriza.engine.core.common.objects2.Variable;

/**
 * Rows that a source action offers to its bound target. Each consumer (a target action, by its id)
 * gets its own result set.
 */
public abstract class NotFetchedResultSetBindI {

	/** Settings the source hands to its consumers (SQL_FETCH_SIZE, GET_DATE_AS_TIMESTAMP...). */
	public Map<String, Variable> lstParameters = new HashMap<String, Variable>();

	public abstract ResultSet initResultSet(String id) throws SQLException;

	public abstract void closeResultSet(String id) throws SQLException;

	public abstract ResultSet getResultSet(String id);
}
