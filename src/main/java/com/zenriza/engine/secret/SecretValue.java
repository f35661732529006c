package com.zenriza.engine.secret;

/**
 * Secret value as given in the delivery: values are given in clear, so decryption returns them as
 * they are.
 */
public class SecretValue implements ISecretValue {

	private String value;

	public SecretValue(String value) {
		this.value = value;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isNotEmpty() {
		return value != null && !value.isEmpty();
	}

	public String getString(ISecretContext ctx) {
		return value;
	}

	public Integer getInteger(ISecretContext ctx) {
		return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
	}

	public String decryptString(ISecretContext ctx) {
		return value;
	}

	public String encryptString(ISecretContext ctx) {
		return value;
	}

	public void setDefaultValue(String defaultValue) {
		if (value == null) {
			value = defaultValue;
		}
	}
}
