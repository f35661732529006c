/*
 * Converts values between JDBC and XML Schema text. The unparser reads one ResultSet column by its
 * java.sql.Types code, returning text and keeping the object it read. getDataType maps a type name
 * to a Types code, and the parser provider returns parsers that turn text back into Java values.
 */
package com.zenriza.engine.actionCodes.utils;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;
import com.zenriza.engine.core.actionCodes.convert.ParserProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import jakarta.xml.bind.DatatypeConverter;

/**
 * The default data types: JDBC values written in the lexical forms of XML Schema (xs:date,
 * xs:dateTime, xs:boolean, xs:base64Binary...).
 */
public class XmlDataTypeProvider extends AbstractDataTypeConverter {

	/**
	 * This single instance is shared by all calls, so getCurrentValue returns whatever the latest
	 * jdbcToString stored.
	 */
	private final Unparser unparser = new Unparser() {
		private Object currentValue;

		@Override
		public String jdbcToString(int jdbcType, ResultSet rs, int index) throws SQLException {
			String text;
			switch (jdbcType) {
			case Types.DATE:
				// Reads DATE as a Timestamp when getDateHasTimestamp is set, keeping the time of
				// day; otherwise only yyyy-MM-dd is written.
				if (getDateHasTimestamp) {
					Timestamp ts = rs.getTimestamp(index);
					currentValue = ts;
					text = ts == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ts.toLocalDateTime());
				} else {
					java.sql.Date d = rs.getDate(index);
					currentValue = d;
					text = d == null ? null : d.toLocalDate().toString();
				}
				break;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				Timestamp ts = rs.getTimestamp(index);
				currentValue = ts;
				text = ts == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ts.toLocalDateTime());
				break;
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				java.sql.Time t = rs.getTime(index);
				currentValue = t;
				text = t == null ? null : DateTimeFormatter.ISO_LOCAL_TIME.format(t.toLocalTime());
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				byte[] b = rs.getBytes(index);
				currentValue = b;
				text = b == null ? null : Base64.getEncoder().encodeToString(b);
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				boolean bool = rs.getBoolean(index);
				// getBoolean gives false for SQL NULL, so wasNull separates a real false from
				// NULL, which yields null text and a null value.
				currentValue = rs.wasNull() ? null : bool;
				text = currentValue == null ? null : String.valueOf(bool);
				break;
			default:
				text = rs.getString(index);
				// getObject is skipped for a null column, so the value and the text are null
				// together.
				currentValue = text == null ? null : rs.getObject(index);
				break;
			}
			return text;
		}

		@Override
		public Object getCurrentValue() {
			return currentValue;
		}
	};

	@Override
	public Unparser getUnparser() {
		return unparser;
	}

	@Override
	public int getDataType(String typeName) {
		// Drops any prefix: "xs:int" becomes "int"; with no colon, indexOf gives -1 and the whole
		// name stays.
		String t = typeName.substring(typeName.indexOf(':') + 1);
		switch (t) {
		case "int":
		case "integer":
		case "short":
		case "byte":
			// Short and byte widen to INTEGER; names not listed fall through to VARCHAR.
			return Types.INTEGER;
		case "long":
			return Types.BIGINT;
		case "decimal":
			return Types.DECIMAL;
		case "double":
			return Types.DOUBLE;
		case "float":
			return Types.FLOAT;
		case "boolean":
			return Types.BOOLEAN;
		case "date":
			return Types.DATE;
		case "dateTime":
			return Types.TIMESTAMP;
		case "time":
			return Types.TIME;
		case "base64Binary":
		case "hexBinary":
			return Types.VARBINARY;
		default:
			return Types.VARCHAR;
		}
	}

	private String extractBase64BinaryPath;

	/** base64Binary values read from documents are written to files in dir; the value is then the file's path. */
	public void setExtractBase64BinaryPath(String dir) {
		this.extractBase64BinaryPath = dir;
	}

	@Override
	public ParserProvider getParserProvider() {
		return typeName -> {
			if (typeName == null) {
				return null;
			}
			// Strips the prefix as getDataType does; types without a parser here, such as string,
			// get null.
			switch (typeName.substring(typeName.indexOf(':') + 1)) {
			case "boolean":
				return new AbstractParser.AbstractBooleanParser() {
					@Override
					public Object doParse(String text) {
						String t = text.trim();
						// Only "true" or "1" after trimming give true; any other text gives false,
						// never an error.
						return "true".equals(t) || "1".equals(t);
					}
				};
			case "double":
				return new AbstractParser.AbstractDoubleParser() {
					@Override
					public Object doParse(String text) {
						return Double.valueOf(text.trim());
					}
				};
			case "float":
				return new AbstractParser.AbstractFloatParser() {
					@Override
					public Object doParse(String text) {
						return Float.valueOf(text.trim());
					}
				};
			case "decimal":
				return new AbstractParser.AbstractBigDecimalParser() {
					@Override
					public Object doParse(String text) {
						return new BigDecimal(text.trim());
					}
				};
			case "int":
			case "integer":
			case "short":
			case "byte":
			case "long":
				// Every integer kind parses to Long, even those that getDataType maps to INTEGER.
				return parser(text -> Long.valueOf(text.trim()));
			case "date":
				// Only the parsed Calendar's instant in milliseconds is kept in the SQL value.
				return parser(text -> new java.sql.Date(DatatypeConverter.parseDate(text.trim()).getTimeInMillis()));
			case "dateTime":
				return parser(text -> new Timestamp(DatatypeConverter.parseDateTime(text.trim()).getTimeInMillis()));
			case "time":
				return parser(text -> new java.sql.Time(DatatypeConverter.parseTime(text.trim()).getTimeInMillis()));
			case "hexBinary":
				return parser(text -> DatatypeConverter.parseHexBinary(text.trim()));
			case "base64Binary":
				return parser(this::parseBase64);
			default:
				return null;
			}
		};
	}

	private Object parseBase64(String text) throws EngineExceptionI {
		byte[] b = DatatypeConverter.parseBase64Binary(text.trim());
		// Without a folder the decoded bytes are the value; with one, they go to a new
		// base64_...bin file there and the value is that file's absolute path.
		if (extractBase64BinaryPath == null) {
			return b;
		}
		try {
			File f = File.createTempFile("base64_", ".bin", new File(extractBase64BinaryPath)); //$NON-NLS-1$ //$NON-NLS-2$
			Files.write(f.toPath(), b);
			return f.getAbsolutePath();
		} catch (IOException e) {
			throw new EngineExceptionI(e);
		}
	}

	private interface Parse {
		Object parse(String text) throws EngineExceptionI;
	}

	/**
	 * Parse exists because java.util.function types cannot throw the checked EngineExceptionI;
	 * this wraps such a lambda as an AbstractParser.
	 */
	private static AbstractParser parser(Parse p) {
		return new AbstractParser() {
			@Override
			public Object doParse(String text) throws EngineExceptionI {
				return p.parse(text);
			}
		};
	}
}
