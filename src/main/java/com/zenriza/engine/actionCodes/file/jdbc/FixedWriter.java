/*
 * Writes each result-set row as one fixed-width record. writeLine can prefix a zero-padded record
 * counter, then runs each field through writeFixedValue and adds up currentLineSize.
 * writeFixedValue chooses a conversion by JDBC type: text, boolean and temporal values are
 * right-padded with stringPadChar, numbers are left-padded with numericPadChar, and a null becomes
 * padding alone. TIME columns go through readTime. After its first mapping failure, readTime
 * switches this writer to java.sql.Time for all later reads.
 */
package com.zenriza.engine.actionCodes.file.jdbc;

import com.zenriza.engine.actionCodes.SqlFileExportActionCodeI;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

public class FixedWriter extends FileWriter {
	final String numericPadChar, stringPadChar;
	/**
	 * Set only by readTime when the LocalTime mapping throws, and never cleared, so later rows on
	 * this instance skip straight to readTimeLegacy.
	 */
	boolean localTimeNotSupportedByJdbcDriver;

	public FixedWriter(final RuntimeContext rc, final DecimalFormat decimalFormat, final String numericPadChar,
	      final String stringPadChar, final String strTimestampFormat, final String strDateFormat,
	      final String strTimeFormat, Boolean booleanAsNumeric, boolean addRecordNumber) {

		super(rc, booleanAsNumeric, strTimestampFormat, strDateFormat, strTimeFormat, decimalFormat, addRecordNumber);
		this.numericPadChar = numericPadChar;
		this.stringPadChar = stringPadChar;
	}

