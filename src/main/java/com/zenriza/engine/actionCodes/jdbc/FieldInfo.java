/*
 * Converts one column of a JDBC result set's current row into text for a delimited or fixed-width
 * file. The constructor reads the column's name, type code and precision from the metadata. It
 * then picks one of the prebuilt transform objects by type code and by whether the FileProperties
 * file format is variable (0) or positional. Each transform is an anonymous Method that reads the
 * shared resultSet, index and properties fields at call time, so one FieldInfo serves every row as
 * the caller advances the cursor. Variable forms return the bare or delimited value, while
 * positional forms pad to the column precision or to a width taken from the date pattern.
 */
package com.zenriza.engine.actionCodes.jdbc;

import com.zenriza.engine.actionCodes.file.FileProperties;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class stores information about each of the columns returned by a result set
 * from a JDBC connection and how to turn the column value into text.
 *
 */
public class FieldInfo {

    /**
     * A logger per instance, used only by the constructor to report a failed column lookup.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * the position in the ResultSet.
     */
    public int index;
    /**
     * the JDBC Type Code identified for this column with the JDBC Type Codes.
     */
    public int colType;
    /**
     * The Column name.
     */
    public String name;
    /**
     * The precision to use when outputting this value for fixed file widths
     */
    public int precision;

    /**
     * The method used to extract the data from this column and transform it to text.
     */
    public Method method;

    /**
     * The result set that contains the records from the SQL that will be copied to the file.
     */
    public ResultSet resultSet;

    /**
     * The file properties that tell how a text file copy should be formatted.
     */
    public FileProperties properties;

    /**
     * This creates a new FieldInfo instance and sets the local variables required for writing
     * the data to the file.
     * Identifies the data method for extracting the data from the column
     *
     * @param index      the position in the record for this column.
     * @param resultSet  the record to pull the column data from.
     * @param properties the file properties that control how the output is formatted.
     * @throws SQLException thrown if error trying to get the column metaInfo.
     */
    public FieldInfo(int index, ResultSet resultSet, FileProperties properties) throws SQLException {
        // The transform objects read these fields on every call rather than capturing them, so
        // reassigning the public fields later changes what transform reads, but not which
        // transform was chosen.
        this.resultSet = resultSet;
        this.properties = properties;

        // getMetaData sits outside the try, so a failure here propagates as the declared
        // SQLException, whereas failures in the three column lookups below are only logged.
        ResultSetMetaData rsmd = resultSet.getMetaData();
        this.index = index;

        // If a lookup fails, the fields not yet set keep their defaults: name null, colType 0 and
        // precision 0. A colType of 0 (Types.NULL) matches no case below, so method stays null,
        // and a precision of 0 gives the positional pads a width of 0.
        try {
            this.name = rsmd.getColumnName(index);
            this.colType = rsmd.getColumnType(index);
            this.precision = rsmd.getPrecision(index);
        } catch (SQLException e) {
            logger.warn("Error getting column info", e);
        }

        // Identifies the data method around the JDBC Type of the column;
        // file format 0 is variable width, anything else is positional
        if (properties.fileFormat != 0) {
            // There is no default branch, so any type code not listed leaves method null. This
            // includes the ExtraJdbcType timestamp codes and types such as BLOB.
            switch (colType) {

                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    this.method = VARCHAR_POSITIONAL_METHOD;
                    break;

                case Types.TINYINT:
                    this.method = TINYINT_POSITIONAL_METHOD;
                    break;

                case Types.SMALLINT:
                    this.method = SMALLINT_POSITIONAL_METHOD;
                    break;

                // In the JDBC type mapping Types.FLOAT is double precision, so it shares the
                // double reader, while REAL alone is read through getFloat.
                case Types.FLOAT:
                case Types.DOUBLE:
                    this.method = DOUBLE_POSITIONAL_METHOD;
                    break;

                case Types.DECIMAL:
                case Types.NUMERIC:
                    this.method = DECIMAL_POSITIONAL_METHOD;
                    break;

                case Types.REAL:
                    this.method = FLOAT_POSITIONAL_METHOD;
                    break;

                case Types.INTEGER:
                    this.method = INTEGER_POSITIONAL_METHOD;
                    break;

                case Types.BIGINT:
                    this.method = BIG_INT_POSITIONAL_METHOD;
                    break;

                // BIT and BOOLEAN share one reader because both are read through getBoolean.
                case Types.BIT:
                case Types.BOOLEAN:
                    this.method = BOOLEAN_POSITIONAL_METHOD;
                    break;

                case Types.DATE:
                    this.method = DATE_POSITIONAL_METHOD;
                    break;

                case Types.TIME:
                    this.method = TIME_POSITIONAL_METHOD;
                    break;

                case Types.TIMESTAMP:
                    this.method = TIMESTAMP_POSITIONAL_METHOD;
                    break;
            }
        } else {
            switch (colType) {

                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    this.method = VARCHAR_VARIABLE_METHOD;
                    break;

                case Types.TINYINT:
                    this.method = TINYINT_VARIABLE_METHOD;
                    break;

                case Types.SMALLINT:
                    this.method = SMALLINT_VARIABLE_METHOD;
                    break;

                case Types.FLOAT:
                case Types.DOUBLE:
                    this.method = DOUBLE_VARIABLE_METHOD;
                    break;

                case Types.DECIMAL:
                case Types.NUMERIC:
                    this.method = DECIMAL_VARIABLE_METHOD;
                    break;

                case Types.REAL:
                    this.method = FLOAT_VARIABLE_METHOD;
                    break;

                case Types.INTEGER:
                    this.method = INTEGER_VARIABLE_METHOD;
                    break;

                case Types.BIGINT:
                    this.method = BIG_INT_VARIABLE_METHOD;
                    break;

                case Types.BIT:
                case Types.BOOLEAN:
                    this.method = BOOLEAN_VARIABLE_METHOD;
                    break;

                case Types.DATE:
                    this.method = DATE_VARIABLE_METHOD;
                    break;

                case Types.TIME:
                    this.method = TIME_VARIABLE_METHOD;
                    break;

                case Types.TIMESTAMP:
                    this.method = TIMESTAMP_VARIABLE_METHOD;
                    break;
            }
        }

    }

