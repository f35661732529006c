package com.zenriza.engine.common.tools.internal;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.common.tools.impl.JavaObjectHandler;
import com.zenriza.engine.core.manager.IActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A stream hook whose work is done by a Java or script object through a JavaObjectHandler: its
 * start method gets the stream, the properties (with the action context and the statistic
 * handler) and the XML flag, and may return another stream to use instead.
 */
public class JavaGenericOutputStreamTransformer implements OutputStreamTransformer {

	private JavaObjectHandler handler;
	private boolean xmlSerDes;
	private final Map<String, Object> properties = new HashMap<>();
	private Exception exception;

	public void setJavaObjectHandler(JavaObjectHandler handler) {
		this.handler = handler;
	}

	/** Whether the stream carries serialized XML (as opposed to JSON). */
	public void xmlSerDes(boolean xmlSerDes) {
		this.xmlSerDes = xmlSerDes;
	}

	private Object call(String name, Object... args) throws IOException {
		try {
			return handler == null ? null : handler.invoke(name, args);
		} catch (Exception e) {
			exception = e;
			throw new IOException(e);
		}
	}

	@Override
	public OutputStream start(OutputStream out) throws IOException {
		Object o = call("start", out, properties, xmlSerDes); //$NON-NLS-1$
		return o instanceof OutputStream ? (OutputStream) o : out;
	}

	@Override
	public InputStream start(InputStream in) throws IOException {
		Object o = call("start", in, properties, xmlSerDes); //$NON-NLS-1$
		return o instanceof InputStream ? (InputStream) o : in;
	}

	@Override
	public void close() throws Exception {
		call("close"); //$NON-NLS-1$
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public void interrupt() {
		try {
			call("interrupt"); //$NON-NLS-1$
		} catch (IOException e) {
			// recorded in exception
		}
	}

	@Override
	public void setActionContext(IActionContext actionContext) {
		properties.put("actionContext", actionContext); //$NON-NLS-1$
	}

	@Override
	public void setStatisticHandler(OutputStreamTransformerStatisticHandler handler) {
		properties.put("statisticHandler", handler); //$NON-NLS-1$
	}

	@Override
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public void setInternalProperty(String name, Object value) {
		properties.put(name, value);
	}
}
