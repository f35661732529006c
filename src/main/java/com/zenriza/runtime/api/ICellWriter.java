package com.zenriza.runtime.api;

import java.sql.PreparedStatement;

/**
 * Binds one value to a parameter of a statement.
 */
@FunctionalInterface
public interface ICellWriter<T> {

	void write(PreparedStatement ps, T value) throws Exception;
}
