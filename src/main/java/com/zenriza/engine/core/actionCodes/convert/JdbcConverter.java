package com.zenriza.engine.core.actionCodes.convert;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import com.zenriza.engine.core.api.impl.CellMapProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;
import com.zenriza.runtime.api.ICellReader;
import com.zenriza.runtime.api.ICellWriter;

/**
 * Readers of result set cells and writers of statement parameters, chosen by JDBC type. A value
 * read from a column of one type is converted to the type the target parameter expects.
 */
public class JdbcConverter {

	private JdbcConverter() {
	}

	/** Reads column p.sourceIndex as the Java value of its type p.sourceType; SQL NULL gives null. */
	public static ICellReader<?> getResultSetCellReader(CellMapProperties p, JdbcReaderProperties rp) {
		final int i = p.sourceIndex;
		switch (p.sourceType) {
		case Types.DATE:
			return rp.isDateAsTimestamp() ? rs -> rs.getTimestamp(i) : rs -> rs.getDate(i);
		case Types.TIME:
			return rs -> rs.getTime(i);
		case Types.TIMESTAMP:
			return rs -> rs.getTimestamp(i);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return rs -> rs.getString(i);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return rs -> rs.getBigDecimal(i);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return rs -> {
				int v = rs.getInt(i);
				return rs.wasNull() ? null : v;
			};
		case Types.BIGINT:
			return rs -> {
				long v = rs.getLong(i);
				return rs.wasNull() ? null : v;
			};
		case Types.REAL:
			return rs -> {
				float v = rs.getFloat(i);
				return rs.wasNull() ? null : v;
			};
		case Types.FLOAT:
		case Types.DOUBLE:
			return rs -> {
				double v = rs.getDouble(i);
				return rs.wasNull() ? null : v;
			};
		case Types.BIT:
		case Types.BOOLEAN:
			return rs -> {
				boolean v = rs.getBoolean(i);
				return rs.wasNull() ? null : v;
			};
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return rs -> rs.getBytes(i);
		default:
			return rs -> rs.getObject(i);
		}
	}

	/** Binds a value to parameter p.targetIndex, of type p.targetType. */
	public static ICellWriter<Object> getPreparedStatementCellWriter(CellMapProperties p, JdbcWriterProperties wp) {
		final int index = p.targetIndex;
		final int type = p.targetType;
		return (ps, value) -> setJavaObjectToJdbc(ps, type, index, value, wp);
	}

	/**
	 * Binds v to parameter idx, converted to targetType (a java.sql.Types code); null is bound as
	 * SQL NULL. Types.OTHER, an unknown type, or disabled implicit conversion let the driver convert.
	 */
	public static void setJavaObjectToJdbc(PreparedStatement ps, int targetType, int idx, Object v,
			JdbcWriterProperties wp) throws SQLException {
		if (v == null) {
			ps.setNull(idx, targetType);
			return;
		}
		if (wp.isDisableImplicitConversion()) {
			ps.setObject(idx, v);
			return;
		}
		switch (targetType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			ps.setString(idx, text(v));
			break;
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			if (wp.isNVarcharAsVarchar()) {
				ps.setString(idx, text(v));
			} else {
				ps.setNString(idx, text(v));
			}
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			ps.setInt(idx, v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(text(v).trim()));
			break;
		case Types.BIGINT:
			ps.setLong(idx, v instanceof Number ? ((Number) v).longValue() : Long.parseLong(text(v).trim()));
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ps.setBigDecimal(idx, v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(text(v).trim()));
			break;
		case Types.REAL:
			ps.setFloat(idx, v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(text(v).trim()));
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			ps.setDouble(idx, v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(text(v).trim()));
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			ps.setBoolean(idx, v instanceof Boolean ? (Boolean) v
					: v instanceof Number ? ((Number) v).intValue() != 0
							: "true".equalsIgnoreCase(text(v).trim()) || "1".equals(text(v).trim()));
			break;
		case Types.DATE:
			if (wp.isDateAsTimestamp()) {
				setTimestamp(ps, idx, v);
			} else if (v instanceof java.util.Date) {
				ps.setDate(idx, new Date(((java.util.Date) v).getTime()));
			} else {
				ps.setObject(idx, v, Types.DATE);
			}
			break;
		case Types.TIMESTAMP:
			setTimestamp(ps, idx, v);
			break;
		case Types.TIME:
			if (v instanceof java.util.Date) {
				ps.setTime(idx, new Time(((java.util.Date) v).getTime()));
			} else {
				ps.setObject(idx, v, Types.TIME);
			}
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			if (v instanceof byte[]) {
				ps.setBytes(idx, (byte[]) v);
			} else {
				ps.setObject(idx, v);
			}
			break;
		default:
			ps.setObject(idx, v);
		}
	}

	private static void setTimestamp(PreparedStatement ps, int idx, Object v) throws SQLException {
		if (v instanceof Timestamp) {
			ps.setTimestamp(idx, (Timestamp) v);
		} else if (v instanceof java.util.Date) {
			ps.setTimestamp(idx, new Timestamp(((java.util.Date) v).getTime()));
		} else {
			ps.setObject(idx, v, Types.TIMESTAMP);
		}
	}

	private static String text(Object v) {
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}
}
