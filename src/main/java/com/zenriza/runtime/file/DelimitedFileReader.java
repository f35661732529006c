package com.zenriza.runtime.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a delimited text: fields are cut at the field separator and records at the
 * row separator, except inside text enclosed in the string delimiter, where both are kept (a row
 * separator there becomes its replacement when one is set) and the escaped form of the delimiter
 * stands for the delimiter itself.
 */
public class DelimitedFileReader {

	private final Reader reader;
	private final StringBuilder ahead = new StringBuilder();
	private String fieldSeparator = ","; //$NON-NLS-1$
	private String rowSeparator = "\n"; //$NON-NLS-1$
	private String rowSeparatorReplacement;
	private String stringDelimiter;
	private String escapedDelimiter;

	/** encoding null: the platform charset. */
	public DelimitedFileReader(InputStream is, String encoding) throws UnsupportedEncodingException {
		reader = new BufferedReader(encoding == null ? new InputStreamReader(is, Charset.defaultCharset()) : new InputStreamReader(is, encoding));
	}

	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}

	/** replacement: the text put for a row separator found inside delimited text; null keeps it. */
	public void setRowSeparator(String rowSeparator, String replacement) {
		this.rowSeparator = rowSeparator;
		this.rowSeparatorReplacement = replacement;
	}

	/** escaped: how the delimiter is written inside delimited text (for example "" for "). */
	public void setStringDelimiter(String stringDelimiter, String escaped) {
		this.stringDelimiter = stringDelimiter;
		this.escapedDelimiter = escaped;
	}

	public boolean isEndOfFile() throws IOException {
		return !fill(1);
	}

	/** The fields of the next record; an empty record gives an empty list. */
	public List<String> readLine() throws IOException {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inText = false;
		boolean empty = true;
		while (fill(1)) {
			if (inText) {
				if (startsWith(escapedDelimiter)) {
					skip(escapedDelimiter);
					field.append(stringDelimiter);
				} else if (startsWith(stringDelimiter)) {
					skip(stringDelimiter);
					inText = false;
				} else if (rowSeparatorReplacement != null && startsWith(rowSeparator)) {
					skip(rowSeparator);
					field.append(rowSeparatorReplacement);
				} else {
					field.append(next());
				}
			} else if (startsWith(rowSeparator)) {
				skip(rowSeparator);
				if (!empty) {
					fields.add(field.toString());
				}
				return fields;
			} else if (startsWith(fieldSeparator)) {
				skip(fieldSeparator);
				fields.add(field.toString());
				field.setLength(0);
			} else if (startsWith(stringDelimiter)) {
				skip(stringDelimiter);
				inText = true;
			} else {
				field.append(next());
			}
			empty = false;
		}
		if (!empty) {
			fields.add(field.toString());
		}
		return fields;
	}

	/** True when n characters can be looked at. */
	private boolean fill(int n) throws IOException {
		while (ahead.length() < n) {
			int c = reader.read();
			if (c == -1) {
				return false;
			}
			ahead.append((char) c);
		}
		return true;
	}

	private boolean startsWith(String s) throws IOException {
		if (s == null || s.isEmpty() || !fill(s.length())) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (ahead.charAt(i) != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private void skip(String s) {
		ahead.delete(0, s.length());
	}

	private char next() {
		char c = ahead.charAt(0);
		ahead.deleteCharAt(0);
		return c;
	}
}
