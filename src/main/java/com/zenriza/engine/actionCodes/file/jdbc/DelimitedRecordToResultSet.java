/*
 * Reads delimited text rows and binds each field into a JdbcPreparedStatementToResultSet,
 * converting it by the JDBC type of its column, so the rows can be read back as a ResultSet by id.
 * Separators, replacements, date patterns and sign position are set first and columns are declared
 * with addColumn. write then consumes the whole stream and closes the statement. The varargs
 * constructor creates the statement, while the RuntimeContext constructor only sets the date
 * patterns and leaves the statement null until setStatement is called. When no column is declared,
 * write creates the columns from the first row.
 */
package com.zenriza.engine.actionCodes.file.jdbc;

import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.zenriza.runtime.file.DelimitedFileReader;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class DelimitedRecordToResultSet {
    private String rowSeparator;
    private String fieldSeparator;
    private String stringDelimiter;
    private String rowSeparatorReplacment;
    private String stringDelimiterReplacment;
    /**
     * Only the RuntimeContext constructor or the pattern setters set these formats, and write uses
     * them only for TIMESTAMP, DATE and TIME columns.
     */
    private SimpleDateFormat timeStampFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    public void setRowSeparator(String rs, String rsr) {
        this.rowSeparator = rs;
        this.rowSeparatorReplacment = rsr;
    }

    public void setFieldSeparator(String fs) {
        this.fieldSeparator = fs;
    }

    public void setStringDelimiter(String sd, String sdr) {
        this.stringDelimiter = sd;
        this.stringDelimiterReplacment = sdr;
    }

    public void setTimeStampPattern(String timeStampPttern) {
        timeStampFormat = new SimpleDateFormat(timeStampPttern);
    }

    public void setDatePattern(String datePttern) {
        dateFormat = new SimpleDateFormat(datePttern);
    }

    public void setTimepattern(String timepattern) {
        timeFormat = new SimpleDateFormat(timepattern);
    }

    public NotFetchedResultSetBindI getNotFetchedResultSetBindI() {
        return statement.getNotFetchedResultSetBindI();
    }

    JdbcPreparedStatementToResultSet statement;

    public DelimitedRecordToResultSet(String... resultSetId) throws SQLException {
        this.statement = new JdbcPreparedStatementToResultSet();
        statement.setConsumers(false, resultSetId);
    }

    public DelimitedRecordToResultSet(RuntimeContext rc) {
        setTimeStampPattern(rc.GLOBAL_DATE_FORMAT);
        // Defaults for date and time columns, while the timestamp pattern follows the runtime's
        // global date format.
        setDatePattern("yyyy/MM/dd");
        setTimepattern("HH:mm:ss.SSS");
    }

    public void setStatement(JdbcPreparedStatementToResultSet statement) {
        this.statement = statement;
    }

    /**
     * Next 1-based column index. Each addColumn takes it and moves it on, so columns keep the
     * order in which they are added.
     */
    int nbColumns = 1;

    public void addColumn(String fieldName, String jdbcType, int precision, int scale) throws SQLException {
        statement.setColumn(nbColumns++, fieldName, jdbcType, precision);
    }

    public ResultSet getResultSet(String id) throws SQLException {
        return statement.getResultSet(id);
    }

    public void write(InputStream is, String encoding) throws SQLException, IOException, ParseException {
        DelimitedFileReader dfr = new DelimitedFileReader(is, encoding);
        dfr.setFieldSeparator(this.fieldSeparator);
        dfr.setRowSeparator(this.rowSeparator, rowSeparatorReplacment);
        dfr.setStringDelimiter(this.stringDelimiter, this.stringDelimiterReplacment);
        // A column count of zero means no addColumn call came before write.
        int columnCount = statement.getMetaData().getColumnCount();
        boolean autoColumnCreation = columnCount == 0;

        int rowCount = 0;
        while (!dfr.isEndOfFile()) {
            List<String> list = dfr.readLine();
            // without declared columns, one VARCHAR column is created per field of the first row
            if (autoColumnCreation && rowCount == 0) {
                // Example: a first row a;b;c creates F1, F2 and F3 as VARCHAR of precision 255.
                // Because this runs only when rowCount is 0, an empty first row leaves the
                // statement with no columns.
                int j = 1;
                for (String str : list) {
                    String name = "F" + j++;
                    addColumn(name, "VARCHAR", 255, 0);
                }
                // The count is read again so that binding the first row already sees the new
                // columns.
                columnCount = statement.getMetaData().getColumnCount();
            }
            int indice = 1;
            // An empty row binds nothing and adds no batch, but it still counts as a row.
            if (!list.isEmpty()) {
                for (String str : list) {

                    // Fields past the last column are skipped but still advance indice, so field n
                    // always maps to column n.
                    if (indice <= columnCount) {
                        int type = statement.getMetaData().getColumnType(indice);
                        switch (type) {

                            case Types.BIT:
                            case Types.TINYINT:
                            case Types.INTEGER:
                            case Types.SMALLINT:
                                // With a trailing sign, the sign moves to the front before
                                // parsing: 123- becomes -123 and 45+ becomes +45. The same step
                                // repeats for each numeric type below.
                                if (signPosition == 1) {
                                    if (str.endsWith("-")) {
                                        str = "-" + str.substring(0, str.length() - 1);
                                    } else if (str.endsWith("+")) {
                                        str = "+" + str.substring(0, str.length() - 1);
                                    }
                                }
                                // Integer.valueOf does not trim, so a padded or empty field throws
                                // NumberFormatException out of write.
                                statement.setInt(indice, Integer.valueOf(str));
                                break;
                            case Types.BIGINT:
                                if (signPosition == 1) {
                                    if (str.endsWith("-")) {
                                        str = "-" + str.substring(0, str.length() - 1);
                                    } else if (str.endsWith("+")) {
                                        str = "+" + str.substring(0, str.length() - 1);
                                    }
                                }
                                statement.setLong(indice, Long.valueOf(str));
                                break;
                            // Unlike the integer cases, the text is trimmed here, so a field like
                            // ' 12.50 ' parses.
                            case Types.DECIMAL:
                            case Types.NUMERIC:
                                if (signPosition == 1) {
                                    if (str.endsWith("-")) {
                                        str = "-" + str.substring(0, str.length() - 1);
                                    } else if (str.endsWith("+")) {
                                        str = "+" + str.substring(0, str.length() - 1);
                                    }
                                }
                                // The text is parsed directly, so every significant digit is kept.
                                statement.setBigDecimal(indice, new BigDecimal(str.trim()));
                                break;
                            case Types.DOUBLE:
                                if (signPosition == 1) {
                                    if (str.endsWith("-")) {
                                        str = "-" + str.substring(0, str.length() - 1);
                                    } else if (str.endsWith("+")) {
                                        str = "+" + str.substring(0, str.length() - 1);
                                    }
                                }
                                statement.setDouble(indice, Double.valueOf(str));
                                break;
                            case Types.BOOLEAN:
                                // Boolean.valueOf gives true only for 'true' in any letter case;
                                // '1', 'yes' or an empty field give false.
                                statement.setBoolean(indice, Boolean.valueOf(str).booleanValue());
                                break;
                            case Types.CHAR:
                            case Types.NCHAR:
                            case Types.VARCHAR:
                            case Types.NVARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.LONGNVARCHAR:
                            case Types.OTHER:
                            case Types.CLOB:
                            case Types.NCLOB:
                                statement.setString(indice, str);
                                break;
                            case Types.BINARY:
                            case Types.VARBINARY:
                            case Types.LONGVARBINARY:
                                // The bytes use the encoding passed to write, or the platform
                                // default charset when none is given.
                                statement.setBytes(indice, encoding == null ? str.getBytes() : str.getBytes(encoding));
                                break;

                            // The pattern must match the start of the field, or
                            // SimpleDateFormat.parse throws ParseException out of write.
                            case Types.TIMESTAMP:
                                statement.setTimestamp(indice, new java.sql.Timestamp(timeStampFormat.parse(str).getTime()));
                                break;
                            case Types.DATE:
                                statement.setDate(indice, new java.sql.Date(dateFormat.parse(str).getTime()));
                                break;
                            case Types.TIME:
                                statement.setTime(indice, new java.sql.Time(timeFormat.parse(str).getTime()));
                                break;
                            case Types.ROWID:
                            case Types.NULL:
                            case Types.FLOAT:
                            case Types.REAL:
                            case Types.DATALINK:
                            case Types.JAVA_OBJECT:
                            case Types.DISTINCT:
                            case Types.STRUCT:
                            case Types.ARRAY:
                            case Types.BLOB:
                            case Types.REF:
                            case Types.SQLXML:
                                // These types are rejected with the type code in the message.
                                // Types in neither list fall to default and leave the field
                                // unbound.
                                throw new SQLFeatureNotSupportedException(Messages.getString("DelimitedRecordToResultSet.0") + type + Messages.getString("DelimitedRecordToResultSet.1"));
                            default:
                                break;
                        }
                    }
                    indice++;
                }
                // Each row is added and executed as its own batch before the next line is read.
                statement.addBatch();
                statement.executeBatch();
            }
            rowCount++;
        }
        // The statement is closed once the reader reports end of file, even when no row was read.
        statement.close();
    }

    public void close() throws SQLException {
        // The check covers the RuntimeContext constructor, which leaves the statement null.
        if (statement != null) {
            statement.close();
        }
    }

    /**
     * 0 parses signs as written; 1, set by setSignPosition("end"), moves a trailing sign to the
     * front.
     */
    int signPosition = 0;

    public void setSignPosition(String localStringBindedParameter) {
        // Any other value, null included, restores the default of 0.
        if (localStringBindedParameter != null && localStringBindedParameter.equals("end")) {
            signPosition = 1;
        } else {
            signPosition = 0;
        }
    }
}