    // a lambda style interface for the transform method
    public interface Method {
        /**
         * Returns the text for this column of the row the cursor currently points at, so the
         * caller must position the result set first. Any SQLException from the getter passes
         * straight through.
         */
        String transform() throws SQLException;
    }

    /**
     * Each transform is a field initializer, so all of them exist before the constructor body runs
     * and the switch can assign them. As anonymous inner classes they reach the enclosing
     * FieldInfo's index, resultSet and properties.
     */
    private final Method TINYINT_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Byte _byte = resultSet.getByte(index);
            // getByte returns 0 for SQL NULL, and the autoboxed Byte is never null. The wasNull
            // call, made right after the getter for this column, is what tells NULL from a stored
            // 0. Every primitive reader below uses the same pairing.
            if ((_byte == null) || (resultSet.wasNull())) {
                return "";
            }
            return _byte.toString();
        }
    };

    private final Method TIMESTAMP_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Timestamp ts = resultSet.getTimestamp(index);
            if ((ts == null) || (resultSet.wasNull())) {
                return "";
            }
            // The Timestamp is rebuilt as a java.sql.Date from its milliseconds before formatting.
            // The time of day therefore appears only if the dateFormat pattern prints it, and
            // precision below a millisecond is dropped.
            return properties.dateFormat.format(new Date(ts.getTime()));
        }
    };

    private final Method TIME_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Time time = resultSet.getTime(index);
            if ((time == null) || (resultSet.wasNull())) {
                return "";
            }
            // Time.toString always gives hh:mm:ss, so times ignore dateFormat and use that fixed
            // form.
            return time.toString();
        }
    };

    private final Method SMALLINT_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Short shrt = resultSet.getShort(index);
            if ((shrt == null) || (resultSet.wasNull())) {
                return "";
            }
            return shrt.toString();
        }
    };

    private final Method INTEGER_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            // Reads a primitive int directly, so wasNull alone separates NULL from zero. A stored
            // 0 yields "0" and NULL yields an empty string.
            int _int = resultSet.getInt(index);
            if (resultSet.wasNull()) {
                return "";
            }
            return Integer.toString(_int);
        }
    };

    private final Method FLOAT_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Float flt = resultSet.getFloat(index);
            if ((flt == null) || (resultSet.wasNull())) {
                return "";
            }
            // Float and double values both go through decimalFormat, so the digits written depend
            // on that format rather than on the column's scale.
            return properties.decimalFormat.format(flt);
        }
    };

    private final Method DOUBLE_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Double dbl = resultSet.getDouble(index);
            if ((dbl == null) || (resultSet.wasNull())) {
                return "";
            }
            return properties.decimalFormat.format(dbl);
        }
    };

    private final Method DECIMAL_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            BigDecimal dec = resultSet.getBigDecimal(index);

            // getBigDecimal returns null for an SQL NULL, so only the null check is used here
            if (dec != null) {
                return properties.decimalFormat.format(dec);
            }
            return "";
        }
    };

    private final Method DATE_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Date date = resultSet.getDate(index);
            if ((date == null) || (resultSet.wasNull())) {
                return "";
            }
            return properties.dateFormat.format(date);
        }
    };

    private final Method VARCHAR_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            String str = resultSet.getString(index);
            if (str != null) {
                // The value is wrapped in stringDelimiter on both sides. With a double-quote
                // delimiter, abc becomes "abc" and NULL becomes two adjacent quotes, the same text
                // an empty string produces.
                return properties.stringDelimiter + str + properties.stringDelimiter;
            }
            return properties.stringDelimiter + properties.stringDelimiter;
        }
    };

    private final Method BOOLEAN_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            // getBoolean returns false for NULL, so wasNull decides. With booleanAsNumeric the
            // value is written as 1 or 0, otherwise as true or false.
            Boolean bool = resultSet.getBoolean(index);
            if ((bool == null) || (resultSet.wasNull())) {
                return "";
            }
            if (properties.booleanAsNumeric) {
                return (bool ? "1" : "0");
            }
            return bool.toString();
        }
    };

    private final Method BIG_INT_VARIABLE_METHOD = new Method() {
        public String transform() throws SQLException {
            Long _long = resultSet.getLong(index);
            if ((_long == null) || (resultSet.wasNull())) {
                return "";
            }
            return _long.toString();
        }
    };


    private final Method TINYINT_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Byte _byte = resultSet.getByte(index);
            if ((_byte != null) && (!resultSet.wasNull())) {
                tmp = _byte.toString();
            }
            // NULL leaves tmp empty, so the whole field is filled with numericPadChar up to
            // precision and the record width stays fixed. For example, precision 3 and value 7
            // calls leftPad with "7", the pad char and 3.
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method TIMESTAMP_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            Timestamp ts = resultSet.getTimestamp(index);
            String tmp = "";
            if ((ts != null) && (!resultSet.wasNull())) {
                tmp = properties.dateFormat.format(new Date(ts.getTime()));
            }
            // The width comes from the length of strDateFormat rather than precision, so a
            // 10-character pattern gives a 10-wide field. Dates and timestamps are padded on the
            // right with stringPadChar, like text.
            return StringOperations.rightPad(tmp, properties.stringPadChar, properties.strDateFormat.length());
        }
    };

    private final Method TIME_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Time time = resultSet.getTime(index);
            if ((time != null) && (!resultSet.wasNull())) {
                tmp = time.toString();
            }
            // The time text is padded to the driver-reported precision, not to the 8 characters of
            // hh:mm:ss.
            return StringOperations.rightPad(tmp, properties.stringPadChar, precision);
        }
    };

    private final Method SMALLINT_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Short shrt = resultSet.getShort(index);
            if ((shrt != null) && (!resultSet.wasNull())) {
                tmp = shrt.toString();
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method INTEGER_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            int _int = resultSet.getInt(index);
            if (!resultSet.wasNull()) {
                // NULL skips this assignment, leaving tmp empty so that leftPad produces only pad
                // characters.
                tmp = Integer.toString(_int);
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method FLOAT_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Float flt = resultSet.getFloat(index);
            if ((flt != null) && (!resultSet.wasNull())) {
                tmp = properties.decimalFormat.format(flt);
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method DOUBLE_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Double dbl = resultSet.getDouble(index);
            if ((dbl != null) && (!resultSet.wasNull())) {
                // The formatted double, including any separators decimalFormat adds, is what gets
                // padded to precision.
                tmp = properties.decimalFormat.format(dbl);
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method DECIMAL_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            // getBigDecimal keeps the stored scale. The value goes through the same decimalFormat
            // as the variable form before being left-padded to precision.
            BigDecimal dec = resultSet.getBigDecimal(index);
            if ((dec != null) && (!resultSet.wasNull())) {
                tmp = properties.decimalFormat.format(dec);
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

    private final Method DATE_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            Date date = resultSet.getDate(index);
            if ((date != null) && (!resultSet.wasNull())) {
                tmp = properties.dateFormat.format(date);
            }
            return StringOperations.rightPad(tmp, properties.stringPadChar, properties.strDateFormat.length());
        }
    };

    private final Method VARCHAR_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String str = resultSet.getString(index);
            if ((str == null) || (resultSet.wasNull())) {
                str = "";
            }
            // Strings are left-aligned and carry no delimiters in the positional form, and NULL
            // becomes an all-pad field. For example, precision 10 and abc calls rightPad with abc,
            // stringPadChar and 10.
            return StringOperations.rightPad(str, properties.stringPadChar, precision);
        }
    };

    private final Method BOOLEAN_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            Boolean bool = resultSet.getBoolean(index);
            // A NULL is padded to the width of the chosen form: the numeric form is a single
            // character, and the "true"/"false" form is padded to 5, the length of "false".
            if ((bool == null) || (resultSet.wasNull())) {
                if (properties.booleanAsNumeric) {
                    return StringOperations.leftPad("", properties.numericPadChar, 1);
                }
                return StringOperations.rightPad("", properties.stringPadChar, 5);
            }
            // Numeric booleans are returned unpadded as one character, matching the width-1 NULL
            // case above.
            if (properties.booleanAsNumeric) {
                return (bool ? "1" : "0");
            }
            // "true" has four characters and is padded to 5 to line up with "false".
            return StringOperations.rightPad(bool.toString(), properties.stringPadChar, 5);
        }
    };

    private final Method BIG_INT_POSITIONAL_METHOD = new Method() {
        public String transform() throws SQLException {
            String tmp = "";
            // getLong covers the full BIGINT range. NULL is handled with the same wasNull pairing
            // as the other primitive readers, and the digits are left-padded to precision.
            Long _long = resultSet.getLong(index);
            if ((_long != null) && (!resultSet.wasNull())) {
                tmp = _long.toString();
            }
            return StringOperations.leftPad(tmp, properties.numericPadChar, precision);
        }
    };

}
