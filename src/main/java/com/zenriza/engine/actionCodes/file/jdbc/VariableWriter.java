/*
 * Writes JDBC result-set rows as delimited text lines. For each field descriptor, writeLine sets
 * the shared currentFieldInfo, getVariableValue reads and converts that column by its JDBC type,
 * and formatVariableValue substitutes the null text, escapes separators in text columns and
 * decides whether to wrap the value in the string delimiter. The constructor works out the
 * delimiter and escaping flags once, so the per-column work is a type switch plus a few string
 * operations. The static helpers getValWithDelimiter and replaceString take everything as
 * arguments and read no instance state.
 */
package com.zenriza.engine.actionCodes.file.jdbc;

import com.zenriza.engine.actionCodes.SqlFileExportActionCodeI;
import com.zenriza.engine.core.RuntimeContext;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VariableWriter extends FileWriter {

	/**
	 * Modes for getValWithDelimiter: NONEMPTY wraps non-empty values, NONNULL also wraps empty
	 * strings, ALWAYS wraps everything including null, and AUTO wraps only values containing one
	 * of the exclude strings.
	 */
	enum AddDelimiterMode {
		NONEMPTY, NONNULL, ALWAYS, AUTO
	}

	/**
	 * Single-character text taken from the DecimalFormat symbols; it stays null when no format is
	 * given or reading it fails.
	 */
	String decimalSeparator = null;
	String fieldSepReplacement;
	String rowSeparatorReplacement;
	/**
	 * Starts false and becomes true after the first failed LocalTime read, so later rows go
	 * straight to getTime.
	 */
	boolean localTimeNotSupportedByJdbcDriver;

	public VariableWriter(RuntimeContext rc, boolean booleanAsNumeric, String strTimestampFormat, String strDateFormat,
			String strTimeFormat, DecimalFormat decimalFormat, String stringDelimiter, boolean addRecordNumber,
			String fieldSep, String nullValueRemplacement, String stringDelimiterReplacment, String rowSeparator,
			boolean addDelimiterToAll, String fieldSepReplacement, String rowSeparatorReplacement) {

		super(rc, booleanAsNumeric, strTimestampFormat, strDateFormat, strTimeFormat, decimalFormat, addRecordNumber);

		this.stringDelimiter = stringDelimiter;
		this.fieldSep = fieldSep;
		this.rowSeparator = rowSeparator;
		this.fieldSepReplacement = fieldSepReplacement;
		this.rowSeparatorReplacement = rowSeparatorReplacement;

		// A null replacement becomes empty text, so a NULL column writes nothing between its
		// separators.
		if (nullValueRemplacement != null) {
			this.nullValueReplacement = nullValueRemplacement;
		} else {
			this.nullValueReplacement = "";
		}

		// A null or empty delimiter turns off all wrapping. The default escape doubles the
		// delimiter, so " becomes "".
		if (stringDelimiter != null && !stringDelimiter.isEmpty()) {
			this.enableStringDelimiter = true;
			if (stringDelimiterReplacment != null) {
				this.stringDelimiterReplacment = stringDelimiterReplacment;
			} else {
				this.stringDelimiterReplacment = stringDelimiter + stringDelimiter;
			}
		}

		if (decimalFormat != null) {
			try {
				this.decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator() + "";
				// Numeric wrapping is needed only when the one-character field separator is also
				// the decimal separator. For example, with fieldSep "," the value 3,14 would
				// otherwise split into two fields.
				if (fieldSep.length() == 1 && fieldSep.equals(decimalSeparator)) {
					this.enableNumericDelimiter = true;
				}
			} catch (Exception e) {
				// The failure is only logged, so numeric values are then never wrapped.
				logger.warn("Error getting decimal separator from DecimalFormat", e);

			}
		}

		// Temporal values are delimited only when their format may contain a separator or the delimiter
		this.addDelimiterToTimestamp = (enableStringDelimiter && this.strTimestampFormat != null)
				&& (this.strTimestampFormat.contains(fieldSep) || this.strTimestampFormat.contains(rowSeparator)
						|| this.strTimestampFormat.contains(stringDelimiter));
		// The check is on the pattern text, not on the formatted output. For example, fieldSep ","
		// with the pattern "dd,MM,yyyy" turns wrapping on.
		this.addDelimiterToTime = (enableStringDelimiter && this.strTimeFormat != null)
				&& (this.strTimeFormat.contains(fieldSep) || this.strTimeFormat.contains(rowSeparator)
						|| this.strTimeFormat.contains(stringDelimiter));
		this.addDelimiterToDate = (enableStringDelimiter && this.strDateFormat != null)
				&& (this.strDateFormat.contains(fieldSep) || this.strDateFormat.contains(rowSeparator)
						|| this.strDateFormat.contains(stringDelimiter));
		// When true, formatVariableValue skips every per-type decision; setAddDelimiterToAll can
		// change it later.
		this.addDelimiterToAll = addDelimiterToAll;

	}

	/**
	 * Field initializers run before the constructor body, so the logger is already set when the
	 * catch block above uses it.
	 */
	private final Logger logger = LogManager.getLogger(this.getClass());
	/**
	 * Gates addStringDelimiter, so even addDelimiterToAll wraps nothing while this is false.
	 */
	private boolean enableStringDelimiter; // for speed off formating
	private boolean enableNumericDelimiter;

	private String stringDelimiter;
	private String stringDelimiterReplacment;
	private String fieldSep;
	private String rowSeparator;
	private String nullValueReplacement = "";
	private boolean addDelimiterToAll;

	private boolean addDelimiterToDate;
	private boolean addDelimiterToTimestamp;
	private boolean addDelimiterToTime;

	/**
	 * Method return true if variable value should be formated as a number with
	 * decimal separator on file.
	 * 
	 * @param value
	 * @return
	 */
	private boolean hasDecimalSeparator(StringBuilder value) {
		// Tests the already formatted text. For example, "3,14" with separator ',' returns true,
		// while "42" stays unwrapped.
		if (enableNumericDelimiter) {
			if (value.indexOf(decimalSeparator) > -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void writeLine(Writer writer, ResultSet sourceRSet, SqlFileExportActionCodeI.FieldInfo[] position)
			throws IOException, EngineExceptionI {
		// The counter is incremented before writing, so the first record is numbered 1.
		// currentLineSize counts the characters written for this row; no row separator is written
		// here.
		numRecord++;
		currentLineSize = 0;
		if (addRecordNumber) {
			String str = String.valueOf(numRecord);
			writer.write(str);
			currentLineSize += str.length();
			writer.write(fieldSep);
			currentLineSize += fieldSep.length();
		}
		for (SqlFileExportActionCodeI.FieldInfo fieldInfo : position) {
			// getVariableValue reads the column index and type from this shared field, so it must
			// be set first.
			currentFieldInfo = fieldInfo;

			final String str = formatVariableValue(getVariableValue(sourceRSet), currentFieldInfo.colType);
			currentLineSize += str.length();
			writer.write(str);

			// Indexes are compared with the array length, so a separator is skipped only after a
			// field whose index equals the field count. With indexes 1 to 3, separators follow
			// fields 1 and 2.
			if (currentFieldInfo.index != position.length) {
				writer.write(fieldSep);
				currentLineSize += fieldSep.length();
			}
		}
	}

	/**
	 * Example: with mode AUTO, delimiter " and exclude ";", the value a;b becomes "a;b" and ab
	 * stays ab. With ALWAYS, a null value gives "". Delimiters inside val are not escaped.
	 */
	public static String getValWithDelimiter(String val, boolean wasNull, AddDelimiterMode mode, String delimiter,
			String... exclude) {

		String ret = "";

		// AUTO with no exclude strings falls back to ALWAYS, which also keeps the loop below from
		// seeing a null array.
		if (mode == AddDelimiterMode.AUTO && (exclude == null || exclude.length == 0)) {
			mode = AddDelimiterMode.ALWAYS;
		}

		// ALWAYS places the opening delimiter before anything else, even for null.
		if (mode == AddDelimiterMode.ALWAYS) {
			ret = delimiter;
		}

		// Null or wasNull adds nothing, so the result is either empty or just the ALWAYS pair.
		if (val == null || wasNull) {
			// do nothing
		} else {
			// Among the inner modes, only NONNULL wraps an empty string, which yields two adjacent
			// delimiters.
			if (val.isEmpty()) {
				if (mode == AddDelimiterMode.NONNULL) {
					ret += delimiter;
				}
				ret += val;
				if (mode == AddDelimiterMode.NONNULL) {
					ret += delimiter;
				}
			} else {
				boolean add = (mode == AddDelimiterMode.NONEMPTY || mode == AddDelimiterMode.NONNULL);

				// A single matching exclude substring is enough to wrap the value.
				if (mode == AddDelimiterMode.AUTO) {
					add = false;
					for (String excludeItem : exclude) {
						if (val.contains(excludeItem)) {
							add = true;
							break;
						}
					}
				}

				if (add) {
					ret += delimiter;
				}

				ret += val;

				if (add) {
					ret += delimiter;
				}

			}
		}

		if (mode == AddDelimiterMode.ALWAYS) {
			ret += delimiter;
		}

		return ret;
	}

	/**
	 * Retrieve data from recordset at specified position and format it as string.
	 * 
	 * @param sourceRSet result set from which we retrieve data
	 * @return String representation of value
	 * @throws EngineExceptionI {@see EngineExceptionI}
	 */
	private String getVariableValue(ResultSet sourceRSet) throws EngineExceptionI {
		// Every branch leaves tmpStr null for SQL NULL. wasNull is checked after each getter
		// because primitive getters return 0 or false for NULL.
		String tmpStr = null;
		Object val = null;
		int colType = 0;
		int colNum = 0;
		String colName = null;
		try {
			colType = currentFieldInfo.colType;
			colNum = currentFieldInfo.index;

			switch (colType) {

			case Types.BIT:
			case Types.BOOLEAN:
				// Autoboxing means val is never null here, so wasNull alone detects NULL.
				val = sourceRSet.getBoolean(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					if (this.booleanAsNumeric) {
						tmpStr = ((boolean) val) ? "1" : "0";
					} else {
						// get as java boolean
						tmpStr = Boolean.toString(((Boolean) val).booleanValue());
					}
				}
				break;

			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				// get a varchar or text data
				val = sourceRSet.getString(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = (String) val;
				}
				break;

			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				// get a varchar or text data
				val = sourceRSet.getNString(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = (String) val;
				}
				break;


			case Types.TIME:
				tmpStr = readTime(sourceRSet, colNum);
				break;
			case Types.DATE:
				// getDateAsTimeStamp reads DATE as a timestamp and keeps the time of day with
				// timestampFormat. Otherwise the date is formatted as midnight with dateFormat.
				if (this.getDateAsTimeStamp) {
					val = sourceRSet.getTimestamp(colNum);
				} else {
					val = sourceRSet.getDate(colNum);
				}
				if (val != null && !sourceRSet.wasNull()) {
					if (this.getDateAsTimeStamp) {
						tmpStr = timestampFormat.format(((Timestamp) val).toLocalDateTime());
					} else {
						tmpStr = dateFormat.format(((Date) val).toLocalDate().atStartOfDay());
					}
				}
				break;

			case Types.TIMESTAMP:
			case -101: // oracle nonstandard type
			case -102: // oracle nonstandard type
				// get a timestamp
				val = sourceRSet.getTimestamp(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = timestampFormat.format(((Timestamp) val).toLocalDateTime());
				}
				break;

			case Types.NUMERIC:
			case Types.DECIMAL:
				val = sourceRSet.getBigDecimal(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = decimalFormat.format(val);
				}
				break;

			case Types.INTEGER:
				// The primitive int lets wasNull tell a stored 0 apart from NULL.
				int integer = sourceRSet.getInt(colNum);
				if (!sourceRSet.wasNull()) {
					tmpStr = Integer.toString(integer);
				}
				break;

			case Types.SMALLINT:
			case Types.TINYINT:
				val = sourceRSet.getShort(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = Short.toString(((Short) val).shortValue());
				}
				break;

			case Types.BIGINT:
				// get a number
				val = sourceRSet.getLong(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = Long.toString(((Long) val).longValue());
				}
				break;

			case Types.REAL:
				// get a number
				val = sourceRSet.getFloat(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = decimalFormat.format(val);
				}
				break;

			case Types.FLOAT:
			case Types.DOUBLE:
				// get a number
				val = sourceRSet.getDouble(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = decimalFormat.format(val);
				}
				break;

			case Types.CLOB:
				val = sourceRSet.getClob(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					try {
						// getSubString is 1-based, so this reads the whole CLOB as one string. The
						// finally block frees it even when the read throws.
						tmpStr = ((Clob) val).getSubString(1L, (int) ((Clob) val).length());
					} finally {
						((Clob) val).free();
					}
				}
				break;

			case Types.NCLOB:
				val = sourceRSet.getNClob(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					try {
						tmpStr = ((NClob) val).getSubString(1, (int) ((NClob) val).length());
					} finally {
						((NClob) val).free();
					}
				}
				break;

			default:
				// Any unlisted type is written with its driver object's toString.
				val = sourceRSet.getObject(colNum);
				if (val != null && !sourceRSet.wasNull()) {
					tmpStr = val.toString();
				}
				break;
			}
			return tmpStr;

		} catch (SQLException e) {
			colName = currentFieldInfo.name;
			throw new EngineExceptionI(Messages.getString("VariableWriter.0") + colName, e);

		} catch (Exception e) {
			colName = currentFieldInfo.name;
			throw new EngineExceptionI(Messages.getString("VariableWriter.1") + colName, e);
		}
	}

	/**
	 * Try to read TIME column as LocalTime and format it according to the time
	 * format, falling back to java.sql.Time when the driver does not support it.
	 * 
	 * @param sourceRSet
	 * @param colNum
	 * @return
	 * @throws SQLException
	 */
	private String readTime(ResultSet sourceRSet, int colNum) throws SQLException {
		// Tries the JDBC 4.2 getObject(LocalTime) first. Any exception sets the flag and retries
		// with getTime for this row and all later ones.
		LocalTime val = null;
		if (localTimeNotSupportedByJdbcDriver) {
			val = readTimeLegacy(sourceRSet, colNum);
		} else {
			try {
				val = sourceRSet.getObject(colNum, LocalTime.class);
			} catch (Exception e) {
				localTimeNotSupportedByJdbcDriver = true;
				val = readTimeLegacy(sourceRSet, colNum);
			}
		}

		// wasNull applies to whichever getter ran last. Without timeFormat, LocalTime.toString
		// omits zero seconds, so 13:05:00 becomes "13:05".
		if (val != null && !sourceRSet.wasNull()) {
			if (this.timeFormat != null) {
				return timeFormat.format(val);
			}
			return val.toString();
		}
		return null;
	}

	private LocalTime readTimeLegacy(ResultSet sourceRSet, int colNum) throws SQLException {
		Time time = sourceRSet.getTime(colNum);
		if (time != null && !sourceRSet.wasNull()) {
			// The Time millis are read in the JVM default zone, which gives the wall-clock time
			// that Time represents.
			return Instant.ofEpochMilli(time.getTime()).atZone(ZoneId.systemDefault()).toLocalTime();
		}
		return null;
	}

	/**
	 * Escaping comes before wrapping; in the reverse order the wrapping delimiters would be
	 * replaced too. For example, a"b becomes a""b and then "a""b".
	 */
	void addStringDelimiter(StringBuilder builder) {
		if (enableStringDelimiter) {
			if (stringDelimiterReplacment != null && !stringDelimiterReplacment.isEmpty())
				replaceString(builder, stringDelimiter, stringDelimiterReplacment);
			builder.append(stringDelimiter);
			builder.insert(0, stringDelimiter);
		}
	}

	/**
	 * Replace string occurence with another from {@link StringBuilder}
	 * 
	 * @param sb          StringBuilder
	 * @param toReplace
	 * @param replacement
	 */
	public static void replaceString(StringBuilder sb, String toReplace, String replacement) {
		// The search resumes after the inserted replacement, so a replacement that contains
		// toReplace is not rescanned. Tracing a"b with " to "": a match at 1 gives a""b, the next
		// search starts at 3, and the loop ends.
		int index = -1;
		int previousIndex = 0;
		while ((index = sb.indexOf(toReplace, previousIndex)) != -1) {
			sb.replace(index, index + toReplace.length(), replacement);
			previousIndex = index + replacement.length();
		}
	}

	/**
	 * Method checks if value is not null
	 * 
	 * @param val
	 * @return true if val is not null
	 */
	private boolean isNotNull(String val) {
		if (val != null) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces every field separator first, then every row separator. A null replacement leaves
	 * that separator in place.
	 */
	private String escapeTextField(String val) {
		String replacement = new String(val);
		
		if (fieldSepReplacement != null)
			replacement = replacement.replace(fieldSep, fieldSepReplacement);
		if (rowSeparatorReplacement != null)
			replacement = replacement.replace(rowSeparator, rowSeparatorReplacement);
		return replacement;
	}

	/**
	 * Method transform value according to column type
	 * 
	 * @param val     value to be formatted
	 * @param colType column type
	 * @return formatted value
	 */
	String formatVariableValue(String val, int colType) {
		// A null value becomes the null text. The isNotNull checks keep that text unwrapped for
		// temporal and text types, but the numeric branch tests the builder, so null text
		// containing the decimal separator would be wrapped.
		StringBuilder builder = null;
		boolean delimitedField = false;

		if (val != null) {
			builder = new StringBuilder(val);
		} else {
			builder = new StringBuilder(nullValueReplacement);
		}

		if (!addDelimiterToAll) {
			switch (colType) {
			case Types.TIMESTAMP:
			case -101: // oracle nonstandard type
			case -102: // oracle nonstandard type
				if (addDelimiterToTimestamp) {
					if (isNotNull(val)) {
						delimitedField = true;
					}
				}
				break;
			case Types.TIME:
				if (addDelimiterToTime) {
					if (isNotNull(val)) {
						delimitedField = true;
					}
				}
				break;
			case Types.DATE:
				// A DATE read as a timestamp was formatted with the timestamp pattern, so it
				// follows that pattern's flag.
				if (this.getDateAsTimeStamp ? addDelimiterToTimestamp : addDelimiterToDate) {
					if (isNotNull(val)) {
						delimitedField = true;
					}
				}
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				// The assignment makes every non-null text value wrapped, after its separators are
				// escaped. With addDelimiterToAll this escaping is skipped.
				if (delimitedField = isNotNull(val)) {
					builder = new StringBuilder(escapeTextField(val));
				}
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
				delimitedField = hasDecimalSeparator(builder);
				break;
			}
		} else {
			// Every value is wrapped, including the null text, provided a delimiter is enabled.
			delimitedField = true;
		}
		if (delimitedField) {
			addStringDelimiter(builder);
		}
		return builder.toString();
	}

	/**
	 * Applies to every later formatVariableValue call, overriding the value passed to the
	 * constructor.
	 */
	public void setAddDelimiterToAll(boolean addDelimiterToAll) {
		this.addDelimiterToAll = addDelimiterToAll;
	}

}
