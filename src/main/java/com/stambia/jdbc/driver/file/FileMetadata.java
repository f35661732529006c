package com.stambia.jdbc.driver.file;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The layout of a multi-record (hierarchical) flat file, shared by the file driver that reads it
 * and the writer that makes it:
 *
 * <pre>
 * &lt;file name="orders.txt" encoding="UTF-8" fieldSeparator=";" rowSeparator="\n" stringDelimiter=""&gt;
 *   &lt;record name="CUSTOMER" path="customers/customer"&gt;
 *     &lt;field name="KIND" value="C"/&gt;  a constant: tells the records apart
 *     &lt;field name="ID" type="INTEGER" length="5"/&gt;
 *     &lt;field name="BIRTH" type="DATE" format="yyyy-MM-dd"/&gt;
 *   &lt;/record&gt;
 * &lt;/file&gt;
 * </pre>
 *
 * Without fieldSeparator the file is positional: each field takes its length, padded with spaces
 * (numbers on the left, other values on the right). A line is of the first record whose constants
 * it holds. The path of a record is the element path (names from the root, "a/b") whose elements
 * give its lines when the file is written; without one, elements named as the record do.
 */
public class FileMetadata {

	/** A field of a record. */
	public static final class Field {
		public String name;
		public int type = Types.VARCHAR;
		public int length;
		public String value;
		public SimpleDateFormat format;
	}

	/** A kind of line. */
	public static final class Record {
		public String name;
		public String path;
		public final List<Field> fields = new ArrayList<>();

		public Field field(String fieldName) {
			for (Field f : fields) {
				if (f.name.equalsIgnoreCase(fieldName)) {
					return f;
				}
			}
			return null;
		}
	}

	public String fileName;
	public String encoding = "UTF-8"; //$NON-NLS-1$
	public String fieldSeparator;
	public String rowSeparator = "\n"; //$NON-NLS-1$
	public String stringDelimiter;
	public final List<Record> records = new ArrayList<>();

	public static FileMetadata parse(String xml) throws SQLException {
		if (xml == null || xml.trim().isEmpty()) {
			throw new SQLException("No file metadata"); //$NON-NLS-1$
		}
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new SQLException("Bad file metadata: " + e.getMessage(), e); //$NON-NLS-1$
		}
		FileMetadata m = new FileMetadata();
		m.fileName = attribute(root, "name"); //$NON-NLS-1$
		if (attribute(root, "encoding") != null) { //$NON-NLS-1$
			m.encoding = attribute(root, "encoding"); //$NON-NLS-1$
		}
		m.fieldSeparator = decode(attribute(root, "fieldSeparator")); //$NON-NLS-1$
		if (attribute(root, "rowSeparator") != null) { //$NON-NLS-1$
			m.rowSeparator = decode(attribute(root, "rowSeparator")); //$NON-NLS-1$
		}
		m.stringDelimiter = attribute(root, "stringDelimiter"); //$NON-NLS-1$
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "record".equals(n.getNodeName())) { //$NON-NLS-1$
				Record r = new Record();
				r.name = attribute((Element) n, "name"); //$NON-NLS-1$
				r.path = attribute((Element) n, "path"); //$NON-NLS-1$
				if (r.path != null) {
					r.path = r.path.replaceAll("^/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && "field".equals(c.getNodeName())) { //$NON-NLS-1$
						Element e = (Element) c;
						Field f = new Field();
						f.name = attribute(e, "name"); //$NON-NLS-1$
						if (attribute(e, "type") != null) { //$NON-NLS-1$
							try {
								f.type = JDBCType.valueOf(attribute(e, "type").toUpperCase(Locale.ROOT)).getVendorTypeNumber(); //$NON-NLS-1$
							} catch (IllegalArgumentException ex) {
								throw new SQLException("Unknown type " + attribute(e, "type") + " of field " + f.name, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
						f.length = attribute(e, "length") == null ? 0 : Integer.parseInt(attribute(e, "length")); //$NON-NLS-1$ //$NON-NLS-2$
						f.value = attribute(e, "value"); //$NON-NLS-1$
						f.format = e.hasAttribute("format") ? new SimpleDateFormat(e.getAttribute("format")) : null; //$NON-NLS-1$ //$NON-NLS-2$
						if (m.fieldSeparator == null && f.length <= 0) {
							throw new SQLException("The field " + f.name + " of a positional file needs a length"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						r.fields.add(f);
					}
				}
				m.records.add(r);
			}
		}
		return m;
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** "\n", "\r", "\t" written as two characters. */
	private static String decode(String s) {
		return s == null || s.isEmpty() ? null : s.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	public boolean isPositional() {
		return fieldSeparator == null;
	}

	/**
	 * The record of a line read (its fields, or the whole line in one item for a positional file)
	 * and its values by field; null when no record matches.
	 */
	public Object[] match(List<String> line) {
		for (Record r : records) {
			List<String> values = isPositional() ? cut(r, line.isEmpty() ? "" : line.get(0)) : line; //$NON-NLS-1$
			boolean ok = true;
			for (int i = 0; i < r.fields.size() && ok; i++) {
				String v = r.fields.get(i).value;
				ok = v == null || (i < values.size() && v.equals(values.get(i)));
			}
			if (ok) {
				return new Object[] { r, values };
			}
		}
		return null;
	}

	private static List<String> cut(Record r, String line) {
		List<String> values = new ArrayList<>();
		int p = 0;
		for (Field f : r.fields) {
			values.add(p >= line.length() ? "" : line.substring(p, Math.min(line.length(), p + f.length)).trim()); //$NON-NLS-1$
			p += f.length;
		}
		return values;
	}

	/** The Java value of a field's text: null when empty. */
	public static Object toObject(Field f, String text) throws SQLException {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			switch (f.type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.valueOf(text.trim());
			case Types.BIGINT:
				return Long.valueOf(text.trim());
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(text.trim());
			case Types.REAL:
				return Float.valueOf(text.trim());
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.valueOf(text.trim());
			case Types.BIT:
			case Types.BOOLEAN:
				return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()); //$NON-NLS-1$ //$NON-NLS-2$
			case Types.DATE:
				return f.format != null ? new java.sql.Date(f.format.parse(text).getTime()) : java.sql.Date.valueOf(text.trim());
			case Types.TIME:
				return f.format != null ? new java.sql.Time(f.format.parse(text).getTime()) : java.sql.Time.valueOf(text.trim());
			case Types.TIMESTAMP:
				return f.format != null ? new Timestamp(f.format.parse(text).getTime()) : Timestamp.valueOf(text.trim().replace('T', ' '));
			default:
				return text;
			}
		} catch (Exception e) {
			throw new SQLException("Bad value for field " + f.name + ": " + text, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The text of a value written to a field: "" for null. */
	public static String toText(Field f, Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof java.util.Date && f.format != null) {
			return f.format.format((java.util.Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/** Pads text to the field's length for a positional file: numbers on the left. */
	public String pad(Field f, String text) {
		if (!isPositional() || text.length() >= f.length) {
			return text;
		}
		String spaces = " ".repeat(f.length - text.length()); //$NON-NLS-1$
		boolean number = f.type == Types.TINYINT || f.type == Types.SMALLINT || f.type == Types.INTEGER || f.type == Types.BIGINT
				|| f.type == Types.DECIMAL || f.type == Types.NUMERIC || f.type == Types.REAL || f.type == Types.FLOAT || f.type == Types.DOUBLE;
		return number ? spaces + text : text + spaces;
	}
}
