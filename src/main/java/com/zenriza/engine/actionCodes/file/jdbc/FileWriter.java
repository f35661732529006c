/*
 * Base for writers that turn rows bound to a prepared statement into file text.
 * createPreparedStatement builds a JdbcPreparedStatementToResultSet with one column per FieldInfo.
 * It then starts a thread that reads the id result set and calls the subclass's writeLine for each
 * row, with row separators in between. Closing that statement ends the input, waits for the
 * thread, closes the writer and rethrows any error the thread recorded. The constructor fixes the
 * date and time formatters that subclasses share.
 */
package com.zenriza.engine.actionCodes.file.jdbc;

import com.zenriza.engine.actionCodes.SqlFileExportActionCodeI;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FileWriter {
    private final Logger logger = LogManager.getLogger(getClass());
    boolean booleanAsNumeric;
    String strTimestampFormat = null;
    DecimalFormat decimalFormat = null;
    boolean addRecordNumber = false;
    int numRecord = 0;
    JdbcPreparedStatementToResultSet jdbcPreparedStatementToResultSet;
    SqlFileExportActionCodeI.FieldInfo currentFieldInfo;
    long currentLineSize = 0;
    boolean getDateAsTimeStamp;
    DateTimeFormatter timestampFormat, dateFormat, timeFormat;
    String strDateFormat, strTimeFormat;
    Thread thread;
    /**
     * The writer thread sets this and the thread that closes the statement reads it, hence
     * volatile.
     */
    volatile Exception writerError;

    protected FileWriter(RuntimeContext rc, boolean booleanAsNumeric, String strTimestampFormat, String strDateFormat, String strTimeFormat, DecimalFormat decimalFormat, boolean addRecordNumber) {
        this.booleanAsNumeric = booleanAsNumeric;
        // A null timestamp pattern takes the global date format, and a null date pattern takes the
        // timestamp pattern, so when both are null, timestamps and dates use the global format.
        this.strTimestampFormat = (strTimestampFormat == null) ? rc.GLOBAL_DATE_FORMAT : strTimestampFormat;
        this.strDateFormat = (strDateFormat == null) ? this.strTimestampFormat : strDateFormat;
        this.decimalFormat = decimalFormat;
        this.addRecordNumber = addRecordNumber;

        timestampFormat = DateTimeFormatter.ofPattern(this.strTimestampFormat);
        dateFormat = DateTimeFormatter.ofPattern(this.strDateFormat);
        // A null or empty time pattern gives HH:mm:ss and leaves strTimeFormat null; only the
        // formatter is set.
        if (strTimeFormat == null || strTimeFormat.isEmpty()) {
            timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
        } else {
            this.strTimeFormat = strTimeFormat;
            timeFormat = DateTimeFormatter.ofPattern(strTimeFormat);
        }
    }

    public void setGetDateAsTimeStamp(boolean getDateAsTimeStamp) {
        this.getDateAsTimeStamp = getDateAsTimeStamp;
    }

    public abstract void writeLine(Writer writer, ResultSet rs, SqlFileExportActionCodeI.FieldInfo[] superInfo) throws IOException, EngineExceptionI, SQLException;

    public PreparedStatement createPreparedStatement(final Writer writer, SqlFileExportActionCodeI.FieldInfo[] superInfo, String strRowSep, String strThreadName,
                                                    int queueSize, int batchSiz, boolean sepOnEOL) throws SQLException {
        jdbcPreparedStatementToResultSet = new JdbcPreparedStatementToResultSet() {
            @Override
            public void close() throws SQLException {
                try {
                    // end runs before the join, and the join before writer.close, so the writer is
                    // closed only after the thread has finished with it.
                    end();
                    FileWriter.this.thread.join();
                    writer.close();
                } catch (InterruptedException e) {
                    // Restore interrupted state
                    Thread.currentThread().interrupt();
                    throw new SQLException(e);
                } catch (IOException e) {
                    throw new SQLException(e);
                }
                super.close();
                // A failure in the writer thread surfaces here, after the statement itself is
                // closed, so a failed write makes close fail.
                if (writerError != null) {
                    throw new SQLException(writerError);
                }
            }
        };
        // The id given here must match the one the result set is read back with below.
        jdbcPreparedStatementToResultSet.setConsumers(false, new String[]{"id"});
        int i = 1;
        for (SqlFileExportActionCodeI.FieldInfo field : superInfo) {
            jdbcPreparedStatementToResultSet.setColumn(i, field.name);
            jdbcPreparedStatementToResultSet.setColumnType(i, field.colType);
            i++;
        }
        final ResultSet sourceRSet = jdbcPreparedStatementToResultSet.getResultSet("id");
        // rows bound to the statement are written to the file by a separate thread
        thread = new Thread(() -> {
            try {
                boolean first = true;
                // Example with separator \n: rows A and B give A\nB, and A\nB\n with sepOnEOL.
                // With no rows and sepOnEOL, the output holds only the separator.
                while (sourceRSet.next()) {
                    if (!first && strRowSep != null) {
                        writer.write(strRowSep);
                    }
                    first = false;
                    writeLine(writer, sourceRSet, superInfo);
                }
                if (sepOnEOL && strRowSep != null) {
                    writer.write(strRowSep);
                }
            } catch (IOException | EngineExceptionI | SQLException io) {
                writerError = io;
                logger.warn(io.getMessage(), io);
            }
        });
        if (strThreadName != null) {
            thread.setName(strThreadName);
        }
        thread.start();
        return jdbcPreparedStatementToResultSet;
    }

    public void closePreparedStatement() throws InterruptedException, SQLException {
        // thread is null until createPreparedStatement runs, so this does nothing before then.
        // Joining again after close returns at once once the thread has ended.
        if (thread != null) {
            jdbcPreparedStatementToResultSet.close();
            thread.join();
        }
    }

    /**
     * Nothing in this class changes currentLineSize or currentFieldInfo, so they keep their
     * initial values unless a subclass sets them.
     */
    public long getCurrentLineSize() {
        return currentLineSize;

    }

    public SqlFileExportActionCodeI.FieldInfo getCurrentFieldInfo() {
        return currentFieldInfo;
    }
}
