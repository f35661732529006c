/*
 * Collects what an export sends to a named result set. The action creates a
 * JdbcPreparedStatementToResultSet and registers it under the name given in NAMED_OBJECT. It then
 * reads the rows and publishes FILES, with one "number:name:content|" entry per row.
 */
package com.zenriza.engine.export;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;

/** Test consumer of OUT_NAMED_RESULTSET: offers a statement under NAMED_OBJECT and keeps "num:name:text|" per file in FILES. */
public class ExportedFilesReader extends ActionCodeTypeI {

	public ExportedFilesReader() {
		bNullCodeAllowed = true;
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		JdbcPreparedStatementToResultSet st = new JdbcPreparedStatementToResultSet();
		try {
			ResultSet rs = st.getResultSet("reader");
			getActionContext().getNamedObjectManager().setObject(getLocalStringParameter("NAMED_OBJECT"), st);
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// Content is decoded as UTF-8, so three one-row files give
				// "1:o.csv001:P1|2:o.csv002:P2|3:o.csv003:P3|".
				sb.append(rs.getInt("FILE_NUM")).append(':').append(rs.getString("FILE_NAME")).append(':')
						.append(new String(rs.getBinaryStream("FILE_STREAM").readAllBytes(), StandardCharsets.UTF_8)).append('|');
			}
			publishVariable("FILES", sb.toString());
		} catch (Exception e) {
			// Any SQL or I/O failure, including one while reading a stream, is rethrown as an
			// engine exception, which fails the action.
			throw new EngineExceptionI(e);
		}
		return 0;
	}
}
