package com.zenriza.engine.common.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * StAX helpers.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/** Writes a character event (text or CDATA) through the stream writer. */
	public static void writeXMLEventToXMLStreamWriter(XMLEvent event, XMLStreamWriter w) throws XMLStreamException {
		if (event.isCharacters()) {
			Characters c = event.asCharacters();
			if (c.isCData()) {
				w.writeCData(c.getData());
			} else {
				w.writeCharacters(c.getData());
			}
		} else {
			throw new XMLStreamException("Unsupported event type: " + event.getEventType()); //$NON-NLS-1$
		}
	}
}
