package com.zenriza.engine.actionCodes.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.stambia.jdbc.driver.file.FileMetadata;

/**
 * Writes the elements of an XML stream as the lines of a multi-record flat file laid out by
 * FileMetadata: an element whose path is a record's path gives one line of that record, written
 * before the lines of its child records. The line's fields take the element's attributes (by
 * alias) and the text of its child elements that are no record (by element name). The text
 * inserted for an element path is written as a line of its own when such an element starts. With
 * verifyLength "true", a value longer than its field's length fails; otherwise a positional value
 * is cut to it.
 */
public class HierarchicalFileStreamWriter implements XMLStreamWriter {

	/** An open element. */
	private static final class Element {
		String name;
		String path;
		FileMetadata.Record record;
		Map<String, Object> values;
		boolean written;
	}

	private final FileMetadata metadata;
	private final Map<String, String> insertByPath = new HashMap<>();
	private final boolean verifyLength;
	private final Writer out;
	private final Deque<Element> open = new ArrayDeque<>();
	private NamespaceContext namespaceContext;

	public HierarchicalFileStreamWriter(File out, String fileMetadata, Map<String, String> insertByPath, String verifyLength)
			throws SQLException, UnsupportedEncodingException, FileNotFoundException {
		this.metadata = FileMetadata.parse(fileMetadata);
		for (Map.Entry<String, String> e : insertByPath.entrySet()) {
			this.insertByPath.put(e.getKey().replaceAll("^/+", ""), e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.verifyLength = "true".equalsIgnoreCase(verifyLength); //$NON-NLS-1$
		this.out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), metadata.encoding));
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		Element e = new Element();
		e.name = localName;
		e.path = open.isEmpty() ? localName : open.peek().path + "/" + localName; //$NON-NLS-1$
		for (FileMetadata.Record r : metadata.records) {
			if (r.path != null ? r.path.equals(e.path) : r.name.equals(localName)) {
				e.record = r;
				break;
			}
		}
		if (e.record != null || insertByPath.containsKey(e.path)) {
			// the lines of the enclosing records come first
			for (Iterator<Element> it = open.descendingIterator(); it.hasNext();) {
				writeLine(it.next());
			}
		}
		if (insertByPath.containsKey(e.path)) {
			write(insertByPath.get(e.path) + metadata.rowSeparator);
		}
		if (e.record != null) {
			e.values = new HashMap<>();
		} else if (target() != null) {
			// the text of this element is the field's value
			target().values.remove(localName.toUpperCase());
		}
		open.push(e);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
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
		writeEndElement();
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		writeLine(open.pop());
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		while (!open.isEmpty()) {
			writeEndElement();
		}
	}

	/** The record element that takes the values of the current element. */
	private Element target() {
		for (Element e : open) {
			if (e.record != null) {
				return e;
			}
		}
		return null;
	}

	/** A value of a field of the current record, by field name (alias). */
	public void writeAttribute(String alias, Object value, int jdbcType) {
		Element e = target();
		if (e != null && !e.written) {
			e.values.put(alias.toUpperCase(), value);
		}
	}

	@Override
	public void writeAttribute(String localName, String value) {
		writeAttribute(localName, value, java.sql.Types.VARCHAR);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) {
		// namespaced attributes (xsi:nil, metadata) are no data
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) {
		// namespaced attributes are no data
	}

	@Override
	public void writeCharacters(String text) {
		Element e = target();
		if (e != null && !e.written) {
			e.values.merge(open.peek().name.toUpperCase(), text, (a, b) -> a.toString() + b);
		}
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) {
		writeCharacters(new String(text, start, len));
	}

	@Override
	public void writeCData(String data) {
		writeCharacters(data);
	}

	private void writeLine(Element e) throws XMLStreamException {
		if (e.record == null || e.written) {
			return;
		}
		e.written = true;
		StringBuilder line = new StringBuilder();
		for (FileMetadata.Field f : e.record.fields) {
			String text = FileMetadata.toText(f, f.value != null ? f.value : e.values.get(f.name.toUpperCase()));
			if (f.length > 0 && text.length() > f.length) {
				if (verifyLength) {
					throw new XMLStreamException("The value \"" + text + "\" is longer than the " + f.length + " characters of the field " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ e.record.name + "." + f.name); //$NON-NLS-1$
				}
				if (metadata.isPositional()) {
					text = text.substring(0, f.length);
				}
			}
			if (!metadata.isPositional()) {
				if (line.length() > 0 || e.record.fields.get(0) != f) {
					line.append(metadata.fieldSeparator);
				}
				String d = metadata.stringDelimiter;
				if (d != null && !d.isEmpty() && f.type == java.sql.Types.VARCHAR) {
					text = d + text.replace(d, d + d) + d;
				}
			}
			line.append(metadata.pad(f, text));
		}
		write(line + metadata.rowSeparator);
	}

	private void write(String s) throws XMLStreamException {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void close() throws XMLStreamException {
		try {
			out.close();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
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
	public void writeDTD(String dtd) {
	}

	@Override
	public void writeEntityRef(String name) {
	}

	@Override
	public String getPrefix(String uri) {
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
}
