/*
 * A StAX characters event that always carries one line feed, so it can be handed to an event
 * writer like any parsed event. It answers only as characters: asCharacters returns the object
 * itself, the other casts throw, and it has no location or schema type. writeAsEncodedUnicode
 * writes the same single character it reports in getData.
 */
package com.zenriza.runtime.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * The character event of one line feed, written between the documents or records of an output.
 */
public class NewLineCharacter implements Characters {

	private static final String DATA = "\n"; //$NON-NLS-1$

	@Override
	public String getData() {
		return DATA;
	}

	@Override
	public boolean isWhiteSpace() {
		// Whitespace but not ignorable whitespace, and not CDATA, so it counts as plain character
		// data.
		return true;
	}

	@Override
	public boolean isCData() {
		return false;
	}

	@Override
	public boolean isIgnorableWhiteSpace() {
		return false;
	}

	@Override
	public int getEventType() {
		return XMLStreamConstants.CHARACTERS;
	}

	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public boolean isStartElement() {
		return false;
	}

	@Override
	public boolean isAttribute() {
		return false;
	}

	@Override
	public boolean isNamespace() {
		return false;
	}

	@Override
	public boolean isEndElement() {
		return false;
	}

	@Override
	public boolean isEntityReference() {
		return false;
	}

	@Override
	public boolean isProcessingInstruction() {
		return false;
	}

	@Override
	public boolean isCharacters() {
		return true;
	}

	@Override
	public boolean isStartDocument() {
		return false;
	}

	@Override
	public boolean isEndDocument() {
		return false;
	}

	@Override
	public StartElement asStartElement() {
		// Only a characters event, so the other as-methods throw as a failed cast would.
		throw new ClassCastException();
	}

	@Override
	public EndElement asEndElement() {
		throw new ClassCastException();
	}

	@Override
	public Characters asCharacters() {
		return this;
	}

	@Override
	public QName getSchemaType() {
		return null;
	}

	@Override
	public void writeAsEncodedUnicode(Writer writer) throws XMLStreamException {
		// A line feed needs no escaping and is written as it is; an IOException becomes the
		// XMLStreamException the interface allows.
		try {
			writer.write(DATA);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}
}
