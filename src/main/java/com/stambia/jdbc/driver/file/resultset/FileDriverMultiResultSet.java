package com.stambia.jdbc.driver.file.resultset;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.stambia.jdbc.driver.file.FileDriverStatement;
import com.stambia.jdbc.driver.file.FileMetadata;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.zenriza.runtime.file.DelimitedFileReader;

/**
 * Reads a multi-record file once for several queries "select COL, ... from RECORD" (or "select *"):
 * each line is handed, as the current row of a result set holding the selected fields, to the
 * handler of every query on the line's record.
 */
public class FileDriverMultiResultSet implements AutoCloseable {

	/** Receives the rows of the queries. */
	public interface IResultSetHandler {
		void handleResultSet(String name, ResultSet current) throws SQLException;
	}

	private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\S+?)\\s*;?\\s*"); //$NON-NLS-1$

	/** A query: the selected fields (indexes in the record) and the statement giving its rows. */
	private static final class Query {
		String name;
		FileMetadata.Record record;
		int[] fields;
		IResultSetHandler handler;
		JdbcPreparedStatementToResultSet rows;
		ResultSet current;
	}

	private final FileDriverStatement statement;
	private final List<Query> queries = new ArrayList<>();
	private InputStream in;
	private DelimitedFileReader reader;

	public FileDriverMultiResultSet(Statement st) throws SQLException {
		this.statement = st.unwrap(FileDriverStatement.class);
	}

	public FileDriverStatement getFileDriverStatement() {
		return statement;
	}

	/** Registers a query (after setMetadata); returns the name its rows are handed with. */
	public String addQuery(String select, IResultSetHandler h) throws SQLException {
		Matcher m = SELECT.matcher(select);
		if (!m.matches()) {
			throw new SQLException("Unsupported query: " + select); //$NON-NLS-1$
		}
		Query q = new Query();
		q.name = "Q" + (queries.size() + 1); //$NON-NLS-1$
		q.handler = h;
		for (FileMetadata.Record r : statement.getMetadata().records) {
			if (r.name.equalsIgnoreCase(m.group(2))) {
				q.record = r;
			}
		}
		if (q.record == null) {
			throw new SQLException("Unknown record " + m.group(2)); //$NON-NLS-1$
		}
		String[] cols = m.group(1).trim().equals("*") ? null : m.group(1).split(","); //$NON-NLS-1$ //$NON-NLS-2$
		q.fields = new int[cols == null ? q.record.fields.size() : cols.length];
		q.rows = new JdbcPreparedStatementToResultSet();
		for (int i = 0; i < q.fields.length; i++) {
			FileMetadata.Field f = cols == null ? q.record.fields.get(i) : q.record.field(cols[i].trim());
			if (f == null) {
				throw new SQLException("Unknown field " + cols[i].trim() + " in record " + q.record.name); //$NON-NLS-1$ //$NON-NLS-2$
			}
			q.fields[i] = q.record.fields.indexOf(f);
			q.rows.setColumn(i + 1, f.name, JDBCType.valueOf(f.type).getName(), f.length);
		}
		q.current = q.rows.getResultSet(q.name);
		queries.add(q);
		return q.name;
	}

	/** Reads the next line and hands it to the handlers of its record; false at the end of the file. */
	@SuppressWarnings("unchecked")
	public boolean next() throws SQLException {
		FileMetadata md = statement.getMetadata();
		try {
			if (reader == null) {
				in = new FileInputStream(statement.getFile());
				reader = new DelimitedFileReader(in, md.encoding);
				reader.setFieldSeparator(md.fieldSeparator);
				reader.setRowSeparator(md.rowSeparator, null);
				if (md.stringDelimiter != null && !md.stringDelimiter.isEmpty()) {
					reader.setStringDelimiter(md.stringDelimiter, md.stringDelimiter + md.stringDelimiter);
				}
			}
			if (reader.isEndOfFile()) {
				return false;
			}
			List<String> line = reader.readLine();
			Object[] match = line.isEmpty() ? null : md.match(line);
			if (match != null) {
				List<String> values = (List<String>) match[1];
				for (Query q : queries) {
					if (q.record == match[0]) {
						for (int i = 0; i < q.fields.length; i++) {
							FileMetadata.Field f = q.record.fields.get(q.fields[i]);
							q.rows.setObject(i + 1, FileMetadata.toObject(f, q.fields[i] < values.size() ? values.get(q.fields[i]) : null));
						}
						q.rows.executeUpdate();
						q.current.next();
						q.handler.handleResultSet(q.name, q.current);
					}
				}
			}
			return true;
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void close() throws SQLException {
		for (Query q : queries) {
			q.rows.close();
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
	}
}