	/**
	 * Reads column currentFieldInfo.index of the current row, so the caller must set
	 * currentFieldInfo first. A JDBC type that no case lists returns "" with no padding.
	 */
	String writeFixedValue(final ResultSet sourceRSet) throws EngineExceptionI {
		String tmpStr = "";
		try {
			switch (currentFieldInfo.colType) {
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.NVARCHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
				final Object val = sourceRSet.getObject(currentFieldInfo.index);
				// wasNull only describes the column after a getter has read it, which is why
				// getObject runs first.
				if (sourceRSet.wasNull() || (val == null)) {
					tmpStr = "";
				} else {
					tmpStr = sourceRSet.getString(currentFieldInfo.index);
				}
				// A precision of Integer.MAX_VALUE marks unbounded text, so the column display
				// size gives the width instead. For example, a VARCHAR(10) holding "abc" is padded
				// with stringPadChar toward 10 characters.
				tmpStr = StringOperations.rightPad(tmpStr, stringPadChar,
				      currentFieldInfo.precision == Integer.MAX_VALUE ? currentFieldInfo.columnDisplaySize
				            : currentFieldInfo.precision);
				break;
			case Types.BOOLEAN:
			case Types.BIT:
				final Object val4 = sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull() || (val4 == null)) {
					// A null keeps the column width, as the other types do.
					tmpStr = StringOperations.rightPad("", stringPadChar, booleanAsNumeric ? 1 : 5);
				} else {
					if (booleanAsNumeric) {
						tmpStr = sourceRSet.getBoolean(currentFieldInfo.index) ? "1" : "0";
					} else {
						tmpStr = StringOperations.rightPad(sourceRSet.getBoolean(currentFieldInfo.index) + "", stringPadChar,
						      5);
					}
				}
				break;
			case Types.SMALLINT:
			case Types.TINYINT:
				final Object val3 = sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull() || (val3 == null)) {
					tmpStr = "";
				} else {
					tmpStr = Short.toString(sourceRSet.getShort(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.BIGINT:
				final Object val4b = sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull() || (val4b == null)) {
					tmpStr = "";
				} else {
					tmpStr = Long.toString(sourceRSet.getLong(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// The returned value is discarded. The call exists only so that the wasNull check
				// below refers to this column.
				sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull()) {
					tmpStr = "";
				} else {
					// The output length depends on the decimalFormat pattern, but the field width
					// still comes from the column precision.
					tmpStr = decimalFormat.format(sourceRSet.getBigDecimal(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.INTEGER:
				final Object val6b = sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull() || (val6b == null)) {
					tmpStr = "";
				} else {
					tmpStr = Integer.toString(sourceRSet.getInt(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.REAL:
				sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull()) {
					tmpStr = "";
				} else {
					tmpStr = decimalFormat.format(sourceRSet.getFloat(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				sourceRSet.getObject(currentFieldInfo.index);
				if (sourceRSet.wasNull()) {
					tmpStr = "";
				} else {
					tmpStr = decimalFormat.format(sourceRSet.getDouble(currentFieldInfo.index));
				}
				tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, currentFieldInfo.precision);
				break;
			case Types.DATE:

				Object val9;
				// getDateAsTimeStamp chooses both the getter and the pattern whose length sets the
				// width, for null and non-null values alike.
				if (getDateAsTimeStamp) {
					val9 = sourceRSet.getTimestamp(currentFieldInfo.index);
				} else {
					val9 = sourceRSet.getDate(currentFieldInfo.index);
				}

				if (sourceRSet.wasNull() || (val9 == null)) {
					tmpStr = "";
					if (getDateAsTimeStamp) {
						// The width is the length of the pattern string, so "yyyyMMdd" gives 8
						// characters.
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strTimestampFormat.length());
					} else {
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strDateFormat.length());
					}
				} else {
					if (getDateAsTimeStamp) {
						tmpStr = timestampFormat.format(((Timestamp) val9).toLocalDateTime());
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strTimestampFormat.length());
					} else {
						// pass a LocalDateTime rather than a LocalDate, as the formatter may also use time fields
						tmpStr = dateFormat.format(((Date) val9).toLocalDate().atStartOfDay());
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strDateFormat.length());
					}

				}
				break;
			case Types.TIME:
				var timeValue = readTime(sourceRSet, currentFieldInfo.index);
				if (sourceRSet.wasNull() || (timeValue == null)) {
					tmpStr = "";
				} else {
					// With no time formatter, LocalTime.toString is used, for example "10:15:30".
					// The width then falls back to the column precision.
					if (timeFormat == null) {
						tmpStr = timeValue.toString();
					} else {
						tmpStr = timeFormat.format(timeValue);
					}
				}
				// A non-null strTimeFormat sets the width by its length, the same rule that DATE
				// and TIMESTAMP follow.
				tmpStr = StringOperations.rightPad(tmpStr, stringPadChar,
						strTimeFormat != null ? strTimeFormat.length() : currentFieldInfo.precision);
				break;
			case Types.TIMESTAMP:
				final Object val10 = sourceRSet.getTimestamp(currentFieldInfo.index);
				if (sourceRSet.wasNull() || (val10 == null)) {
					tmpStr = "";
				} else {
					final LocalDateTime ts = ((Timestamp) val10).toLocalDateTime();
					tmpStr = timestampFormat.format(ts);
				}
				tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strTimestampFormat.length());
				break;
			}
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the switch, such as a missing formatter, turns
			// the field into blank padding of the column precision. The record is still written.
			tmpStr = "";
			tmpStr = StringOperations.leftPad(tmpStr, stringPadChar, currentFieldInfo.precision);
		} catch (SQLException e) {
			// The column name goes into the wrapped exception, which locates the failing field in
			// the export.
			String currentName = currentFieldInfo.name;
			throw new EngineExceptionI(Messages.getString("FixedWriter.0") + currentName, e);
		} catch (Exception e) {
      String currentName = currentFieldInfo.name;
      throw new EngineExceptionI(Messages.getString("FixedWriter.1")+currentName, e);
		}
		return tmpStr;
	}

	private LocalTime readTime(ResultSet sourceRSet, int currentIndex) throws SQLException {
		if(localTimeNotSupportedByJdbcDriver) {
			return readTimeLegacy(sourceRSet, currentIndex);
		}

		try {
			// Asks the driver for a LocalTime directly through the typed getObject(int, Class).
			// Drivers that cannot do this conversion throw, which triggers the fallback below.
			var val = sourceRSet.getObject(currentIndex, LocalTime.class);
			if (!sourceRSet.wasNull()) {
				return val;
			} else {
				return null;
			}
		} catch (Exception e) {
			// driver cannot map to LocalTime: fall back to java.sql.Time from now on
			localTimeNotSupportedByJdbcDriver = true;
			return readTimeLegacy(sourceRSet, currentIndex);
		}
	}

	private LocalTime readTimeLegacy(ResultSet sourceRSet, int currentIndex) throws SQLException {
		var time = sourceRSet.getTime(currentIndex);
		if (time != null && !sourceRSet.wasNull()) {
			// The epoch milliseconds are read in the JVM's default zone, so the time of day shown
			// depends on that zone setting.
			return Instant.ofEpochMilli(time.getTime())
					.atZone(ZoneId.systemDefault())
					.toLocalTime();

		}

		return null;
	}

  @Override
  public void writeLine(final Writer writer, final ResultSet sourceRSet, final SqlFileExportActionCodeI.FieldInfo[] fieldInfos) throws EngineExceptionI,
      SQLException, IOException {
    // The counter is incremented before any output, so the first row is numbered 1, which pads to
    // "0000000001" in the ten-digit prefix.
    numRecord++;
    // Reset on every row. The total includes the record-number prefix as well as each padded
    // field.
    currentLineSize = 0;
    if (addRecordNumber) {
      String s = StringOperations.leftPad(String.valueOf(numRecord), "0", 10);
      writer.write(s);
      currentLineSize += s.length();
    }
    for (final SqlFileExportActionCodeI.FieldInfo fieldInfo : fieldInfos) {
      // Shared with writeFixedValue, which reads the column index, type, precision and name from
      // this field rather than from a parameter.
      currentFieldInfo = fieldInfo;
      final String str = writeFixedValue(sourceRSet);
      currentLineSize += str.length();
      writer.write(str);
    }
  }
}
