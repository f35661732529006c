package com.zenriza.engine.action.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.zenriza.engine.core.common.objects2.IVariable;

/**
 * Bind expressions: {@code :{NAME}:} in a code is replaced by the column NAME of the current source row,
 * or by a session variable when NAME is a variable path ({@code ~/X}, {@code A/X}).
 */
public class BindExpressionReplacer {

	public static final String START = ":{";
	public static final String END = "}:";

	/** A variable path rather than a column name. */
	public static boolean bindedVariableMatchSessionVariablePattern(String name) {
		return name.startsWith("~") || name.contains("/");
	}

	/** The names between the delimiters, in order of appearance. */
	public static List<String> getLstTxtCodeBindedParameters(String code, String start, String end) {
		List<String> lst = new ArrayList<String>();
		int i = code.indexOf(start);
		while (i >= 0) {
			int j = code.indexOf(end, i + start.length());
			if (j < 0) {
				break;
			}
			lst.add(code.substring(i + start.length(), j));
			i = code.indexOf(start, j + end.length());
		}
		return lst;
	}

	/** text with each expression replaced by its value in the current row of rs. */
	public static String replaceBindedExpressions(ResultSet rs, String text, String start, String end,
			ActionCodeTypeI action) throws SQLException {
		if (text == null || rs == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int i = text.indexOf(start);
		while (i >= 0) {
			int j = text.indexOf(end, i + start.length());
			if (j < 0) {
				break;
			}
			String name = text.substring(i + start.length(), j);
			String value;
			if (bindedVariableMatchSessionVariablePattern(name)) {
				IVariable v = action.engineContext
						.getVariable(action.engineContext.resolveVariableName(name, action.actionName));
				value = v == null ? null : v.getValue();
			} else {
				value = rs.getString(name);
			}
			sb.append(text, from, i).append(value == null ? "" : value);
			from = j + end.length();
			i = text.indexOf(start, from);
		}
		return sb.append(text.substring(from)).toString();
	}

	/** The code with each expression replaced by "?", for a prepared statement. */
	public static BindedExpressionPlaceHolder replaceBindedExpressions(String code) {
		List<String> names = getLstTxtCodeBindedParameters(code, START, END);
		String sql = code;
		for (String n : names) {
			sql = sql.replace(START + n + END, "?");
		}
		return new BindedExpressionPlaceHolder(sql, names);
	}

	/** A code whose bind expressions were turned into parameters. */
	public static class BindedExpressionPlaceHolder {
		private final String expression;
		private final List<String> names;

		BindedExpressionPlaceHolder(String expression, List<String> names) {
			this.expression = expression;
			this.names = names;
		}

		public String getBindedExpression() {
			return expression;
		}

		public boolean hasSessionVariablesToResolve() {
			for (String n : names) {
				if (bindedVariableMatchSessionVariablePattern(n)) {
					return true;
				}
			}
			return false;
		}

		/** The variable behind the parameter at paramIndex (1-based), or null for a column. */
		public SessionVariablePlaceHolder getVariablePlaceHolder(int paramIndex) {
			String n = names.get(paramIndex - 1);
			return bindedVariableMatchSessionVariablePattern(n) ? new SessionVariablePlaceHolder(n) : null;
		}
	}

	/** A session variable used as a bind expression. */
	public static class SessionVariablePlaceHolder {
		private final String path;

		SessionVariablePlaceHolder(String path) {
			this.path = path;
		}

		public String getVariablePath() {
			return path;
		}
	}
}
