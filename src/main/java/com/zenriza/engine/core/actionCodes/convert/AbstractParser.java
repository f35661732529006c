package com.zenriza.engine.core.actionCodes.convert;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Turns the text of a document value into the Java object bound to a statement. The nested kinds
 * tell which SQL type a value of the parser takes when no table gives one.
 */
public abstract class AbstractParser {

	/** The object of text (never null here). */
	public abstract Object doParse(String text) throws EngineExceptionI;

	/** Gives Boolean values. */
	public abstract static class AbstractBooleanParser extends AbstractParser {
	}

	/** Gives Double values. */
	public abstract static class AbstractDoubleParser extends AbstractParser {
	}

	/** Gives Float values. */
	public abstract static class AbstractFloatParser extends AbstractParser {
	}

	/** Gives BigDecimal values. */
	public abstract static class AbstractBigDecimalParser extends AbstractParser {
	}
}
