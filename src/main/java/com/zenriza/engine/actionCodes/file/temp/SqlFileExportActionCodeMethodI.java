/*
 * Exports the rows of an SQL query to one or more delimited or fixed-width text files, which can
 * be gzip-compressed. Settings land in shared fields, read either from the action's parameters by
 * prepareSimpleExecuteCode or, for each source row, from bound values by
 * getDirectBindedFetchParameters, which executeDirectBindedFetch calls. executeSimpleCode then
 * opens the connection, runs the query and writes the rows. For each column a FieldInfo picks a
 * Method by SQL type and file format, and each Method turns the current row of the shared
 * resultSet into text. A maximum size rolls output over to numbered files, and counts go out as
 * SQL_NB_ROWS and SQL_EXP_NB_FILES.
 */
package com.zenriza.engine.actionCodes.file.temp;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.Tools;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * The Class SqlFileExportActionCodeMethodI.
 */

public class SqlFileExportActionCodeMethodI extends ActionCodeTypeI {
	/** The file name. */
	String fileName = null;

	/** The driver. */
	String driver = null;

	/** The url. */
	String url = null;

	/** The user. */
	String user = null;

	/** The password. */
	String password = null;

	/** The s max file size. */
	String sMaxFileSize = "";

	/** The max file size. */
	long maxFileSize = -1;

	/** The jdbc connection. */
	Connection jdbcConnection;

	/** The file buffer size. */
	int fileBufferSize = 8192;

	/** The file encoding. */
	String fileEncoding = null;
	/**
	 * Passed as the append flag of FileOutputStream. When the target file already exists it also
	 * sets addRowToDeb in executeSimpleCode, which controls the leading row separator and whether
	 * a header is written.
	 */
	Boolean fileAppend = false;
	/**
	 * Stays -1 until a parameter reader sets it to FORMAT_VARIABLE or FORMAT_POSITIONNAL.
	 * FieldInfo reads it in its constructor, so it must be set before executeSimpleCode builds the
	 * fieldInfos array.
	 */
	int fileFormat = -1;
	/** The Constant FORMAT_VARIABLE. */
	final static int FORMAT_VARIABLE = 0;

	/** The Constant FORMAT_POSITIONNAL. */
	final static int FORMAT_POSITIONNAL = 1;

	/** The Constant ZIP_MODE_NONE. */
	private static final int ZIP_MODE_NONE = 0;

	/** The Constant ZIP_MODE_GZIP. */
	private static final int ZIP_MODE_GZIP = 1;

	/**
	 * for FORMAT_VARIABLE.
	 */
	String fieldSep = null;
	/**
	 * Hex form of the field separator. It is read only when SQL_EXP_FIELD_SEP is missing, and its
	 * decoded bytes become fieldSep. When both are missing, fieldSep falls back to ";".
	 */
	String xFieldSep = null;
	/** The row sep. */
	String rowSep = null;
	/**
	 * Hex form of the row separator. It is read only when SQL_EXP_ROW_SEP is missing, and its
	 * decoded bytes become rowSep. When both are missing, rowSep falls back to the platform line
	 * separator.
	 */
	String xRowSep = null;
	/** The str date format. */
	String strDateFormat;

	/** The date format. */
	DateFormat dateFormat = null;

	/** The numeric as absolute. */
	Boolean numericAsAbsolute = null;

	/** The boolean as numeric. */
	Boolean booleanAsNumeric = true;

	/**
	 * No shown code assigns this, so it stays false. With false, the header rule in
	 * executeSimpleCode writes no header when rows are appended to a file that already exists.
	 */
	Boolean copyHeaderWhenAppend = false;

	/**
	 * When true, each data row starts with its record number. The header then starts with "0"
	 * followed by the field separator, so the columns still line up.
	 */
	Boolean addRecordNumber = false;
	/**
	 * When true, each file that is opened gets a header of column labels, subject to the append
	 * rule in executeSimpleCode.
	 */
	Boolean generateHeader = false;
	/**
	 * When true and the query returns no row, executeSimpleCode still creates the file, holding at
	 * most a header.
	 */
	Boolean generateIfEmpty = false;

	/**
	 * Serves twice: as the JDBC fetch size of the statement, and as the interval in rows at which
	 * executeSimpleCode publishes SQL_NB_ROWS and flushes the writer. Zero turns the interval off.
	 */
	int fetchSize;

	/**
	 * The SQL text that executeSimpleCode runs. If it is still null there, the export returns -1
	 * before any file is opened.
	 */
	String query = null;
	/** The query file. */
	String queryFile = null;

	/**
	 * for FORMAT_POSITIONNAL.
	 */
	String numericPadChar = null;
	/** The string pad char. */
	String stringPadChar = null;

	/** The string delimiter. */
	String stringDelimiter = "";
	/**
	 * Only the first character is used as the grouping symbol. An empty value sets no grouping
	 * symbol and makes reformatNumber strip spaces.
	 */
	String numericGroupingChar = "";
	/**
	 * Only the first character is used as the decimal symbol. The value must be non-empty, because
	 * the formatter setup reads its first character.
	 */
	String numericSeparatorChar = ".";

	/** The close last row with row sep. */
	boolean closeLastRowWithRowSep = false;
	/**
	 * When appending to an existing file, true writes rowSep before the first new row (or header),
	 * so the new rows do not run on from the last line already in the file.
	 */
	boolean beginWithRowSepWhenAppendMode = true;

	/** The dfs. */
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();

	/** The decimal format. */
	DecimalFormat decimalFormat = null;

	/**
	 * constructor Method.
	 */
	public SqlFileExportActionCodeMethodI() {
		actionCodeName = "Sql File Export Class";
		bNullCodeAllowed = true;
	}

	/**
	 * Reformat number, remove all spaces if no grouping char is set.
	 * 
	 * @param number the formatted number
	 * @return the number without spaces when no grouping char is set
	 */
	String reformatNumber(String number) {
		String ret = "";
		// Strips normal and no-break spaces only when no grouping character is configured. For
		// example, "1 234,5" becomes "1234,5". With a grouping character the text is returned
		// unchanged.
		if (numericGroupingChar.length() == 0) {
			ret = number.replaceAll("\\u00a0|\\u0020", "");
		} else {
			ret = number;
		}
		return ret;
	}

