package com.zenriza.engine.resolver.manager.secure;

/**
 * An action whose code may be certified (trusted): certified code reads its secret values in clear.
 */
public interface ICertifiable {
	boolean isCertified();

	void setCertified(boolean certified);
}
