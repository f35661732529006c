package com.zenriza.engine.core.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Database and file helpers shared by the action codes.
 */
public class CommonUtils {

	public CommonUtils() {
	}

	/**
	 * Tells whether table has column, through the connection's metadata. The names are tried as
	 * given, then in upper and lower case. schemaPrefix is "" or a schema name ending with ".".
	 * A metadata error gives false.
	 */
	public static boolean existsField(Connection connection, String schemaPrefix, String table, String column) {
		String schema = null;
		if (schemaPrefix != null && !schemaPrefix.isEmpty()) {
			schema = schemaPrefix.endsWith(".") ? schemaPrefix.substring(0, schemaPrefix.length() - 1) : schemaPrefix; //$NON-NLS-1$
			schema = schema.substring(schema.lastIndexOf('.') + 1).replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			DatabaseMetaData md = connection.getMetaData();
			String esc = md.getSearchStringEscape();
			for (int i = 0; i < 3; i++) {
				String s = schema, t = table, c = column;
				if (i > 0) {
					s = s == null ? null : i == 1 ? s.toUpperCase() : s.toLowerCase();
					t = i == 1 ? t.toUpperCase() : t.toLowerCase();
					c = i == 1 ? c.toUpperCase() : c.toLowerCase();
				}
				try (ResultSet rs = md.getColumns(null, escape(s, esc), escape(t, esc), escape(c, esc))) {
					if (rs.next()) {
						return true;
					}
				}
			}
		} catch (SQLException e) {
			return false;
		}
		return false;
	}

	private static String escape(String name, String esc) {
		if (name == null || esc == null || esc.isEmpty()) {
			return name;
		}
		return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * The files named by paths, split on separatorRegex. Each path may hold the Ant-like
	 * wildcards "*" and "?" (within one name) and "**" (any folders, also none), in its folders
	 * and file name; it then gives the matching regular files, sorted. A path without wildcards
	 * gives that file.
	 */
	public static Iterable<File> getFile(String paths, String separatorRegex) {
		List<File> ret = new ArrayList<>();
		for (String path : paths.split(separatorRegex)) {
			path = path.trim();
			if (path.isEmpty()) {
				continue;
			}
			if (File.separatorChar == '\\') {
				path = path.replace('\\', '/');
			}
			int wild = indexOfWildcard(path);
			if (wild < 0) {
				ret.add(new File(path).getAbsoluteFile());
				continue;
			}
			int slash = path.lastIndexOf('/', wild);
			File base = new File(slash < 0 ? "." : slash == 0 ? "/" : path.substring(0, slash)).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
			Pattern pattern = globToPattern(path.substring(slash + 1));
			if (!base.isDirectory()) {
				continue;
			}
			Path root = base.toPath();
			try (Stream<Path> walk = Files.walk(root)) {
				walk.filter(Files::isRegularFile)
						.filter(p -> pattern.matcher(root.relativize(p).toString().replace(File.separatorChar, '/')).matches())
						.sorted().forEach(p -> ret.add(p.toFile()));
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		return ret;
	}

	private static int indexOfWildcard(String path) {
		int star = path.indexOf('*'), question = path.indexOf('?');
		return star < 0 ? question : question < 0 ? star : Math.min(star, question);
	}

	private static Pattern globToPattern(String glob) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char ch = glob.charAt(i);
			if (glob.startsWith("**/", i)) { //$NON-NLS-1$
				sb.append("(?:.*/)?"); //$NON-NLS-1$
				i += 2;
			} else if (glob.startsWith("**", i)) { //$NON-NLS-1$
				sb.append(".*"); //$NON-NLS-1$
				i++;
			} else if (ch == '*') {
				sb.append("[^/]*"); //$NON-NLS-1$
			} else if (ch == '?') {
				sb.append("[^/]"); //$NON-NLS-1$
			} else {
				sb.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		boolean caseSensitive = !new File("a").equals(new File("A")); //$NON-NLS-1$ //$NON-NLS-2$
		return Pattern.compile(sb.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}
}
