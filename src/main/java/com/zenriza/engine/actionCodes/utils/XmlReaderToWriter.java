package com.zenriza.engine.actionCodes.utils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Copies the events of a StAX reader to a StAX writer, leaving out the document start and end (the
 * copy goes inside a document already open) and, with setSkipProof(n), the n outermost element
 * levels (a wrapping root) while keeping their content.
 */
public class XmlReaderToWriter {

	private int skipProof = 0;

	public static XmlReaderToWriter createInstance() {
		return new XmlReaderToWriter();
	}

	/** Number of outermost element levels written without their own tags. */
	public void setSkipProof(int skipProof) {
		this.skipProof = skipProof;
	}

	/** Copies every remaining event of xsr to xsw; returns the number of start elements written. */
	public int writeAll(XMLStreamReader xsr, XMLStreamWriter xsw) throws XMLStreamException {
		int written = 0;
		int depth = 0;
		while (xsr.hasNext()) {
			int event = xsr.next();
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				depth++;
				if (depth > skipProof) {
					writeStartElement(xsr, xsw);
					written++;
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (depth > skipProof) {
					xsw.writeEndElement();
				}
				depth--;
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.SPACE:
				if (depth > skipProof) {
					xsw.writeCharacters(xsr.getTextCharacters(), xsr.getTextStart(), xsr.getTextLength());
				}
				break;
			case XMLStreamConstants.CDATA:
				if (depth > skipProof) {
					xsw.writeCData(xsr.getText());
				}
				break;
			case XMLStreamConstants.COMMENT:
				if (depth > skipProof) {
					xsw.writeComment(xsr.getText());
				}
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				if (depth > skipProof) {
					xsw.writeProcessingInstruction(xsr.getPITarget(), xsr.getPIData());
				}
				break;
			default:
				break;
			}
		}
		return written;
	}

	private void writeStartElement(XMLStreamReader xsr, XMLStreamWriter xsw) throws XMLStreamException {
		String prefix = xsr.getPrefix();
		String uri = xsr.getNamespaceURI();
		if (uri == null || uri.isEmpty()) {
			xsw.writeStartElement(xsr.getLocalName());
		} else {
			xsw.writeStartElement(prefix == null ? "" : prefix, xsr.getLocalName(), uri);
		}
		for (int i = 0; i < xsr.getNamespaceCount(); i++) {
			String p = xsr.getNamespacePrefix(i);
			if (p == null || p.isEmpty()) {
				xsw.writeDefaultNamespace(xsr.getNamespaceURI(i));
			} else {
				xsw.writeNamespace(p, xsr.getNamespaceURI(i));
			}
		}
		for (int i = 0; i < xsr.getAttributeCount(); i++) {
			String aUri = xsr.getAttributeNamespace(i);
			if (aUri == null || aUri.isEmpty()) {
				xsw.writeAttribute(xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
			} else {
				String aPrefix = xsr.getAttributePrefix(i);
				xsw.writeAttribute(aPrefix == null ? "" : aPrefix, aUri, xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
			}
		}
	}
}
