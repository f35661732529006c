package com.zenriza.engine.core.common.objects2;

/**
 * A session or action variable.
 */
public interface IVariable {
	String getName();

	String getValue();

	String getType();

	void setName(String name);

	void setValue(String value);

	void setType(String type);
}
