package com.zenriza.engine.core.objects.data.baseobjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the action codes: padding, hexadecimal texts and file-name wildcards.
 */
public class StringOperations {

	public static String leftPad(String s, String pad, int len) {
		StringBuilder sb = new StringBuilder();
		int missing = len - (s == null ? 0 : s.length());
		while (sb.length() < missing) {
			sb.append(pad);
		}
		sb.setLength(Math.max(missing, 0));
		return sb.append(s == null ? "" : s).toString();
	}

	public static String rightPad(String s, String pad, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		if (s == null || s.length() < len) {
			sb.setLength(len);
		}
		return sb.toString();
	}

	/** "0D0A" gives the bytes 13, 10. */
	public static byte[] hexStringToArrayByte(String hex) {
		String h = hex.trim();
		byte[] result = new byte[h.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** A wildcard mask (* and ?) as a regular expression that matches a whole name. */
	public static String replaceWildChars(String mask) {
		return toRegex(mask, false);
	}

	/** As replaceWildChars, with one capture group for each wildcard. */
	public static String replaceWildCharsWithGroups(String mask) {
		return toRegex(mask, true);
	}

	private static String toRegex(String mask, boolean groups) {
		StringBuilder sb = new StringBuilder();
		for (char c : mask.toCharArray()) {
			if (c == '*') {
				sb.append(groups ? "(.*)" : ".*");
			} else if (c == '?') {
				sb.append(groups ? "(.)" : ".");
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	public static int countMatchingGroup(String mask) {
		int n = 0;
		for (char c : mask.toCharArray()) {
			if (c == '*' || c == '?') {
				n++;
			}
		}
		return n;
	}

	public static boolean matchPattern(String regex, String name) {
		return name.matches(regex);
	}

	/**
	 * Maps the wildcard parts of srcName (matched by srcMask) into the wildcards of trgMask: with
	 * *.txt and *.bak, a.txt gives a.bak. Returns "" when srcName does not match.
	 */
	public static String getMatchingTargetString(String srcMask, String trgMask, String srcName) {
		Matcher m = Pattern.compile(replaceWildCharsWithGroups(srcMask)).matcher(srcName);
		if (!m.matches()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int g = 1;
		for (char c : trgMask.toCharArray()) {
			if ((c == '*' || c == '?') && g <= m.groupCount()) {
				sb.append(m.group(g++));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** True for a text made only of blanks and SQL comments. */
	public static boolean isEmptyOrComments(String sql) {
		return sql.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("--[^\\n]*", "").trim().isEmpty();
	}
}
