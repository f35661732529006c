package com.zenriza.engine.actionCodes.utils;

import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;

/**
 * The default data types: JDBC values written in the lexical forms of XML Schema (xs:date,
 * xs:dateTime, xs:boolean, xs:base64Binary...).
 */
public class XmlDataTypeProvider extends AbstractDataTypeConverter {

	private final Unparser unparser = new Unparser() {
		private Object currentValue;

		@Override
		public String jdbcToString(int jdbcType, ResultSet rs, int index) throws SQLException {
			String text;
			switch (jdbcType) {
			case Types.DATE:
				if (getDateHasTimestamp) {
					Timestamp ts = rs.getTimestamp(index);
					currentValue = ts;
					text = ts == null ? null : ts.toLocalDateTime().toString();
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
				text = ts == null ? null : ts.toLocalDateTime().toString();
				break;
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				java.sql.Time t = rs.getTime(index);
				currentValue = t;
				text = t == null ? null : t.toLocalTime().toString();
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
				currentValue = rs.wasNull() ? null : bool;
				text = currentValue == null ? null : String.valueOf(bool);
				break;
			default:
				text = rs.getString(index);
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
		String t = typeName.substring(typeName.indexOf(':') + 1);
		switch (t) {
		case "int":
		case "integer":
		case "short":
		case "byte":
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
}
