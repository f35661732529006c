package com.zenriza.engine.core.externalvalueresolver;

/**
 * A plugin that resolves parameter values from outside the delivery (a secret store).
 */
public interface IExternalValueResolverPlugin {

	/**
	 * Raised when a value resolved from outside would be exposed, for instance published in clear.
	 */
	public static class ExternalValueResolverException extends Exception {

		private static final long serialVersionUID = 1L;

		public ExternalValueResolverException(String message) {
			super(message);
		}
	}
}
