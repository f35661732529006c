package com.zenriza.engine.core.api.impl;

/**
 * How a source cell maps to a target parameter: 1-based indexes and java.sql.Types codes (-1 for a
 * source read as text).
 */
public class CellMapProperties {
	public int targetIndex;
	public int sourceIndex;
	public int sourceType;
	public int targetType;
}
