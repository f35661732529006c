package com.zenriza.runtime.api;

import java.sql.ResultSet;

/**
 * Reads one cell of the current row.
 */
@FunctionalInterface
public interface ICellReader<T> {

	T read(ResultSet rs) throws Exception;
}
