package com.zenriza.engine.common.tools;

import com.zenriza.engine.core.manager.IActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream hook: wraps the stream an action writes (export) or reads (import), for example to
 * transform or count the bytes that go through it. Hooks are made by class name, so an
 * implementation has a public no-arg constructor.
 */
public interface OutputStreamTransformer {

	/** Receives the statistics a hook publishes (name, value). */
	@FunctionalInterface
	interface OutputStreamTransformerStatisticHandler {
		void handle(String name, long value);
	}

	/** The stream to write to instead of out (export side). */
	OutputStream start(OutputStream out) throws IOException;

	/** The stream to read from instead of in (import side). */
	InputStream start(InputStream in) throws IOException;

	void close() throws Exception;

	/** The error the hook met while working on the stream, or null. */
	Exception getException();

	void interrupt();

	void setActionContext(IActionContext actionContext);

	void setStatisticHandler(OutputStreamTransformerStatisticHandler handler);

	void setProperty(String name, String value);

	void setInternalProperty(String name, Object value);
}
