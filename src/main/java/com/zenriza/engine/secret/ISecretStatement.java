package com.zenriza.engine.secret;

/**
 * Code that reads secret values; run by ActionCodeTypeI.secret().
 */
@FunctionalInterface
public interface ISecretStatement<T> {
	T execute(ISecretContext ctx) throws Throwable;
}
