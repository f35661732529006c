package com.zenriza.engine.core.actionCodes.convert;

/**
 * Gives the parser of a document data type name.
 */
public interface ParserProvider {

	/** The parser of typeName, or null when the value is kept as text. */
	AbstractParser getParser(String typeName);
}
