package com.zenriza.engine.common.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

/**
 * SQL text helpers.
 */
public class SqlUtils {

	private SqlUtils() {
	}

	/**
	 * Splits a script into its statements, each ended by the separator (a plain text, not kept in
	 * the statement). Separators inside an excluded zone are ignored; each rule is
	 * {@code "start|end"} (two regular expressions), or one expression that both opens and closes
	 * the zone (a quote). Statements holding only blanks and comments are left out; the text after
	 * the last separator is a statement too (a separator that ends inside a comment ends nothing).
	 */
	public static Iterable<String> splitSqlScript(String script, String separators, String[] exclusionRules) {
		List<Matcher[]> rules = new ArrayList<Matcher[]>();
		for (String rule : exclusionRules) {
			if (rule.isEmpty()) {
				continue;
			}
			int bar = rule.indexOf('|');
			String start = bar < 0 ? rule : rule.substring(0, bar);
			String end = bar < 0 ? rule : rule.substring(bar + 1);
			rules.add(new Matcher[] { Pattern.compile(start).matcher(script), Pattern.compile(end).matcher(script) });
		}
		List<String> statements = new ArrayList<String>();
		int begin = 0;
		int i = 0;
		while (i < script.length()) {
			int skipTo = -1;
			for (Matcher[] rule : rules) {
				Matcher m = rule[0].region(i, script.length());
				if (m.lookingAt() && m.end() > i) {
					skipTo = rule[1].find(m.end()) ? rule[1].end() : script.length();
					break;
				}
			}
			if (skipTo >= 0) {
				i = skipTo;
			} else if (!separators.isEmpty() && script.startsWith(separators, i)) {
				String statement = script.substring(begin, i);
				if (!StringOperations.isEmptyOrComments(statement)) {
					statements.add(statement);
				}
				i += separators.length();
				begin = i;
			} else {
				i++;
			}
		}
		String last = script.substring(Math.min(begin, script.length()));
		if (!StringOperations.isEmptyOrComments(last)) {
			statements.add(last);
		}
		return statements;
	}
}
