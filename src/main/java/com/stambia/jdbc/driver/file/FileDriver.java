package com.stambia.jdbc.driver.file;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver over flat files: "jdbc:file:DIR" connects to the folder DIR (the working folder
 * when empty), where the file named by the statement's metadata is read. Its statements only serve
 * {@link com.stambia.jdbc.driver.file.resultset.FileDriverMultiResultSet}, which reads the records
 * of a file; transactions do nothing.
 */
public class FileDriver implements Driver {

	public static final String URL_PREFIX = "jdbc:file:"; //$NON-NLS-1$

	static {
		try {
			DriverManager.registerDriver(new FileDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		File dir = new File(url.substring(URL_PREFIX.length()).isEmpty() ? "." : url.substring(URL_PREFIX.length())); //$NON-NLS-1$
		boolean[] closed = { false };
		Connection[] self = new Connection[1];
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "createStatement": //$NON-NLS-1$
				return statement(new FileDriverStatement(dir, self[0]));
			case "close": //$NON-NLS-1$
				closed[0] = true;
				return null;
			case "isClosed": //$NON-NLS-1$
				return closed[0];
			case "getAutoCommit": //$NON-NLS-1$
				return true;
			case "setAutoCommit": //$NON-NLS-1$
			case "commit": //$NON-NLS-1$
			case "rollback": //$NON-NLS-1$
			case "setTransactionIsolation": //$NON-NLS-1$
			case "clearWarnings": //$NON-NLS-1$
				return null;
			case "getWarnings": //$NON-NLS-1$
				return null;
			case "isValid": //$NON-NLS-1$
				return !closed[0];
			case "isWrapperFor": //$NON-NLS-1$
				return false;
			case "toString": //$NON-NLS-1$
				return url;
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			default:
				throw new SQLFeatureNotSupportedException(method.getName());
			}
		};
		self[0] = (Connection) Proxy.newProxyInstance(FileDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, h);
		return self[0];
	}

	/** The JDBC statement of a file statement: unwrap(FileDriverStatement.class) gives it. */
	private static Statement statement(FileDriverStatement st) {
		boolean[] closed = { false };
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "unwrap": //$NON-NLS-1$
				if (((Class<?>) args[0]).isInstance(st)) {
					return st;
				}
				throw new SQLException("Not a wrapper of " + args[0]); //$NON-NLS-1$
			case "isWrapperFor": //$NON-NLS-1$
				return ((Class<?>) args[0]).isInstance(st);
			case "getConnection": //$NON-NLS-1$
				return st.getConnection();
			case "setFetchSize": //$NON-NLS-1$
			case "clearWarnings": //$NON-NLS-1$
			case "getWarnings": //$NON-NLS-1$
				return null;
			case "close": //$NON-NLS-1$
				closed[0] = true;
				return null;
			case "isClosed": //$NON-NLS-1$
				return closed[0];
			case "toString": //$NON-NLS-1$
				return st.toString();
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			default:
				throw new SQLFeatureNotSupportedException(method.getName());
			}
		};
		return (Statement) Proxy.newProxyInstance(FileDriver.class.getClassLoader(), new Class<?>[] { Statement.class }, h);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
