package com.zenriza.engine.secret;

/**
 * Context in which secret values may be read in clear.
 */
public interface ISecretContext {
	boolean hasSecretValue();
}