	/**
	 * Reads the export parameters from the bound result set.
	 *
	 * @param rSet the rs
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	public int getDirectBindedFetchParameters(ResultSet rSet) throws EngineExceptionI {
		// Fills the shared fields from the current row of rSet, each optional value falling back
		// to a default. It returns -1 only when neither a connection name nor the full JDBC
		// settings can be read. A missing query or query file, or any other engine failure, is
		// thrown instead.
		int ret = 0;
		try {
			fileName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILENAME");
			// get connection parameter
			try {
				// Transaction settings are read first. Only a missing SQL_CONNECTION is handled by
				// the catch below, which switches to explicit JDBC settings.
				prepareSetConnection(rSet);
				connectionName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION");

			} catch (EngineExceptionI e1) {
				try {
					// All four JDBC values are required. If any is missing, the error is logged,
					// CORE_RET_MESS and CORE_STACK_TRACE are published, and -1 tells
					// executeDirectBindedFetch to skip this row's export.
					driver = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_DRIVER");
					url = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_URL");
					user = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_USER");
					password = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_PASSWORD");
				} catch (EngineExceptionI e) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.0") + e.getMessage(), 1,
						actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
						+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.1")
						+ e.getMessage(), "String", false);
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
						+ VariableType.CORE_STACK_TRACE.getName(), e.getStackTraceString(), "String", false);
					ret = -1;
					return ret;
				}
			}

			try {
				// Action text takes precedence and is bound against the current row. The
				// SQL_EXP_SQL_QUERY parameter is used only when the action text is null or empty.
				if (actionTxtCode != null && !actionTxtCode.equals("")) {
					query = getFinalBindedCode(rSet, actionTxtCode);
				} else {
					query = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY");
				}
			}

			catch (EngineExceptionI e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
					+ Messages.getString("SqlFileExportActionCodeMethodI.2") + e.getMessage(), 1,
					actionLevel, "WARNING");
				// If the query file cannot be read either, the exception thrown below is caught by
				// this method's outer handler. That handler logs it again and wraps it once more.
				try {
					// Last resort: the query is read from the query file.
					queryFile = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY_FILE");
					query = getFinalBindedCode(rSet, Tools.readFileAsString(queryFile, null));
				} catch (EngineExceptionI e2) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.3") + e2.getMessage(),
						1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
						+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.4")
						+ e2.getMessage(), "String", false);
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}

			// gets optional parameters
			try {
				String _fileFormat = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_FORMAT");
				// Only the exact, case-sensitive value "fixed" selects the positional format. Any
				// other value, or no value, gives the variable format.
				if (_fileFormat.equals("fixed")) {
					fileFormat = FORMAT_POSITIONNAL;
				} else {
					fileFormat = FORMAT_VARIABLE;
				}
			} catch (EngineExceptionI e) {
				fileFormat = FORMAT_VARIABLE;
			}
			try {
				fileAppend = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_APPEND");
			} catch (EngineExceptionI e) {
				fileAppend = false;
			}

			try {
				fileEncoding = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ENCODING");
			} catch (EngineExceptionI e) {
				// Without an explicit encoding, the JVM default charset name is used for the
				// OutputStreamWriter.
				fileEncoding = Charset.defaultCharset().displayName();
			}

			// séparateur de colonne, ou à défaut sa forme hexa
			try {
				fieldSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FIELD_SEP");
			} catch (EngineExceptionI e) {
				try {
					xFieldSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XFIELD_SEP");
					// The hex string is decoded to bytes and turned into a String with the
					// platform charset, for example a tab given in hex form.
					if (xFieldSep != null) {
						fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					fieldSep = ";";
					xFieldSep = null;
				}
			}

			// séparateur de ligne, ou à défaut sa forme hexa
			try {
				rowSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP");
			} catch (EngineExceptionI e) {
				try {
					xRowSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XROW_SEP");
					if (xRowSep != null) {
						rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
					}
				} catch (EngineExceptionI e2) {
					// The default row separator depends on the platform running the engine, for
					// example "\n" or "\r\n".
					rowSep = System.getProperty("line.separator");
					xRowSep = null;
				}
			}

			try {
				// Defaults to true, so appended data starts on a fresh line unless this is turned
				// off.
				beginWithRowSepWhenAppendMode = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");

			} catch (EngineExceptionI e) {
				beginWithRowSepWhenAppendMode = true;
			}
			try {
				closeLastRowWithRowSep = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				closeLastRowWithRowSep = false;

			}
			try {
				numericAsAbsolute = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ABSOLUTE_NUMERIC");
			} catch (EngineExceptionI e) {
				numericAsAbsolute = false;
			}
			try {
				booleanAsNumeric = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_BOOLEAN_AS_NUMERIC");
			} catch (EngineExceptionI e) {
				booleanAsNumeric = true;
			}
			try {
				addRecordNumber = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ADD_RECORD_NUMBER");
			} catch (EngineExceptionI e) {
				addRecordNumber = false;
			}

			try {
				generateHeader = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_HEADER");
			} catch (EngineExceptionI e) {
				generateHeader = false;
			}
			try {
				generateIfEmpty = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_IF_EMPTY");
			} catch (EngineExceptionI e) {
				generateIfEmpty = false;
			}

			try {
				// Falls back to the engine-wide default fetch size, which also becomes the
				// progress and flush interval.
				fetchSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FETCH_SIZE");
			} catch (EngineExceptionI e) {
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			try {
				String dateFormatPattern = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_DATE_FORMAT");
				// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException. The
				// generic Exception branch below catches it and falls back to the global date
				// format.
				dateFormat = new SimpleDateFormat(dateFormatPattern);
				strDateFormat = dateFormatPattern;

			} catch (EngineExceptionI e) {
				strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);

			} catch (Exception e) {
				strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
			}
			try {
				numericPadChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_PAD_CHAR");
			} catch (EngineExceptionI e) {
				numericPadChar = " ";
			}
			try {
				stringPadChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_PAD_CHAR");
			} catch (EngineExceptionI e) {
				stringPadChar = " ";
			}
			// delimiters are not mandatory
			try {
				// A delimiter is not required. Without a plain or hex value it is empty, and text
				// columns are written without quoting.
				stringDelimiter = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_DELIMITER");
			} catch (EngineExceptionI e2) {
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XSTRING_DELIMITER");
					if (xStringDelimiter != null) {
						stringDelimiter = new String(StringOperations.hexStringToArrayByte(xStringDelimiter));
					} else {
						stringDelimiter = "";
					}
				} catch (EngineExceptionI e3) {
					stringDelimiter = "";
				}
			}
			try {
				// FILE_BUFFER_SIZE, read next, overrides this value when present. The default is
				// 8192 bytes.
				fileBufferSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				fileBufferSize = 8192;
			}

			// buffer size for file handling
			try {
				fileBufferSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}

			try {
				sMaxFileSize = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_MAX_FILE_SIZE");
			} catch (EngineExceptionI e) {
				sMaxFileSize = "";
			}
			// numeric grouping setting
			try {
				numericGroupingChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_GROUPING_CHAR");
			} catch (EngineExceptionI e) {
				numericGroupingChar = "";
			}
			// numeric decimal setting
			try {
				numericSeparatorChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			} catch (EngineExceptionI e) {
				numericSeparatorChar = ".";
			}

			// prepare number formatter
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			// dfs is an instance field kept between calls. The grouping symbol is only changed
			// when one is given, and the decimal symbol is always taken from numericSeparatorChar.
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			// The formatter uses an empty pattern and the symbols set just above.
			// setParseBigDecimal only affects parsing, so it has no effect on the format calls
			// used for export.
			decimalFormat = new DecimalFormat("", dfs);
			decimalFormat.setParseBigDecimal(true);

			try {
				// Pour affecter correctement maxFileSize
				sMaxFileSize = sMaxFileSize.trim();
				// The text is converted to a byte limit, and -1 means no limit. A blank value
				// disables rollover.
				if (sMaxFileSize.equals("")) {
					maxFileSize = -1;
					sMaxFileSize = "";
				} else {
					// The alternatives are tried in order, so "10M" fills group 1, "10K" group 2,
					// "5G" group 3, and a bare number such as "4096" group 4.
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(sMaxFileSize);
					if (match.matches() == true) {
						// The suffix picks the group that holds the number. For example, "10K"
						// gives 10 * 1024 = 10240 and "10M" gives 10485760.
						if (sMaxFileSize.endsWith("K")) {
							long fSize = Long.parseLong(match.group(2));
							maxFileSize = fSize * 1024;
						} else if (sMaxFileSize.endsWith("M")) {
							long fSize = Long.parseLong(match.group(1));
							maxFileSize = fSize * 1024 * 1024;
						} else if (sMaxFileSize.endsWith("G")) {
							long fSize = Long.parseLong(match.group(3));
							// For example, "5G" gives 5 * 1024^3 = 5368709120. The arithmetic is
							// done in long, so it does not wrap at int range.
							maxFileSize = fSize * 1024 * 1024 * 1024;
						} else {
							maxFileSize = Long.parseLong(match.group(4));
						}
					} else {
						maxFileSize = -1;
						sMaxFileSize = "";
					}
				}

			} catch (Exception e) {
				// A non-numeric value disables rollover. For example, lower-case "10k" matches
				// only the fourth group, parseLong("10k") throws, and maxFileSize becomes -1.
				sMaxFileSize = "";
				maxFileSize = -1;
			}

		} catch (EngineExceptionI e) {
			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
				+ Messages.getString("SqlFileExportActionCodeMethodI.5") + e.getMessage(), 1,
				actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.6")
				+ e.getMessage(), "String", false);
			// Any engine failure not handled above is logged, published as CORE_RET_MESS and
			// rethrown wrapped.
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Reads the bound parameters, then runs the export.
	 *
	 * @param numRecord the num record
	 * @param sourceRSet the source r set
	 * @param sourceRSMD the source rsmd
	 * @return int
	 * @throws InterruptedException the interrupted exception
	 * @throws EngineExceptionI the engine exception i
	 * @throws SQLException the SQL exception
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
		throws InterruptedException, EngineExceptionI, SQLException {
		int ret = 0;
		// Every call reads all settings again from the current row of sourceRSet, then runs the
		// whole query unless the connection settings are missing. The result is one export per
		// source row.
		ret = getDirectBindedFetchParameters(sourceRSet);
		// On -1 the export is skipped for this row. The reason has already been logged and
		// published as CORE_RET_MESS.
		if (ret == -1) {
			return ret;
		}
		executeSimpleCode();
		return ret;
	}

	/**
	 * Closes the JDBC connection when no connection name is set.
	 *
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	int closeConnection() throws EngineExceptionI {
		// Only a connection set up without a name is closed here. A connection obtained by name
		// stays open, and an empty name counts as no name.
		int ret = 0;
		if (connectionName == null || connectionName.equals("")) {
			try {
				// Closing failures are rethrown as EngineExceptionI. executeSimpleCode's cleanup
				// path ignores them so that the first error is the one reported.
				jdbcConnection.close();
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
		return ret;
	}

	/**
	 * Prepare set connection.
	 * load variable configurate from ResultSet using getStringBindedParameter method
	 *
	 * @param rSet the rs
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	public int prepareSetConnection(ResultSet rSet) throws EngineExceptionI {
		// Reads the transaction name, isolation and type from the current row of rSet. A missing
		// value, signalled by EngineExceptionI or NullPointerException, gives the defaults "T1",
		// -1 and "AUTOCOMMIT".
		int ret = 0;
		// optional parameters
		try {
			sqlTransName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME");
		} catch (NullPointerException ee) {
			sqlTransName = "T1";
		} catch (EngineExceptionI e) {
			sqlTransName = "T1";
		}
		try {
			// Reset before each read, so an isolation taken from an earlier row does not carry
			// over. A value matching none of the five names leaves -1.
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION");
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (NullPointerException ee) {
		} catch (EngineExceptionI i) {
		}
		try {
			// Unlike the no-argument variant, this one does not replace the transaction name with
			// the action name for AUTONOMOUS transactions.
			sqlTransType = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
		} catch (NullPointerException ee) {
			sqlTransType = "AUTOCOMMIT";
		} catch (EngineExceptionI e) {
			sqlTransType = "AUTOCOMMIT";
		}

		return ret;
	}

	/**
	 * Prepare set connection.
	 *
	 * @return the int
	 * @throws EngineExceptionI the engine exception i
	 */
	public int prepareSetConnection() throws EngineExceptionI {
		// Reads the same transaction settings as the bound variant, but from the action's
		// parameters. The type is read first because the name override at the end depends on it.
		int ret = 0;
		// optional parameters
		try {
			sqlTransType = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
		} catch (NullPointerException ee) {
			sqlTransType = "AUTOCOMMIT";
		} catch (EngineExceptionI e) {
			sqlTransType = "AUTOCOMMIT";
		}
		try {
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION");
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}

		} catch (NullPointerException ee) {
		} catch (EngineExceptionI i) {
		}

