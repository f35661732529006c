package com.zenriza.engine.secret;

/**
 * A value that is kept secret (a password); it may be null.
 */
public interface ISecretValue {
	boolean isNull();

	boolean isNotEmpty();

	String getString(ISecretContext ctx);

	Integer getInteger(ISecretContext ctx);

	String decryptString(ISecretContext ctx);

	String encryptString(ISecretContext ctx);

	void setDefaultValue(String value);
}
