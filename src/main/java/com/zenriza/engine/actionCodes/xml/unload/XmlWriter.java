/*
 * Sink that accepts objects one at a time and is closed when done, failing with EngineExceptionI.
 */
package com.zenriza.engine.actionCodes.xml.unload;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

public interface XmlWriter {
	public void write(Object object) throws EngineExceptionI;
	public void close() throws EngineExceptionI;
}