		// transaction name
		try {
			sqlTransName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME");
		} catch (NullPointerException ee) {
			sqlTransName = "T1";
		} catch (EngineExceptionI e) {
			sqlTransName = "T1";
		}
		// autonomous transaction has its own name
		if (sqlTransType.equals("AUTONOMOUS")) {
			sqlTransName = actionName;
		}

		return ret;
	}

	/**
	 * Write fixed value.
	 *
	 * @param out the out
	 * @param colNum the col num
	 * @return the int
	 * @throws EngineExceptionI the engine exception i
	 */
	int writeFixedValue(OutputStreamWriter out, int colNum) throws EngineExceptionI {
		// Writes one column of the current row in fixed format, using the Method chosen for it in
		// fieldInfos (indexes are 1-based). It returns the number of characters written, which
		// executeSimpleCode adds to the running file size.
		int ret = 0;
		String tmpStr = "";
		try {

			try {
				// A column whose SQL type got no Method has a null method field. Calling it throws
				// NullPointerException, which the catch below turns into blank padding.
				tmpStr = fieldInfos[colNum - 1].method.transform();
			} catch (NullPointerException e) {
				// type de colonne non géré : champ vide complété à la précision
				tmpStr = "";
				// The blank field keeps the column's width. For example, with precision 8 and pad
				// " " it is eight spaces.
				tmpStr = StringOperations.leftPad(tmpStr, stringPadChar, fieldInfos[colNum - 1].precision);
			}
			out.write(tmpStr);

		} catch (Exception e) {
			// Any other failure, including a write IOException, is published with the column name
			// and rethrown. writeFixedDataFile and executeSimpleCode then log it again.
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.7")
				+ fieldInfos[colNum - 1].name + "' - " + e.getMessage(), "String", false);
			ret = -1;
			throw new EngineExceptionI(e.getClass().getName()
				+ Messages.getString("SqlFileExportActionCodeMethodI.8") + fieldInfos[colNum - 1].name, e);
		}
		// The count is in characters, not encoded bytes, so maxFileSize is compared against
		// characters.
		ret += tmpStr.length();
		return ret;
	}


	/**
	 * Generate fixed header.
	 *
	 * @param out the out
	 * @param sourceRSMD the source rsmd
	 * @return the int
	 * @throws EngineExceptionI the engine exception i
	 */
	int generateFixedHeader(OutputStreamWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		// le format fixe utilise le même entête que le format variable
		return generateVariableHeader(out, sourceRSMD);
	}

	/**
	 * Per-column export state: the 1-based index, JDBC type, name, precision, and the Method that
	 * renders the column. Its Method objects read the outer resultSet field when they are called,
	 * so they always see the row on which it is positioned.
	 */
	class FieldInfo {
		public int index;
		int colType;
		String name;
		Method method;
		private int precision;

		/**
		 * The Method fields below are instance initializers. Java runs them before this
		 * constructor body, so they are already set when the switch assigns one to method.
		 */
		public FieldInfo(int index, ResultSetMetaData rsmd) {
			this.index = index;
			try {
				name = rsmd.getColumnName(index);
				colType = rsmd.getColumnType(index);
				precision = rsmd.getPrecision(index);
			} catch (SQLException e) {
				// If the metadata cannot be read, colType stays 0, which is Types.NULL. No case
				// matches, so the column is later written empty.
				e.printStackTrace();
			}

			// The choice depends on fileFormat at the time the object is built. Changing the
			// format afterwards does not affect existing FieldInfo objects.
			if (fileFormat == FORMAT_VARIABLE) {
				switch (colType) {
				case Types.LONGNVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					method = VARCHAR_VARIABLE_METHOD;
					break;
				case Types.BIT:
				case Types.BOOLEAN:
					method = BOOLEAN_VARIABLE_METHOD;
					break;
				case Types.TINYINT:
					method = TINYINT_VARIABLE_METHOD;
					break;
				case Types.BIGINT:
					method = BIG_INT_VARIABLE_METHOD;
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					method = DECIMAL_VARIABLE_METHOD;
					break;
				case Types.INTEGER:
					method = INTEGER_VARIABLE_METHOD;
					break;
				case Types.SMALLINT:
					method = SMALLINT_VARIABLE_METHOD;
					break;
				case Types.REAL:
					method = FLOAT_VARIABLE_METHOD;
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					method = DOUBLE_VARIABLE_METHOD;
					break;
				case Types.DATE:
					method = DATE_VARIABLE_METHOD;
					break;
				case Types.TIME:
					method = TIME_VARIABLE_METHOD;
					break;
				case Types.TIMESTAMP:
					method = TIMESTAMP_VARIABLE_METHOD;
					break;
				// Types not listed, such as binary or large-object columns, keep a null method.
				// writeVariableValue then writes an empty field, and writeFixedValue writes blank
				// padding.
				default:
					break;
				}
			} else {
				switch (colType) {
				case Types.LONGNVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					method = VARCHAR_POSITIONAL_METHOD;
					break;
				case Types.BIT:
				case Types.BOOLEAN:
					method = BOOLEAN_POSITIONAL_METHOD;
					break;
				case Types.TINYINT:
					method = TINYINT_POSITIONAL_METHOD;
					break;
				case Types.BIGINT:
					method = BIG_INT_POSITIONAL_METHOD;
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					method = DECIMAL_POSITIONAL_METHOD;
					break;
				case Types.INTEGER:
					method = INTEGER_POSITIONAL_METHOD;
					break;
				case Types.SMALLINT:
					method = SMALLINT_POSITIONAL_METHOD;
					break;
				case Types.REAL:
					method = FLOAT_POSITIONAL_METHOD;
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					method = DOUBLE_POSITIONAL_METHOD;
					break;
				case Types.DATE:
					method = DATE_POSITIONAL_METHOD;
					break;
				case Types.TIME:
					method = TIME_POSITIONAL_METHOD;
					break;
				case Types.TIMESTAMP:
					method = TIMESTAMP_POSITIONAL_METHOD;
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Each transform reads column index from the current row of resultSet and returns its
		 * text, with SQL NULL giving an empty string.
		 */
		private final Method TINYINT_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				// getByte returns 0 for SQL NULL, and the boxed value is never null. That is why
				// wasNull decides whether the column was empty, and the same holds for the other
				// primitive getters below.
				Byte _byte = resultSet.getByte(index);
				if ((_byte != null) && (!resultSet.wasNull())) {
					return _byte.toString();
				}
				return "";
			}
		};

		private final Method TIMESTAMP_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Timestamp ts = resultSet.getTimestamp(index);
				if ((ts != null) && (!resultSet.wasNull())) {
					// The timestamp is rebuilt as a java.sql.Date with the same millisecond value,
					// so dateFormat can print time fields if its pattern contains them.
					return dateFormat.format(new Date(ts.getTime()));
				}
				return "";
			}
		};
		private final Method TIME_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Time time = resultSet.getTime(index);
				if ((time != null) && (!resultSet.wasNull())) {
					// Time values ignore the configured date format and use Time.toString, which
					// gives hh:mm:ss.
					return time.toString();
				}
				return "";
			}
		};
		private final Method SMALLINT_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Short shrt = resultSet.getShort(index);
				if ((shrt != null) && (!resultSet.wasNull())) {
					return shrt.toString();
				}
				return "";
			}
		};
		private final Method INTEGER_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				int _int = resultSet.getInt(index);
				if (!resultSet.wasNull()) {
					return Integer.toString(_int);
				}
				return "";
			}
		};
		private final Method FLOAT_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Float flt = resultSet.getFloat(index);
				if ((flt != null) && (!resultSet.wasNull())) {
					// All float, double and decimal columns share the single decimalFormat, so the
					// configured decimal and grouping symbols apply to each of them.
					return decimalFormat.format(flt);
				}
				return "";
			}
		};
		private final Method DOUBLE_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Double dbl = resultSet.getDouble(index);
				if ((dbl != null) && (!resultSet.wasNull())) {
					return decimalFormat.format(dbl);
				}
				return "";
			}
		};
		private final Method DECIMAL_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				BigDecimal dec = resultSet.getBigDecimal(index);
				// getBigDecimal returns null for SQL NULL, so the null test alone detects an empty
				// value.
				if (dec != null) {
					return decimalFormat.format(dec);
				}
				return "";
			}
		};
		private final Method DATE_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Date date = resultSet.getDate(index);
				if ((date != null) && (!resultSet.wasNull())) {
					return dateFormat.format(date);
				}
				return "";
			}
		};
		private final Method VARCHAR_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String text = resultSet.getString(index);
				if (text != null) {
					// The delimiter wraps the text as is. For example, delimiter " and value abc
					// give "abc", and SQL NULL gives "". A delimiter inside the text is written
					// unchanged.
					return stringDelimiter + text + stringDelimiter;
				}
				return stringDelimiter + stringDelimiter;
			}
		};
		private final Method BOOLEAN_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Boolean bool = resultSet.getBoolean(index);
				if ((bool != null) && (!resultSet.wasNull())) {
					// With booleanAsNumeric the value is written as "1" or "0", otherwise as
					// "true" or "false".
					if (booleanAsNumeric) {
						return bool ? "1" : "0";
					}
					return bool.toString();
				}
				return "";
			}
		};
		private final Method BIG_INT_VARIABLE_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Long _long = resultSet.getLong(index);
				if ((_long != null) && (!resultSet.wasNull())) {
					return _long.toString();
				}
				return "";
			}
		};
		private final Method TINYINT_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Byte _byte = resultSet.getByte(index);
				if ((_byte != null) && (!resultSet.wasNull())) {
					tmp = _byte.toString();
				} else {
					tmp = "";
				}
				// Numeric positional fields are padded on the left with numericPadChar up to the
				// column precision. For example, 42 with precision 5 and pad "0" gives 00042.
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method TIMESTAMP_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Timestamp ts = resultSet.getTimestamp(index);
				if ((ts != null) && (!resultSet.wasNull())) {
					tmp = dateFormat.format(new Date(ts.getTime()));
				} else {
					tmp = "";
				}
				// Date-like fields use the length of the pattern text as width. For example,
				// "dd/MM/yyyy" gives 10, and the value is padded on the right with stringPadChar.
				return StringOperations.rightPad(tmp, stringPadChar, strDateFormat.length());
			}
		};
		private final Method TIME_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Time time = resultSet.getTime(index);
				if ((time != null) && (!resultSet.wasNull())) {

					tmp = time.toString();
				} else {
					tmp = "";
				}
				// Time fields are padded on the right to the column precision reported by the
				// driver.
				return StringOperations.rightPad(tmp, stringPadChar, precision);
			}
		};
		private final Method SMALLINT_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Short shrt = resultSet.getShort(index);
				if ((shrt != null) && (!resultSet.wasNull())) {
					tmp = shrt.toString();
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method INTEGER_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				int _int = resultSet.getInt(index);
				if (!resultSet.wasNull()) {
					tmp = Integer.toString(_int);
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method FLOAT_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Float flt = resultSet.getFloat(index);
				if ((flt != null) && (!resultSet.wasNull())) {
					tmp = decimalFormat.format(flt);
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method DOUBLE_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Double dbl = resultSet.getDouble(index);
				if ((dbl != null) && (!resultSet.wasNull())) {
					tmp = decimalFormat.format(dbl);
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method DECIMAL_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				BigDecimal dec = resultSet.getBigDecimal(index);
				if ((dec != null) && (!resultSet.wasNull())) {
					tmp = decimalFormat.format(dec);
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
		private final Method DATE_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Date date = resultSet.getDate(index);
				if ((date != null) && (!resultSet.wasNull())) {
					tmp = dateFormat.format(date);
				} else {
					tmp = "";
				}
				return StringOperations.rightPad(tmp, stringPadChar, strDateFormat.length());
			}
		};
		private final Method VARCHAR_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String text = resultSet.getString(index);
				// SQL NULL is written as a fully padded blank field, so later columns keep their
				// positions.
				if (text == null || (resultSet.wasNull())) {
					text = "";
				}
				// For example, "ab" with precision 5 and a space as pad char becomes "ab" followed
				// by three spaces.
				return StringOperations.rightPad(text, stringPadChar, precision);
			}
		};
		private final Method BOOLEAN_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				Boolean bool = resultSet.getBoolean(index);
				if ((bool != null) && (!resultSet.wasNull())) {
					if (booleanAsNumeric) {
						// The numeric form is a single character, "1" or "0", with no padding.
						return bool ? "1" : "0";
					}
					// In text form the value is padded to 5 characters, so "true" gets one pad
					// character and "false" none.
					return StringOperations.rightPad(bool.toString(), stringPadChar, 5);
				}
				return "";
			}
		};
		private final Method BIG_INT_POSITIONAL_METHOD = new Method() {
			@Override
			public String transform() throws SQLException {
				String tmp;
				Long _long = resultSet.getLong(index);
				if ((_long != null) && (!resultSet.wasNull())) {
					tmp = _long.toString();
				} else {
					tmp = "";
				}
				return StringOperations.leftPad(tmp, numericPadChar, precision);
			}
		};
	}

	/**
	 * The Interface Method.
	 */
	interface Method {

		/**
		 * Transform.
		 *
		 * @return the string
		 * @throws SQLException the SQL exception
		 */
		String transform() throws SQLException;
	}

	/**
	 * Writes the current row in fixed format.
	 *
	 * @param out the out
	 * @param numRecord the num record
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	int writeFixedDataFile(OutputStreamWriter out, int numRecord) throws EngineExceptionI {
		// Writes every column of the current row with no separator between them, because fixed
		// format relies on widths alone. The return value is the sum of the characters written.
		int ret = 0;

		try {
			for (int i = 1; i <= columnCount; i++) // incrémentation du compteur
													// colonne
			{
				ret = ret + writeFixedValue(out, i);
			}
		} catch (EngineExceptionI e) {
			// The error is logged and published here, then rethrown. executeSimpleCode catches and
			// logs it again.
			write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName + " : EngineExceptionI : "
				+ e.getMessage(), 1, actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), "EngineExceptionI : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}


	/**
	 * Write variable value.
	 *
	 * @param out the out
	 * @param colNum the col num
	 * @param endField the end field
	 * @return the int
	 * @throws EngineExceptionI the engine exception i
	 */
	int writeVariableValue(OutputStreamWriter out, int colNum, String endField) throws EngineExceptionI {
		// Writes one column's text followed by endField, which is the field separator or an empty
		// string. It returns the character count used for the size limit.
		int ret = 0;
		String colName;

		try {


			String tmpStr = "";
			try {
				tmpStr = fieldInfos[colNum - 1].method.transform();
			} catch (NullPointerException e) {
				// A missing Method gives an empty field, but the separator is still written, so
				// later columns keep their places.
				tmpStr = "";
			}
			out.write(tmpStr + endField);
			// Length in characters of text plus separator. For example, "12,5" and ";" count 5.
			ret = (tmpStr + endField).length();

		} catch (Exception e) {
			colName = fieldInfos[colNum - 1].name;
			// Any failure, including a write error, is published with the column name and rethrown
			// wrapped.
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.9")
				+ colName + "' - " + e.getMessage(), "String", false);
			ret = -1;
			throw new EngineExceptionI(e.getClass().getName() + " for column ' " + colName, e);
		}
		return ret;
	}

	/**
	 * Writes the current row in variable format.
	 *
	 * @param out the out
	 * @param numRecord the num record
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	int writeVariableDataFile(OutputStreamWriter out, int numRecord) throws EngineExceptionI {
		int ret = 0;

		try {
			for (int i = 1; i <= columnCount; i++) { // incrémentation du compteur colonne

				// For example, with three columns and ";" the row is a;b;c, with no separator
				// after the last value. The row separator is written by executeSimpleCode, not
				// here.
				if (i != columnCount) // Si ce n'est pas le dernier champ de la ligne, on met le
				// séparateur de champs en sortie
				{
					ret += writeVariableValue(out, i, fieldSep);
				} else // on écrit sans le séparateur pour le dernier champ de la ligne
				{
					ret += writeVariableValue(out, i, "");
				}
			}
		} catch (EngineExceptionI e) {
			write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName + " : EngineExceptionI : "
				+ e.getMessage(), 1, actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), "EngineExceptionI : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Generate variable header.
	 * Ecriture de l'entête de fichier
	 * 
	 * @param out the out
	 * @param sourceRSMD the source rsmd
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	int generateVariableHeader(OutputStreamWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		// Writes one header line of column labels joined by fieldSep and ended by rowSep, and
		// returns its length in characters. Fixed format uses it too, so fixed files get a
		// delimited header.
		int ret = 0;
		try {
			if (addRecordNumber) {
				// The "0" stands in the record-number column, so labels line up with data rows
				// that start with their number.
				out.write("0" + fieldSep);
				ret += 1 + fieldSep.length();
			}
			for (int i = 1; i <= sourceRSMD.getColumnCount(); i++) {
				// Uses getColumnLabel, which reflects SQL aliases, while FieldInfo keeps
				// getColumnName for error messages.
				ret += sourceRSMD.getColumnLabel(i).length();
				out.write(sourceRSMD.getColumnLabel(i));
				if (i != sourceRSMD.getColumnCount()) { // évite d'écrire le
														// séparateur de champs
														// après le dernier
														// champ
					out.write(fieldSep);
					ret += fieldSep.length();
				} else {
					// Because the header ends with rowSep, the first data row starts the next line
					// without a separator of its own.
					out.write(rowSep);
					ret += rowSep.length();
				}
			}

		} catch (IOException e) {
			write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName + " : IOException : "
				+ e.getMessage(), 1, actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), "IOException : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		} catch (SQLException e) {
			write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName + " : SQLException : "
				+ e.getMessage(), 1, actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Reads the export parameters of the action.
	 *
	 * @return int
	 * @throws EngineExceptionI the engine exception i
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI
	{
		// Fills the same shared fields as getDirectBindedFetchParameters, but from the action's
		// own parameters. It also reads the zip mode, which the bound path leaves as it is. Every
		// failure is thrown rather than returned as -1.
		int ret = 0;
		try {
			fileName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILENAME");
			// récuperation du nom de la connexion à utiliser
			try {
				// Transaction settings are read first. A missing SQL_CONNECTION falls back to
				// explicit JDBC settings.
				prepareSetConnection();
				connectionName = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION");

			} catch (EngineExceptionI e1) {
				try {
					driver = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_DRIVER");
					url = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_URL");
					user = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_USER");
					password = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_PASSWORD");
				} catch (EngineExceptionI e) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.10") + e.getMessage(),
						1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
						+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.11")
						+ e.getMessage(), "String", false);
					// Unlike the bound path, missing JDBC settings are thrown. The outer handler
					// logs the error again before rethrowing.
					throw new EngineExceptionI(e);
				}
			}

			try {
				if (actionTxtCode != null && !actionTxtCode.equals("")) {
					// Here the action text is used as is, with no parameter binding.
					query = actionTxtCode;
				} else {
					query = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY");
				}
			}

			catch (EngineExceptionI e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
					+ Messages.getString("SqlFileExportActionCodeMethodI.12") + e.getMessage(),
					1, actionLevel, "WARNING");
				try {
					queryFile = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY_FILE");
					// The file's content is used as the query without binding.
					query = Tools.readFileAsString(queryFile, null);
				} catch (EngineExceptionI e2) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.13") + e2.getMessage(),
						1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
						+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.14")
						+ e2.getMessage(), "String", false);
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}

			// gets optional parameters
			try {
				String _fileFormat = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_FORMAT");
				if (_fileFormat.equals("fixed")) {
					fileFormat = FORMAT_POSITIONNAL;
				} else {
					fileFormat = FORMAT_VARIABLE;
				}
			} catch (EngineExceptionI e) {
				fileFormat = FORMAT_VARIABLE;
			}
			try {
				String _zipMode = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ZIP_MODE");
				// The comparison ignores case, so "GZIP" or "Gzip" also enable compression. Any
				// other value writes plain text.
				if (_zipMode.toLowerCase().equals("gzip")) {
					zipMode = ZIP_MODE_GZIP;
				} else {
					zipMode = ZIP_MODE_NONE;
				}
			} catch (EngineExceptionI e) {
				zipMode = ZIP_MODE_NONE;
			}
			try {
				fileAppend = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_APPEND");
			} catch (EngineExceptionI e) {
				fileAppend = false;
			}

			try {
				fileEncoding = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ENCODING");
			} catch (EngineExceptionI e) {
				fileEncoding = Charset.defaultCharset().displayName();
			}

			try {
				fieldSep = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FIELD_SEP");
			} catch (EngineExceptionI e) {
				try {
					xFieldSep = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XFIELD_SEP");
					if (xFieldSep != null) {
						fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					fieldSep = ";";
					xFieldSep = null;
				}
			}
			try { // séparateur de ligne, ou à défaut sa forme hexa
				rowSep = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP");
			} catch (EngineExceptionI e) {
				try {
					xRowSep = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XROW_SEP");
					if (xRowSep != null) {
						rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
					}
				} catch (EngineExceptionI e2) {
					rowSep = System.getProperty("line.separator");
					xRowSep = null;
				}
			}
			try {
				beginWithRowSepWhenAppendMode = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			} catch (EngineExceptionI e) {
				beginWithRowSepWhenAppendMode = true;
			}
			try {
				closeLastRowWithRowSep = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				closeLastRowWithRowSep = false;
			}
			try {
				numericAsAbsolute = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ABSOLUTE_NUMERIC");
			} catch (EngineExceptionI e) {
				numericAsAbsolute = false;
			}
			try {
				booleanAsNumeric = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_BOOLEAN_AS_NUMERIC");
			} catch (EngineExceptionI e) {
				booleanAsNumeric = true;
			}
			try {
				addRecordNumber = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ADD_RECORD_NUMBER");
			} catch (EngineExceptionI e) {
				addRecordNumber = false;
			}

			try {
				generateHeader = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_HEADER");
			} catch (EngineExceptionI e) {
				generateHeader = false;
			}
			try {
				generateIfEmpty = getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_IF_EMPTY");
			} catch (EngineExceptionI e) {
				generateIfEmpty = false;
			}

			try {
				fetchSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FETCH_SIZE");
			} catch (EngineExceptionI e) {
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			try {
				strDateFormat = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_DATE_FORMAT");
				dateFormat = new SimpleDateFormat(strDateFormat);
			} catch (EngineExceptionI e) {
				strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
			} catch (Exception e) {
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
			}
			try {
				numericPadChar = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_PAD_CHAR");
			} catch (EngineExceptionI e) {
				numericPadChar = " ";
			}

			try {
				stringPadChar = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_PAD_CHAR");
			} catch (EngineExceptionI e) {
				stringPadChar = " ";
			}
			try {
				stringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_DELIMITER");
			} catch (EngineExceptionI e2) {
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XSTRING_DELIMITER");
					if (xStringDelimiter != null) {
						stringDelimiter = new String(StringOperations.hexStringToArrayByte(xStringDelimiter));
					} else {
						stringDelimiter = "";
					}
				} catch (EngineExceptionI e3) {
					stringDelimiter = "";
				}
			}
			try {
				// FILE_BUFFER_SIZE, read next, overrides this when present.
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				fileBufferSize = 8192;
			}

			// buffer size for file handling
			try {
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}
			try {
				sMaxFileSize = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_MAX_FILE_SIZE");
			} catch (EngineExceptionI e) {
				sMaxFileSize = "";
			}
			// prepare number formatter
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			// This first build uses the separator and grouping values already in the fields, such
			// as the defaults "." and "". The values read below are applied afterwards.
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			decimalFormat = new DecimalFormat("", dfs);
			decimalFormat.setParseBigDecimal(true);

			// numeric grouping setting
			try {
				numericGroupingChar = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_GROUPING_CHAR");
			} catch (EngineExceptionI e) {
				// Grouping is turned off only when no grouping character is configured, so numbers
				// such as 1234567.5 are printed without group symbols.
				decimalFormat.setGroupingUsed(false);
				numericGroupingChar = "";
			}
			// numeric decimal setting
			try {
				numericSeparatorChar = getStringParameter(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			} catch (EngineExceptionI e) {
				numericSeparatorChar = ".";
			}
			// apply the separator settings that were just read
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			// The formatter gets the updated symbols here, so the configured separator and
			// grouping characters take effect for every number column.
			decimalFormat.setDecimalFormatSymbols(dfs);

			// Same size conversion as in the bound path. For example, "10M" gives 10485760 bytes,
			// and a blank or unparsable value gives -1, meaning no rollover.
			try {
				// Pour affecter correctement maxFileSize
				sMaxFileSize = sMaxFileSize.trim();
				if (sMaxFileSize.equals("")) {
					maxFileSize = -1;
					sMaxFileSize = "";
				} else {
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(sMaxFileSize);
					if (match.matches() == true) {
						if (sMaxFileSize.endsWith("K")) {
							long fSize = Long.parseLong(match.group(2));
							maxFileSize = fSize * 1024;
						} else if (sMaxFileSize.endsWith("M")) {
							long fSize = Long.parseLong(match.group(1));
							maxFileSize = fSize * 1024 * 1024;
						} else if (sMaxFileSize.endsWith("G")) {
							long fSize = Long.parseLong(match.group(3));
							maxFileSize = fSize * 1024 * 1024 * 1024;
						} else {
							maxFileSize = Long.parseLong(match.group(4));
						}
					} else {
						maxFileSize = -1;
						sMaxFileSize = "";
					}
				}
			} catch (Exception e) {
				sMaxFileSize = "";
				maxFileSize = -1;
			}
		} catch (EngineExceptionI e) {
			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
				+ Messages.getString("SqlFileExportActionCodeMethodI.15") + e.getMessage(), 1,
				actionLevel, "ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
				+ VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeMethodI.16")
				+ e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/** The column count. */
	private int columnCount;

	/** The field infos. */
	FieldInfo[] fieldInfos;

	/** The result set being exported. */
	ResultSet resultSet;

	/**
	 * Runs the query and writes its rows to the export file(s).
	 * 
	 * @return int
	 * @throws EngineExceptionI
	 */
	public int executeSimpleCode() throws EngineExceptionI
	{
		// Opens the connection, runs query and streams its rows into files using the settings
		// filled by a parameter reader. It returns 0, or -1 when no query is set. Row and file
		// counts are published as it goes, and every failure is logged, published and rethrown as
		// EngineExceptionI after the streams and an unnamed connection are closed.
		int ret = 0;
		File outFile;
		int numRecord;
		// Counts characters written to the current file, including separators and headers. It is
		// reset at each rollover.
		int currentFileSize = 0;
		// compteur de fichiers
		int nbFiles = 0;

		write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
			+ Messages.getString("SqlFileExportActionCodeMethodI.17"), 1, actionLevel,
			"DEBUG");
		// écriture du fichier
		if (ret == 0) {
			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
				+ Messages.getString("SqlFileExportActionCodeMethodI.18"), 1,
				actionLevel, "DEBUG");
			try {
				// connect database if a connection name is specified, else from the JDBC settings
				if (connectionName != null && !connectionName.equals("")) {
					// A named connection comes from the engine and is left open by
					// closeConnection.
					write(sessionName, actionClassName + "=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.19") + connectionName,
						3, actionLevel, "DEBUG");
					jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
					isRdbmsLinked = true;
				} else {
					// Opened from explicit JDBC settings. closeConnection closes this kind of
					// connection at the end.
					jdbcConnection = openConnection(driver, url, user, password);
				}
			} catch (EngineExceptionI e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName + " : Engine Exception : "
					+ e.getMessage(), 1, actionLevel, "ERROR");
				throw new EngineExceptionI(e);
			}

			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
				+ Messages.getString("SqlFileExportActionCodeMethodI.20"), 1, actionLevel,
				"DEBUG");
			boolean completed = false;
			try {
				Boolean fileCreated = false;
				Statement stmtSelect = null;

				try {
					// The fetch size is applied before the query runs, so the driver can use it
					// when fetching rows.
					stmtSelect = createResultSetStatement(jdbcConnection);

					stmtSelect.setFetchSize(fetchSize);
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.21"), 1,
						actionLevel, "DEBUG");

					// Without a query the action returns -1 here, before any file is opened.
					if (query == null) {
						// Returning here still passes through both finally blocks: the statement
						// is closed and, since completed is still false, the connection is closed
						// too.
						return -1;
					}
					resultSet = stmtSelect.executeQuery(query);
					ResultSetMetaData sourceRSMD = resultSet.getMetaData();

					numRecord = 0;
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.22"), 1,
						actionLevel, "DEBUG");

					currentFileSize = 0;
					int currentFileId = 1;
					String currentFileName = fileName;
					Boolean debFile = true;
					boolean addRowToDeb = false;
					boolean rolledOver = false;
					outFile = null;

					// FieldInfo objects are built after the query runs, from its metadata and the
					// current fileFormat, and are reused for every row.
					columnCount = sourceRSMD.getColumnCount();

					fieldInfos = new FieldInfo[columnCount];
					for (int i = 0; i < columnCount; i++) {
						fieldInfos[i] = new FieldInfo(i + 1, sourceRSMD);
					}

					// Each pass writes one row. Before the row it may write a separator or open
					// the first file, and after the row it may roll over to the next file.
					while (resultSet.next() && ret == 0) // incrémentation du compteur de
															// record et
															// commutation vers un autre fichier si on dépasse le
															// seuil
					{
						// vérification de l'arrêt manuel
						if (Thread.interrupted()) {
							write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
								+ Messages.getString("SqlFileExportActionCodeMethodI.23"), 3,
								actionLevel, "DEBUG");
							// Thread.interrupted also clears the interrupt flag. The exception
							// becomes an EngineExceptionI in the handler below.
							throw new InterruptedException();
						}
						// Row 1 always takes the last branch and opens the first file. Later rows
						// take this branch and write rowSep first, so separators sit between rows.
						// After a rollover, debFile and rolledOver are both true, so the next row
						// takes the middle branch and starts the new file with no separator.
						if (++numRecord != 1 && debFile == false) {
							outputStreamWriter.write(rowSep);
							currentFileSize += rowSep.length();
							debFile = false;
						} else if (rolledOver) {
							// the file opened at rollover takes this row without a leading separator
							rolledOver = false;
							debFile = false;
						} else {
							// Modification du nom : ajout d'un ordinal du fichier sur 3 caractères
							if (maxFileSize != -1) {
								// With a size limit even the first file is numbered. For example,
								// "export.csv" gives "export.csv001", then "export.csv002" after a
								// rollover.
								currentFileName = fileName
									+ StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
							}
							outFile = new File(currentFileName);
							// Appending to an existing file marks addRowToDeb. This triggers the
							// optional leading separator and suppresses the header unless
							// copyHeaderWhenAppend is true.
							if (outFile.exists() && fileAppend) {
								addRowToDeb = true;
							} else {
								addRowToDeb = false;
							}

							newOutputStreamWriter(currentFileName);

							if (addRowToDeb && beginWithRowSepWhenAppendMode) {
								outputStreamWriter.write(rowSep);
								currentFileSize += rowSep.length();
							}

							// mise à jour du nombre de fichiers
							nbFiles++;
							addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES", String.valueOf(nbFiles),
								"Integer", false);

							fileCreated = true;

							// The condition reduces to generateHeader && (!fileAppend ||
							// !addRowToDeb || copyHeaderWhenAppend). A header is written for new
							// or overwritten files, and for appends to an existing file only when
							// copyHeaderWhenAppend is true.
							if ((generateHeader)
								&& ((((fileAppend) && (copyHeaderWhenAppend) && (addRowToDeb)) || ((fileAppend) & (!addRowToDeb))) || (!fileAppend))) {
								if (fileFormat == FORMAT_VARIABLE) {
									currentFileSize += generateVariableHeader(outputStreamWriter, sourceRSMD);
								} else if (fileFormat == FORMAT_POSITIONNAL) {
									currentFileSize += generateFixedHeader(outputStreamWriter, sourceRSMD);
								}
							}
							debFile = false;
						}

						if (fileFormat == FORMAT_VARIABLE) {

							if (addRecordNumber) {
								// numRecord keeps counting across rollover files. The second file
								// therefore continues the numbering, for example from 5 when the
								// first file held 4 rows.
								String recordNumberField = String.valueOf(numRecord) + fieldSep;
								outputStreamWriter.write(recordNumberField);
								currentFileSize += recordNumberField.length();
							}
							currentFileSize += writeVariableDataFile(outputStreamWriter, numRecord);

						} // FORMAT_VARIABLE
						else if (fileFormat == FORMAT_POSITIONNAL) {

							if (addRecordNumber) {
								// numéro d'enregistrement sur 10 caractères
								String paddedRecordNumber = StringOperations.leftPad(String.valueOf(numRecord), "0",
									10);
								// In fixed format the number takes 10 zero-padded characters, with
								// no separator. For example, 42 gives 0000000042.
								outputStreamWriter.write(paddedRecordNumber);

								currentFileSize += paddedRecordNumber.length();
							}
							currentFileSize += writeFixedDataFile(outputStreamWriter, numRecord);

						} // FORMAT_POSITIONNAL
						// For example, with fetchSize 1000 progress is published and the writer
						// flushed after rows 1000, 2000 and so on. Zero skips this, avoiding a
						// modulo by zero.
						if (fetchSize != 0 && numRecord % fetchSize == 0) {
							addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS", String.valueOf(numRecord),
								"Integer", false);
							outputStreamWriter.flush();
						}

						// passage au fichier suivant quand la taille maximale est atteinte
						if ((maxFileSize != -1) && (currentFileSize >= maxFileSize) && fileCreated) {
							// The limit is checked only after a whole row, so files can exceed it.
							// For example, with maxFileSize 1000, 300-character rows and a
							// 1-character rowSep, sizes go 300, 601, 902, 1203, and the file rolls
							// over after row 4.
							if (closeLastRowWithRowSep)
							{
								outputStreamWriter.write(rowSep);
								currentFileSize += rowSep.length();
							}
							// The current file is closed before newOutputStreamWriter replaces the
							// stream fields with the next file's streams.
							closeOutputStreamWriter();

							currentFileId++;
							currentFileSize = 0;
							// The next file is opened here, before it is known whether more rows
							// follow. It gets the same append, leading-separator and header rules
							// as the first file.
							currentFileName = fileName
								+ StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);

							outFile = new File(currentFileName);
							if (outFile.exists() && fileAppend) {
								addRowToDeb = true;
							} else {
								addRowToDeb = false;
							}
							newOutputStreamWriter(currentFileName);

							if (addRowToDeb && beginWithRowSepWhenAppendMode) {
								outputStreamWriter.write(rowSep);
								currentFileSize += rowSep.length();
							}
							fileCreated = true;
							if ((generateHeader)
								&& ((((fileAppend) && (copyHeaderWhenAppend) && (addRowToDeb)) || ((fileAppend) & (!addRowToDeb))) || (!fileAppend))) {
								if (fileFormat == FORMAT_VARIABLE) {
									currentFileSize += generateVariableHeader(outputStreamWriter, sourceRSMD);
								} else if (fileFormat == FORMAT_POSITIONNAL) {
									currentFileSize += generateFixedHeader(outputStreamWriter, sourceRSMD);
								}
							}

							// mise à jour du nombre de fichiers
							nbFiles++;
							addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES", String.valueOf(nbFiles),
								"Integer", false);
							// Both flags make the next row take the middle branch above, so the
							// first row of the new file is written without a leading separator.
							debFile = true;
							rolledOver = true;
						}
					}
					// fileCreated is set only once a row has been read. With no rows, the else
					// branch decides whether an empty file is still produced.
					if (fileCreated) {
						if (closeLastRowWithRowSep) {
							outputStreamWriter.write(rowSep);
							currentFileSize += rowSep.length();
						}
						closeOutputStreamWriter();
					} else {
						// Si le fichier n'a pas été créé et que l'on veut forcer la création du fichier on
						// l'ouvre et le ferme
						if (currentFileSize == 0 && generateIfEmpty) {
							// The empty file always uses the plain fileName, with no numeric
							// suffix, even when a size limit is set.
							outFile = new File(fileName);
							if (outFile.exists() && fileAppend) {
								addRowToDeb = true;
							} else {
								addRowToDeb = false;
							}

							newOutputStreamWriter(fileName);

							// mise à jour du nombre de fichiers
							nbFiles++;
							addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES", String.valueOf(nbFiles),
								"Integer", false);

							if (addRowToDeb && beginWithRowSepWhenAppendMode) {
								outputStreamWriter.write(rowSep);
								currentFileSize += rowSep.length();
							}

							if ((generateHeader)
								&& ((((fileAppend) && (copyHeaderWhenAppend) && (addRowToDeb)) || ((fileAppend) & (!addRowToDeb))) || (!fileAppend)))
							{
								if (fileFormat == FORMAT_VARIABLE)
								{
									currentFileSize += generateVariableHeader(outputStreamWriter, sourceRSMD);
								}
								else if (fileFormat == FORMAT_POSITIONNAL)
								{
									currentFileSize += generateFixedHeader(outputStreamWriter, sourceRSMD);
								}
							}
							closeOutputStreamWriter();
						}
					}
					// Publishes the final row count, which is 0 when the query returned nothing.
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS", String.valueOf(numRecord), "Integer",
						false);
				}

				catch (SQLException e) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : "
						+ e.getMessage(), "String", false);

					throw new EngineExceptionI(e);
				} catch (InterruptedException e) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ Messages.getString("SqlFileExportActionCodeMethodI.24") + e.getMessage(),
						1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
						Messages.getString("SqlFileExportActionCodeMethodI.25") + e.getMessage(), "String", false);

					throw new EngineExceptionI(e);
				} catch (EngineExceptionI e) {
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
						+ " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
						+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
						"EngineExceptionI : " + e.getMessage(), "String", false);
					throw new EngineExceptionI(e);
				} finally {
					// The statement is closed on every path, including the early -1 return. A
					// failure while closing is ignored.
					if (stmtSelect != null) {
						try {
							stmtSelect.close();
						} catch (SQLException e) {
							// the export outcome is already decided at this point
						}
					}
				}
				// completed is set only after the connection closes without error, so the cleanup
				// below runs for every earlier failure.
				closeConnection();
				completed = true;
			} // try

			catch (FileNotFoundException e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
					+ Messages.getString("SqlFileExportActionCodeMethodI.26") + e.getMessage(),
					1, actionLevel, "ERROR");
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
					"FileNotFoundException : " + e.getMessage(), "String", false);

				throw new EngineExceptionI(e);
			} catch (UnsupportedEncodingException e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
					+ " : UnsupportedEncodingException : " + e.getMessage(), 1, actionLevel,
					"ERROR");
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
					"UnsupportedEncodingException : " + e.getMessage(), "String", false);

				throw new EngineExceptionI(e);
			} catch (IOException e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName + " : IOException : "
					+ e.getMessage(), 1, actionLevel, "ERROR");
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "IOException : "
					+ e.getMessage(), "String", false);

				throw new EngineExceptionI(e);
			} catch (EngineExceptionI e) {
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
					+ " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
					+ runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "EngineExceptionI : "
					+ e.getMessage(), "String", false);

				throw new EngineExceptionI(e);
			} finally {
				// On any failure, the open streams are closed without raising errors and an
				// unnamed connection is closed. Errors from this cleanup are dropped so that the
				// first exception is the one propagated.
				if (!completed) {
					closeStreamsQuietly();
					if (jdbcConnection != null) {
						try {
							closeConnection();
						} catch (EngineExceptionI e) {
							// the original error is the one reported
						}
					}
				}
			}
		}
		// mise à jour du nombre de fichiers
		addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
			+ runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer", false);
		// SQL_EXP_NB_FILES is published once more with the final count, which is 0 when no file
		// was opened.
		return ret;
	}

	/**
	 * new Output Stream Writer Method : initialize OutputStreamWriter according to zipMode
	 *
	 * @param fileName the file name
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	void newOutputStreamWriter(String fileName) throws IOException {
		// Builds the stream chain file, then buffer, then optional gzip, then writer, and stores
		// each stage in a field for closeOutputStreamWriter. The append flag keeps existing
		// content, and an unknown encoding name throws UnsupportedEncodingException.
		fileOutputStream = new FileOutputStream(fileName, fileAppend);
		bufferedOutputStream = new BufferedOutputStream(fileOutputStream, fileBufferSize);
		// With gzip, the characters counted for the size limit are those before compression, not
		// the bytes that end up on disk.
		if (zipMode == ZIP_MODE_GZIP) {
			gzipOutputStream = new GZIPOutputStream(bufferedOutputStream);
			outputStreamWriter = new OutputStreamWriter(gzipOutputStream, fileEncoding);
		} else {
			outputStreamWriter = new OutputStreamWriter(bufferedOutputStream, fileEncoding);
		}
	}

	/**
	 * Flushes and closes the current output streams.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	void closeOutputStreamWriter() throws IOException {
		// The writer is flushed and closed first, so buffered characters and, with gzip, the
		// compressed trailer reach the file before the lower streams are closed.
		outputStreamWriter.flush();
		outputStreamWriter.close();
		if (zipMode == ZIP_MODE_GZIP) {
			gzipOutputStream.close();
		}
		bufferedOutputStream.close();
		fileOutputStream.close();
	}

	/**
	 * Closes the current output streams, ignoring close errors.
	 */
	private void closeStreamsQuietly() {
		// Used only on the failure path. It closes the writer, which closes the chain beneath it,
		// and then the file stream directly, ignoring any errors.
		try {
			if (outputStreamWriter != null) {
				outputStreamWriter.close();
			}
		} catch (IOException e) {
			// nothing more can be done with a stream that fails to close
		}
		try {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			// nothing more can be done with a stream that fails to close
		}
	}

	/**
	 * Streams of the file currently being written. newOutputStreamWriter replaces them for each
	 * new file, so the previous set must be closed first.
	 */
	private FileOutputStream fileOutputStream;
	private BufferedOutputStream bufferedOutputStream;
	private GZIPOutputStream gzipOutputStream;
	private OutputStreamWriter outputStreamWriter;
	/** The zip mode */
	private int zipMode;
}
