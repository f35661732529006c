package com.zenriza.runtime.xml;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;

/**
 * Makes a StAX output factory from its class name (XMLOutputFactory.newFactory takes a factory id,
 * not a class name).
 */
public final class XMLOutputFactoryWrapper {

	private XMLOutputFactoryWrapper() {
	}

	/** A new instance of className loaded from cl; FactoryConfigurationError when it cannot be made. */
	public static XMLOutputFactory newFactory(String className, ClassLoader cl) throws FactoryConfigurationError {
		try {
			return (XMLOutputFactory) Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			throw new FactoryConfigurationError(e instanceof Exception ? (Exception) e : new Exception(e), className);
		}
	}
}
