/*
 * Each writer turns StAX write calls into JSON through a Jackson generator over the given Writer.
 * It keeps the elements of the current top-level element as a tree of Node objects on a stack, and
 * writes nothing for them until that element's end pops the stack empty. Text written while no
 * element is open goes straight to the Writer after the generator is flushed. An empty element
 * stays open until the next start, end, text, flush or end-of-document call closes it. Event
 * writers and Result targets are not supported.
 */
package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;

/**
 * A StAX output factory whose writers write JSON: each top-level element becomes one JSON value
 * (its own name is not written). An element with child elements or attributes is an object whose
 * members are named by them (a name that repeats gives an array); xsi:type json:array or
 * json:object forces the kind; a leaf is a string, or a number or boolean when its xsi:type is a
 * numeric or boolean XML Schema type; xsi:nil="true" is null. Names "_.HEX._" are decoded. Text
 * between top-level elements (the new line of JSON lines) is written as it is. The property
 * JSON_ESCAPE_SLASH_CHARACTER "Disable" writes "/" unescaped.
 */
public class JsonXMLOutputFactory extends XMLOutputFactory {

	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

	private final Map<String, Object> properties = new HashMap<>();

	@Override
	public XMLStreamWriter createXMLStreamWriter(Writer stream) {
		// Any value other than exactly "Disable", including an unset property, makes the writer
		// escape "/"; the property is read only here, so changing it later does not affect writers
		// already created.
		return new JsonStreamWriter(stream, !"Disable".equals(properties.get("JSON_ESCAPE_SLASH_CHARACTER"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(OutputStream stream) {
		// With no encoding given, the stream is written as UTF-8.
		return createXMLStreamWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(OutputStream stream, String encoding) throws XMLStreamException {
		try {
			return createXMLStreamWriter(new OutputStreamWriter(stream, encoding));
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name surfaces as an XMLStreamException instead of an
			// UnsupportedEncodingException.
			throw new XMLStreamException(e);
		}
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(Result result) {
		throw new UnsupportedOperationException();
	}

	@Override
	public XMLEventWriter createXMLEventWriter(Result result) {
		throw new UnsupportedOperationException();
	}

	@Override
	public XMLEventWriter createXMLEventWriter(OutputStream stream) {
		throw new UnsupportedOperationException();
	}

	@Override
	public XMLEventWriter createXMLEventWriter(OutputStream stream, String encoding) {
		throw new UnsupportedOperationException();
	}

	@Override
	public XMLEventWriter createXMLEventWriter(Writer stream) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setProperty(String name, Object value) {
		// Any name and value is stored as given, matching isPropertySupported answering true for
		// every name.
		properties.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public boolean isPropertySupported(String name) {
		return true;
	}

	/** An element kept until its top-level element ends. */
	private static final class Node {
		String name;
		/**
		 * The xsi:type value with any prefix removed, for example "int" or "array"; null when none
		 * was written.
		 */
		String type;
		boolean nil;
		/**
		 * Insertion order is kept so attributes become object members in the order they were
		 * written.
		 */
		Map<String, String> attributes = new LinkedHashMap<>();
		List<Node> children = new ArrayList<>();
		/**
		 * All characters written while this element was on top of the stack, joined without
		 * separators.
		 */
		StringBuilder text = new StringBuilder();
	}

	/** Escapes "/" as "\/". */
	private static final class SlashEscapes extends CharacterEscapes {
		private static final long serialVersionUID = 1L;
		private final int[] escapes = standardAsciiEscapesForJSON();

		SlashEscapes() {
			// Only "/" is marked custom, so getEscapeSequence is asked only for that character.
			escapes['/'] = CharacterEscapes.ESCAPE_CUSTOM;
		}

		@Override
		public int[] getEscapeCodesForAscii() {
			return escapes;
		}

		@Override
		public SerializableString getEscapeSequence(int ch) {
			return ch == '/' ? new SerializedString("\\/") : null; //$NON-NLS-1$
		}
	}

	private static final class JsonStreamWriter implements XMLStreamWriter {
		private final Writer out;
		private final JsonGenerator gen;
		/**
		 * Elements started but not yet ended; the bottom entry is the current top-level element.
		 */
		private final Deque<Node> open = new ArrayDeque<>();
		private NamespaceContext namespaceContext;
		/**
		 * True while an element from writeEmptyElement is still on top of the stack, so attributes
		 * written next still land on it.
		 */
		private boolean emptyOpen;

		JsonStreamWriter(Writer out, boolean escapeSlash) {
			this.out = out;
			try {
				gen = new JsonFactory().createGenerator(out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Keeps the generator from closing the caller's Writer; close() below only flushes.
			gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			// top-level values are separated by the text written between them only
			gen.setRootValueSeparator(null);
			if (escapeSlash) {
				gen.setCharacterEscapes(new SlashEscapes());
			}
		}

		@Override
		public void writeStartElement(String localName) {
			try {
				closeEmpty();
			} catch (XMLStreamException e) {
				throw new IllegalStateException(e);
			}
			Node n = new Node();
			try {
				n.name = JsonUtils.jsonName(localName);
			} catch (UnsupportedEncodingException e) {
				// A name shaped like "_.HEX._" whose hex does not decode is kept as written.
				n.name = localName;
			}
			// A nested element is attached to its parent before being pushed; a top-level element
			// lives only on the stack.
			if (!open.isEmpty()) {
				open.peek().children.add(n);
			}
			open.push(n);
		}

		@Override
		public void writeStartElement(String namespaceURI, String localName) {
			writeStartElement(localName);
		}

		@Override
		public void writeStartElement(String prefix, String localName, String namespaceURI) {
			writeStartElement(localName);
		}

		@Override
		public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
			writeEmptyElement(localName);
		}

		@Override
		public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
			writeEmptyElement(localName);
		}

		@Override
		public void writeEmptyElement(String localName) throws XMLStreamException {
			writeStartElement(localName);
			// The flag is set after the push, so a following writeStartElement("b") first ends
			// this element and b becomes its sibling, not its child.
			emptyOpen = true;
		}

		private void closeEmpty() throws XMLStreamException {
			if (emptyOpen) {
				emptyOpen = false;
				writeEndElement();
			}
		}

		@Override
		public void writeEndElement() throws XMLStreamException {
			closeEmpty();
			Node n = open.pop();
			// Only the end of a top-level element serializes the whole tree; nested ends just pop.
			if (open.isEmpty()) {
				try {
					value(n);
					gen.flush();
				} catch (IOException e) {
					throw new XMLStreamException(e);
				}
			}
		}

		@Override
		public void writeEndDocument() throws XMLStreamException {
			closeEmpty();
			// Ends every element still open, so an unfinished document still writes its top-level
			// value.
			while (!open.isEmpty()) {
				writeEndElement();
			}
		}

		@Override
		public void close() throws XMLStreamException {
			flush();
		}

		@Override
		public void flush() throws XMLStreamException {
			closeEmpty();
			try {
				gen.flush();
				out.flush();
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
		}

		@Override
		public void writeAttribute(String localName, String value) {
			open.peek().attributes.put(localName, value);
		}

		@Override
		public void writeAttribute(String prefix, String namespaceURI, String localName, String value) {
			// The prefix is ignored; only the namespace URI decides how the attribute is handled.
			writeAttribute(namespaceURI, localName, value);
		}

		@Override
		public void writeAttribute(String namespaceURI, String localName, String value) {
			if (XSI_URI.equals(namespaceURI)) {
				if ("nil".equals(localName)) { //$NON-NLS-1$
					// Any value other than "true" clears nil.
					open.peek().nil = "true".equals(value); //$NON-NLS-1$
				} else if ("type".equals(localName)) { //$NON-NLS-1$
					// Keeps the text after the first colon: "xs:int" gives "int", and a value with
					// no colon gives indexOf -1, so the whole value is kept.
					open.peek().type = value.substring(value.indexOf(':') + 1);
				}
			} else {
				// Other namespaced attributes are stored by local name alone, so equal local names
				// from different namespaces overwrite each other.
				writeAttribute(localName, value);
			}
		}

		@Override
		public void writeNamespace(String prefix, String namespaceURI) {
		}

		@Override
		public void writeDefaultNamespace(String namespaceURI) {
		}

		@Override
		public void writeComment(String data) {
		}

		@Override
		public void writeProcessingInstruction(String target) {
		}

		@Override
		public void writeProcessingInstruction(String target, String data) {
		}

		@Override
		public void writeCData(String data) throws XMLStreamException {
			writeCharacters(data);
		}

		@Override
		public void writeDTD(String dtd) {
		}

		@Override
		public void writeEntityRef(String name) {
		}

		@Override
		public void writeStartDocument() {
		}

		@Override
		public void writeStartDocument(String version) {
		}

		@Override
		public void writeStartDocument(String encoding, String version) {
		}

		@Override
		public void writeCharacters(String text) throws XMLStreamException {
			closeEmpty();
			if (open.isEmpty()) {
				try {
					// Flushing first puts the already generated JSON before this raw text, for
					// example the new line between JSON lines values.
					gen.flush();
					out.write(text);
				} catch (IOException e) {
					throw new XMLStreamException(e);
				}
			} else {
				// Text inside an element is buffered and later escaped by the generator.
				open.peek().text.append(text);
			}
		}

		@Override
		public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
			writeCharacters(new String(text, start, len));
		}

		@Override
		public String getPrefix(String uri) {
			// Prefixes come only from a context given to setNamespaceContext; setPrefix records
			// nothing.
			return namespaceContext == null ? null : namespaceContext.getPrefix(uri);
		}

		@Override
		public void setPrefix(String prefix, String uri) {
		}

		@Override
		public void setDefaultNamespace(String uri) {
		}

		@Override
		public void setNamespaceContext(NamespaceContext context) {
			this.namespaceContext = context;
		}

		@Override
		public NamespaceContext getNamespaceContext() {
			return namespaceContext;
		}

		@Override
		public Object getProperty(String name) {
			throw new IllegalArgumentException(name);
		}

		private void value(Node n) throws IOException {
			// Checks run in this order: nil wins over everything, then a forced array, then an
			// object, and only then a leaf.
			if (n.nil) {
				gen.writeNull();
			} else if ("array".equals(n.type)) { //$NON-NLS-1$
				// Array items are written as plain values; their element names and this element's
				// attributes and text are not written.
				gen.writeStartArray();
				for (Node c : n.children) {
					value(c);
				}
				gen.writeEndArray();
			} else if ("object".equals(n.type) || !n.children.isEmpty() || !n.attributes.isEmpty()) { //$NON-NLS-1$
				gen.writeStartObject();
				for (Map.Entry<String, String> a : n.attributes.entrySet()) {
					gen.writeStringField(a.getKey(), a.getValue());
				}
				// Children are grouped by name in first-seen order: two children named item give
				// "item":[...,...], one gives a plain value.
				Map<String, List<Node>> members = new LinkedHashMap<>();
				for (Node c : n.children) {
					members.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c);
				}
				for (Map.Entry<String, List<Node>> m : members.entrySet()) {
					gen.writeFieldName(m.getKey());
					if (m.getValue().size() == 1) {
						value(m.getValue().get(0));
					} else {
						gen.writeStartArray();
						for (Node c : m.getValue()) {
							value(c);
						}
						gen.writeEndArray();
					}
				}
				gen.writeEndObject();
			} else {
				// With no xsi:type the empty string selects the default case, a JSON string.
				leaf(n.type == null ? "" : n.type, n.text.toString()); //$NON-NLS-1$
			}
		}

		private void leaf(String type, String text) throws IOException {
			switch (type) {
			case "int": //$NON-NLS-1$
			case "integer": //$NON-NLS-1$
			case "long": //$NON-NLS-1$
			case "short": //$NON-NLS-1$
			case "byte": //$NON-NLS-1$
			case "decimal": //$NON-NLS-1$
			case "double": //$NON-NLS-1$
			case "float": //$NON-NLS-1$
			case "number": //$NON-NLS-1$
				// Blank numeric text is written as null; otherwise the trimmed text is passed to
				// writeNumber(String), which writes it unquoted as given.
				if (text.trim().isEmpty()) {
					gen.writeNull();
				} else {
					gen.writeNumber(text.trim());
				}
				break;
			case "boolean": //$NON-NLS-1$
				// Only "true" or "1" after trimming gives true; any other text, empty included,
				// gives false.
				gen.writeBoolean("true".equals(text.trim()) || "1".equals(text.trim())); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				gen.writeString(text);
			}
		}
	}
}
