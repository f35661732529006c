/*
 * Exports the rows of one SQL query to a text file, either delimited ("variable") or padded to
 * column widths ("fixed"), optionally split into numbered files once a size limit is reached.
 * Settings are first loaded into the instance fields, by prepareSimpleExecuteCode from action
 * parameters or by getDirectBindedFetchParameters from a source row, and executeSimpleCode then
 * works only from those fields. executeSimpleCode opens the connection, runs the query and, for
 * each row, calls writeVariableDataFile or writeFixedDataFile, which hand each column to
 * writeVariableValue or writeFixedValue. Row and file counts are published as SQL_NB_ROWS and
 * SQL_EXP_NB_FILES.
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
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

/**
 * Cette classe réalise l'export vers un fichier à partir d'une requête Sql
 */
public class SqlFileExportActionCodeV0I extends ActionCodeTypeI {
	/**
	 * Base output path; when a size limit is set, every file including the first gets a
	 * three-digit counter appended, so out.txt becomes out.txt001, out.txt002 and so on.
	 */
	String fileName = null;
	String driver = null;
	String url = null;
	String user = null;
	String password = null;
	/**
	 * Raw size limit as configured, such as 10K, 2M, 1G or a plain byte count; it is parsed into
	 * maxFileSize, where -1 means no limit and no file rotation.
	 */
	String sMaxFileSize = "";
	long maxFileSize = -1;
	Connection jdbcConnection;
	/**
	 * Byte size of the BufferedOutputStream wrapped around each output file.
	 */
	int fileBufferSize = 8192;
	String fileEncoding = null;
	/**
	 * When true, output files are opened in append mode, and an existing file gets the new rows
	 * after its current content.
	 */
	Boolean fileAppend = false;
	/**
	 * Either "fixed" or "variable"; both parameter readers force any other value to "variable".
	 */
	String fileFormat = null;
	/**
	 * Written between columns in variable rows and in the header; xFieldSep holds the hexadecimal
	 * form it may be decoded from.
	 */
	String fieldSep = null;
	String xFieldSep = null;
	/**
	 * Written between rows, after the header, optionally before the first row when appending, and
	 * optionally after the last row; xRowSep is its hexadecimal form.
	 */
	String rowSep = null;
	String xRowSep = null;
	/**
	 * Kept next to dateFormat because fixed-width dates and timestamps are padded to the length of
	 * this pattern, so yyyy-MM-dd gives 10 characters.
	 */
	String strDateFormat;
	DateFormat dateFormat = null;
	Boolean numericAsAbsolute = null; // non traité
	/**
	 * When true, BIT and BOOLEAN columns are written as 1 or 0; when false, as true or false.
	 */
	Boolean booleanAsNumeric = true;
	/**
	 * Only read by the header rule: while it is false, no header is written into a file that
	 * already existed in append mode.
	 */
	Boolean copyHeaderWhenAppend = false;
	/**
	 * Prefixes each row with its 1-based row number and the header with a 0 column.
	 */
	Boolean addRecordNumber = false;
	Boolean generateHeader = false;
	/**
	 * With an empty result, fileName is still created, holding only the header if headers are
	 * enabled.
	 */
	Boolean generateIfEmpty = false;
	/**
	 * Passed to Statement.setFetchSize, and also used as the interval, in rows, at which
	 * SQL_NB_ROWS is published during the export.
	 */
	int fetchSize;
	/**
	 * When this is null, executeSimpleCode returns -1 before running anything or touching a file;
	 * queryFile is the path the text was read from when no inline query was found.
	 */
	String query = null;
	String queryFile = null;
	/**
	 * numericPadChar fills numeric fixed-width values on the left, while stringPadChar fills
	 * strings, dates and times on the right.
	 */
	String numericPadChar = null;
	String stringPadChar = null;
	/**
	 * Wrapped around each non-null string value in variable rows; an empty value means strings are
	 * not quoted.
	 */
	String stringDelimiter = "";
	/**
	 * Empty means no grouping, and reformatNumber then strips spaces from formatted numbers.
	 */
	String numericGroupingChar = "";
	String numericSeparatorChar = ".";
	/**
	 * When set, a row separator is also written after the last row of each file.
	 */
	boolean closeLastRowWithRowSep = false;
	/**
	 * In append mode, a row separator is written before the first new row of an existing file, so
	 * new content does not continue that file's last line.
	 */
	boolean beginWithRowSepWhenAppendMode = true;
	/**
	 * The same dfs instance is reused across runs, and only its decimal separator is set on every
	 * run, so a grouping separator set by one run stays for later runs that configure none.
	 */
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	/**
	 * Rebuilt by each parameter reader from dfs with an empty pattern; it formats every DECIMAL,
	 * NUMERIC, FLOAT, DOUBLE and REAL value.
	 */
	DecimalFormat decimalFormat = null;

	public SqlFileExportActionCodeV0I() {
		actionCodeName = "Sql File Export Class";
		bNullCodeAllowed = true;
	}

	/**
	 * Cleans a number formatted by decimalFormat: with no grouping char configured it removes
	 * every no-break space (U+00A0) and plain space, so 1 234,5 becomes 1234,5; with one
	 * configured the text is returned unchanged.
	 */
	String reformatNumber(String value) {
		String ret = "";
		if (numericGroupingChar.length() == 0)
			ret = value.replaceAll("\\u00a0|\\u0020", "");
		else
			ret = value;
		return ret;
	}

	/**
	 * Fills the same fields as prepareSimpleExecuteCode, but reads each value from the bound
	 * parameters of the given source row, and passes the inline query or the query file text
	 * through getFinalBindedCode so that row values are substituted into it. Returns -1 only when
	 * there is neither a named connection nor the full set of JDBC driver, URL, user and password.
	 * A missing file name or query, or a failure while binding the query, ends in
	 * EngineExceptionI. Every other setting falls back to a default when it is absent.
	 */
	public int getDirectBindedFetchParameters(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;

		try {
			fileName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILENAME");

			try {
				// A failure in prepareSetConnection, or in reading SQL_CONNECTION, switches to the
				// driver-based connection settings below.
				prepareSetConnection(rSet);
				connectionName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); // Nom de la connection
			} catch (EngineExceptionI e1) {

				try {
					// All four values are required; the first one missing is logged and stored in
					// CORE_RET_MESS, and the method returns -1 with the remaining settings left
					// unread.
					driver = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_DRIVER");
					url = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_URL");
					user = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_USER");
					password = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_PASSWORD");
				} catch (EngineExceptionI e) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.0") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.1") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ // //$NON-NLS-1$
					ret = -1;
					return ret;
				}
			}

			try {
				// Action code text takes precedence over SQL_EXP_SQL_QUERY; a failure at this
				// point only logs a warning and falls back to a query file.
				if (actionTxtCode != null && !actionTxtCode.equals("")) { //$NON-NLS-1$
					query = this.getFinalBindedCode(rSet, this.actionTxtCode);
				} else {
					query = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY");
				}
			} catch (EngineExceptionI e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.2") + e.getMessage(), 1, actionLevel, "WARNING"); //$NON-NLS-1$
				try {
					queryFile = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY_FILE");
					// The file text is read with Tools.readFileAsString and bound like inline
					// code; an IOException is rethrown as EngineExceptionI without being logged.
					query = this.getFinalBindedCode(rSet, Tools.readFileAsString(queryFile, null));
				} catch (EngineExceptionI e2) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.3") + e2.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ // //$NON-NLS-1$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.4") + e2.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}

			try {
				fileFormat = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_FORMAT");
				// The comparison is case-sensitive, so FIXED also becomes "variable".
				if (!fileFormat.equals("fixed") & !fileFormat.equals("variable")) { //$NON-NLS-1$ //$NON-NLS-2$
					fileFormat = "variable"; //$NON-NLS-1$
				}
			} catch (EngineExceptionI e) {
				fileFormat = "variable"; //$NON-NLS-1$
			}

			try {
				fileAppend = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_APPEND");
			} catch (EngineExceptionI e) {
				fileAppend = false;
			}

			try {
				fileEncoding = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ENCODING");
			} catch (EngineExceptionI e) {
				// The default is the name of the JVM default charset, which is later handed to
				// OutputStreamWriter.
				fileEncoding = Charset.defaultCharset().displayName();
			}

			try {
				// Lookup order: the plain separator, then its hexadecimal form decoded to bytes
				// and turned into a String with the platform charset, then ";".
				fieldSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FIELD_SEP");
			} catch (EngineExceptionI e) {
				try {
					xFieldSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XFIELD_SEP");
					if (xFieldSep != null) {
						fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					fieldSep = ";"; //$NON-NLS-1$
					xFieldSep = null;
				}
			}

			try {
				// Same lookup order as the field separator, ending with the system line separator.
				rowSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP");
			} catch (EngineExceptionI e) {
				try {
					xRowSep = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XROW_SEP");
					if (xRowSep != null) {
						rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
					}
				} catch (EngineExceptionI e2) {
					rowSep = System.getProperty("line.separator"); //$NON-NLS-1$
					xRowSep = null;
				}
			}

			try {
				beginWithRowSepWhenAppendMode = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			} catch (EngineExceptionI e) {
				beginWithRowSepWhenAppendMode = true;
			}
			try {
				closeLastRowWithRowSep = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				closeLastRowWithRowSep = false;
			}
			try {
				numericAsAbsolute = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ABSOLUTE_NUMERIC");
			} catch (EngineExceptionI e) {
				numericAsAbsolute = false;
			}
			try {
				// Booleans are written as 1 or 0 unless this parameter says otherwise.
				booleanAsNumeric = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_BOOLEAN_AS_NUMERIC");
			} catch (EngineExceptionI e) {
				booleanAsNumeric = true;
			}

			try {
				addRecordNumber = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ADD_RECORD_NUMBER");
			} catch (EngineExceptionI e) {
				addRecordNumber = false;
			}

			try {
				// Header and empty-file generation are off unless their parameters are present.
				generateHeader = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_HEADER");
			} catch (EngineExceptionI e) {
				generateHeader = false;
			}

			try {
				generateIfEmpty = getBooleanBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_IF_EMPTY");
			} catch (EngineExceptionI e) {
				generateIfEmpty = false;
			}

			try {
				// When the parameter is absent, runtimeContext.DEFAULT_FETCH_SIZE is used; a value
				// of 0 turns off the periodic SQL_NB_ROWS update.
				fetchSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FETCH_SIZE");
			} catch (EngineExceptionI e) {
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			try {
				// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which
				// the general handler below catches, so both fields fall back to the global format
				// together.
				String dateFormatPattern = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_DATE_FORMAT");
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
				numericPadChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_PAD_CHAR");
			} catch (EngineExceptionI e) {
				numericPadChar = " ";
			}

			try {
				stringPadChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_PAD_CHAR");
			} catch (EngineExceptionI e) {
				stringPadChar = " ";
			}
			try {
				// Same plain-then-hexadecimal lookup as the separators, but the final fallback is
				// no delimiter.
				stringDelimiter = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_DELIMITER");
			} catch (EngineExceptionI e) {
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XSTRING_DELIMITER");
					if (xStringDelimiter != null) {
						stringDelimiter = new String(StringOperations.hexStringToArrayByte(xStringDelimiter));
					} else {
						stringDelimiter = "";
					}
				} catch (EngineExceptionI e2) {
					stringDelimiter = "";
				}
			}

			try {
				// FILE_BUFFER_SIZE, read next, overrides this value when it is present.
				fileBufferSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				fileBufferSize = 8192;
			}
			try {
				fileBufferSize = getIntegerBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}

			try {
				// Kept as text at this point and parsed into maxFileSize only after the number
				// formatter is built.
				sMaxFileSize = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_MAX_FILE_SIZE");
			} catch (EngineExceptionI e) {
				sMaxFileSize = "";
			}

			try {
				numericGroupingChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_GROUPING_CHAR");
			} catch (EngineExceptionI e) {
				numericGroupingChar = "";
			}

			try {
				// Defaults to a dot as the decimal separator.
				numericSeparatorChar = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			} catch (EngineExceptionI e) {
				numericSeparatorChar = ".";
			}

			// numericSeparatorChar must hold at least one character, and only the first one is
			// used; with a comma, 3.5 is written as 3,5.
			this.dfs.setDecimalSeparator(this.numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0)
				this.dfs.setGroupingSeparator(this.numericGroupingChar.toCharArray()[0]);
			decimalFormat = new DecimalFormat("", this.dfs); //$NON-NLS-1$
			decimalFormat.setParseBigDecimal(true);

			try {
				// Worked values: 10K matches the second alternative, group(2) is 10 and the limit
				// is 10240 bytes; 2M gives 2097152; 500 falls through to group(4) and gives 500.
				// Suffixes are case-sensitive, so 10k reaches group(4), fails to parse, and the
				// catch turns the limit off.
				sMaxFileSize = sMaxFileSize.trim();
				if (sMaxFileSize.equals("")) { //$NON-NLS-1$
					maxFileSize = -1;
					sMaxFileSize = "";
				} else {
					// Recherche d'une expression régulière
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)"; //$NON-NLS-1$
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(sMaxFileSize);

					if (match.matches()) {
						if (sMaxFileSize.endsWith("K")) { //$NON-NLS-1$
							// valeur en Ko
							long fSize = Long.parseLong(match.group(2));
							maxFileSize = (long) (fSize * 1024);
						} else if (sMaxFileSize.endsWith("M")) { //$NON-NLS-1$
							// valeur en Mo
							long fSize = Long.parseLong(match.group(1));
							maxFileSize = (long) (fSize * 1024 * 1024);
						} else if (sMaxFileSize.endsWith("G")) { //$NON-NLS-1$
							// valeur en Go
							long fSize = Long.parseLong(match.group(3));
							maxFileSize = (long) (fSize * 1024 * 1024 * 1024);
						} else {
							// valeur en octets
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
			// An EngineExceptionI that no inner handler absorbed (file name, query) is logged,
			// stored in CORE_RET_MESS and rethrown.
			this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.5") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.6") + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ // //$NON-NLS-1$
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Re-reads all settings from the current source row and runs a full export with them. Returns
	 * -1 without exporting when the connection settings are missing, otherwise 0; failures surface
	 * as EngineExceptionI.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws InterruptedException, EngineExceptionI, SQLException {

		int ret = 0;

		if (getDirectBindedFetchParameters(sourceRSet) == -1) {
			return -1;
		}

		executeSimpleCode();

		return ret;

	}

	/**
	 * Closes jdbcConnection only when it was opened from driver settings, that is, when there is
	 * no connectionName; a named connection obtained through setConnection is left open here. A
	 * failure to close becomes an EngineExceptionI.
	 */
	int closeConnection() throws EngineExceptionI {
		int ret = 0;
		if (connectionName == null || connectionName.equals("")) {
			try {
				jdbcConnection.close();
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
		return ret;
	}

	/**
	 * Reads the transaction name, isolation and type from the row's bound parameters, defaulting
	 * to T1, -1 (no isolation chosen) and AUTOCOMMIT. Unlike the no-argument form, it keeps the
	 * configured name when the type is AUTONOMOUS.
	 */
	public int prepareSetConnection(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;

		try {
			sqlTransName = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME"); // Nom de la transaction
		} catch (NullPointerException e) {
			sqlTransName = "T1"; //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			sqlTransName = "T1"; //$NON-NLS-1$
		}

		try {
			// Reset first, so a value from an earlier call never survives; a name without the
			// TRANSACTION_ prefix, such as READ_COMMITTED, also leaves -1.
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION");

			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {//$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {//$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) { //$NON-NLS-1$
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (NullPointerException e) {
		} catch (EngineExceptionI i) {
		}
		try {
			sqlTransType = getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
		} catch (NullPointerException e) {
			sqlTransType = "AUTOCOMMIT"; //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			sqlTransType = "AUTOCOMMIT"; //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * Same three settings and defaults as the row-based form, but read from the action's own
	 * parameters.
	 */
	public int prepareSetConnection() throws EngineExceptionI {
		int ret = 0;

		// Typage de la transaction
		try {
			sqlTransType = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
		} catch (NullPointerException e) {
			sqlTransType = "AUTOCOMMIT"; //$NON-NLS-1$ 
		} catch (EngineExceptionI e) {
			sqlTransType = "AUTOCOMMIT"; //$NON-NLS-1$ 
		}
		// Isolation de la transaction
		try {
			sqlTransactionIsolation = -1;
			String pTransIsolation = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION"); //$NON-NLS-1$ 
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) { //$NON-NLS-1$ 
					sqlTransactionIsolation = Connection.TRANSACTION_NONE;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) { //$NON-NLS-1$ 
					sqlTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) { //$NON-NLS-1$ 
					sqlTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) { //$NON-NLS-1$ 
					sqlTransactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) { //$NON-NLS-1$ 
					sqlTransactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				}
			}
		} catch (NullPointerException e) {
		} catch (EngineExceptionI i) {
		}
		// Nom de la transaction ("T1" par défaut, nom de l'action en mode AUTONOMOUS)
		try {
			sqlTransName = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME"); //$NON-NLS-1$ 
		} catch (NullPointerException e) {
			sqlTransName = "T1"; //$NON-NLS-1$ 
		} catch (EngineExceptionI e) {
			sqlTransName = "T1"; //$NON-NLS-1$ 
		}

		if (sqlTransType.equals("AUTONOMOUS")) { //$NON-NLS-1$ 
			sqlTransName = actionName;
		}

		return ret;
	}

	/**
	 * Writes one column padded to a fixed width and returns the number of characters written.
	 * Strings, TIME and the NullPointerException fallback use getPrecision as the width, and
	 * numbers are left-padded to it. DATE and TIMESTAMP are padded to the length of strDateFormat,
	 * and non-numeric booleans to 5, the length of "false". A null value is written as padding
	 * only, except a null BIT or BOOLEAN, which writes nothing. Column types outside the switch
	 * write nothing and return 0.
	 */
	int writeFixedValue(OutputStreamWriter out, ResultSet sourceRSet, ResultSetMetaData sourceRSMD, int colNum) throws EngineExceptionI {

		int ret = 0;
		String tmpStr = ""; //$NON-NLS-1$
		String colName = ""; //$NON-NLS-1$

		try {
			try {
				colName = sourceRSMD.getColumnName(colNum);

				int colType = sourceRSMD.getColumnType(colNum);
				switch (colType) {
					case Types.CHAR:
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
					case Types.LONGNVARCHAR:
						Object val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = sourceRSet.getString(colNum);
						// Example: AB in a column of precision 5 with a space as pad char is
						// written as AB followed by three spaces.
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.BIGINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Long.toString(sourceRSet.getLong(colNum));
						// Example: 42 in a column of precision 6 with numericPadChar 0 is written
						// as 000042.
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					// With booleanAsNumeric off, true is padded to the width of false, so both
					// values take 5 characters.
					case Types.BIT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else if (this.booleanAsNumeric.booleanValue())
							tmpStr = sourceRSet.getBoolean(colNum) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
						else
							tmpStr = StringOperations.rightPad(Boolean.toString(sourceRSet.getBoolean(colNum)), stringPadChar, "false".length()); //$NON-NLS-1$
						out.write(tmpStr);
						break;
					case Types.BOOLEAN:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else if (this.booleanAsNumeric.booleanValue())
							tmpStr = sourceRSet.getBoolean(colNum) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
						else
							tmpStr = StringOperations.rightPad(Boolean.toString(sourceRSet.getBoolean(colNum)), stringPadChar, "false".length()); //$NON-NLS-1$
						out.write(tmpStr);
						break;

					case Types.DECIMAL:
					case Types.NUMERIC:
						// For DECIMAL and NUMERIC, a null is detected with wasNull after this
						// getObject call, and the value is then read again as a BigDecimal for
						// decimalFormat.
						sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull()) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							// Example: 1234.5 with a comma separator and no grouping char becomes
							// 1234,5 before it is left-padded to the precision.
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getBigDecimal(colNum)));
						}
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.FLOAT:
					case Types.DOUBLE:
						sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull()) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getDouble(colNum)));
						}
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.REAL:
						sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull()) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getFloat(colNum)));
						}
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.INTEGER:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Integer.toString(sourceRSet.getInt(colNum));
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.SMALLINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Short.toString(sourceRSet.getShort(colNum));
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.TINYINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Byte.toString(sourceRSet.getByte(colNum));
						tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;

					case Types.DATE:
						// A null date is still padded, so the column keeps its width in the row.
						Date dt = sourceRSet.getDate(colNum);
						if (sourceRSet.wasNull() | dt == null) {
							tmpStr = ""; //$NON-NLS-1$
							tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, this.strDateFormat.length());
						} else {
							tmpStr = this.dateFormat.format(dt);
							tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, this.strDateFormat.length());
						}
						out.write(tmpStr);
						break;
					case Types.TIME:
						Time t = sourceRSet.getTime(colNum);
						if (sourceRSet.wasNull() | t == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = t.toString();
						// Time.toString gives hh:mm:ss, which is padded to the column precision
						// rather than to the length of strDateFormat.
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case Types.TIMESTAMP:
						Timestamp ts = sourceRSet.getTimestamp(colNum);
						if (sourceRSet.wasNull() | ts == null) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							// TIMESTAMP goes through the same dateFormat as DATE, so only the
							// fields in that pattern are kept; yyyy-MM-dd drops the time of day.
							tmpStr = this.dateFormat.format(new Date(ts.getTime()));
						}
						tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, this.strDateFormat.length());
						out.write(tmpStr);
						break;
				}
			} catch (NullPointerException e) {
				tmpStr = ""; //$NON-NLS-1$
				tmpStr = StringOperations.leftPad(tmpStr, stringPadChar, sourceRSMD.getPrecision(colNum));
				out.write(tmpStr);
			}

		} catch (SQLException e) {
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.7") + colName + "' - " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.8") + colName, e); //$NON-NLS-1$
		} catch (IOException e) {
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.9") + colName + "' - " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.10") + colName, e); //$NON-NLS-1$
		} catch (Exception e) {
			// Any failure while writing the column is stored in CORE_RET_MESS with the column name
			// and rethrown as EngineExceptionI.
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.11") + colName + "' - " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.12") + colName, e); //$NON-NLS-1$
		}

		// In the fixed format this count is the padded width, which executeSimpleCode adds to the
		// current file size.
		ret += tmpStr.length();

		return ret;
	}

	/**
	 * Fixed files reuse the delimited header, so it holds column names joined with fieldSep and
	 * not padded to the column widths.
	 */
	int generateFixedHeader(OutputStreamWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		return this.generateVariableHeader(out, sourceRSMD);
	}

	/**
	 * Writes the current row's columns back to back, from 1 to getColumnCount, and returns the
	 * total number of characters written. An error from any column is logged, stored in
	 * CORE_RET_MESS and rethrown wrapped in another EngineExceptionI.
	 */
	int writeFixedDataFile(OutputStreamWriter out, int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {

		int ret = 0;

		try {
			for (int i = 1; i <= sourceRSMD.getColumnCount(); i++) {
				ret += writeFixedValue(out, sourceRSet, sourceRSMD, i);
			}
		} catch (SQLException e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		} catch (EngineExceptionI e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "EngineExceptionI : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * Converts one column of the current row to text, appends endField and returns the number of
	 * characters written. Strings are wrapped in stringDelimiter, numbers go through decimalFormat
	 * and reformatNumber, dates and timestamps through dateFormat, TIME through Time.toString, and
	 * booleans follow booleanAsNumeric. Null values and column types outside the switch become
	 * empty text. Example: VARCHAR abc with a double-quote delimiter and endField ; is written as
	 * "abc"; and the method returns 6.
	 */
	int writeVariableValue(OutputStreamWriter out, ResultSet sourceRSet, ResultSetMetaData sourceRSMD, int colNum, String endField) throws EngineExceptionI {

		int ret = 0;
		String tmpStr = ""; //$NON-NLS-1$
		String colName = ""; //$NON-NLS-1$
		int colType = 0;
		try {
			try {
				colName = sourceRSMD.getColumnName(colNum);

				colType = sourceRSMD.getColumnType(colNum);
				switch (colType) {
					case Types.CHAR:
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
					case Types.LONGNVARCHAR:
						Object val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = stringDelimiter + sourceRSet.getString(colNum) + stringDelimiter;
						break;
					case Types.BIGINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Long.toString(sourceRSet.getLong(colNum));
						break;
					case Types.BIT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = "";
						else {
							if (booleanAsNumeric)
								tmpStr = sourceRSet.getBoolean(colNum) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
							else
								tmpStr = Boolean.toString(sourceRSet.getBoolean(colNum));
						}
						break;
					case Types.BOOLEAN:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = "";
						else
							if (booleanAsNumeric)
								tmpStr = sourceRSet.getBoolean(colNum) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
							else
								tmpStr = Boolean.toString(sourceRSet.getBoolean(colNum));
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = "";
						else
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getBigDecimal(colNum)));
						break;
					case Types.DOUBLE:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getDouble(colNum)));
						break;
					case Types.FLOAT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getDouble(colNum)));
						break;
					case Types.REAL:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = reformatNumber(this.decimalFormat.format(sourceRSet.getFloat(colNum)));
						break;
					case Types.INTEGER:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Integer.toString(sourceRSet.getInt(colNum));
						break;
					case Types.SMALLINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Short.toString(sourceRSet.getShort(colNum));
						break;
					case Types.TINYINT:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null)
							tmpStr = ""; //$NON-NLS-1$
						else
							tmpStr = Byte.toString(sourceRSet.getByte(colNum));
						break;
					case Types.DATE:
						val = sourceRSet.getObject(colNum);

						if (sourceRSet.wasNull() | val == null) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							tmpStr = this.dateFormat.format(sourceRSet.getDate(colNum)); // si colonne date
						}
						break;
					case Types.TIME:
						val = sourceRSet.getObject(colNum);

						if (sourceRSet.wasNull() | val == null) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							tmpStr = sourceRSet.getTime(colNum).toString();
						}
						break;
					case Types.TIMESTAMP:
						val = sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull() | val == null) {
							tmpStr = ""; //$NON-NLS-1$
						} else {
							tmpStr = this.dateFormat.format(new Date(sourceRSet.getTimestamp(colNum).getTime()));
						}
						break;
				}
			} catch (NullPointerException e) {
				tmpStr = ""; //$NON-NLS-1$
			}

		} catch (SQLException e) {
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.13") + colName + "' - " + e.getMessage(),
					"String", false);
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.14") + colName, e); //$NON-NLS-1$
		} catch (Exception e) {
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.15") + colName + "' - " + e.getMessage(), "String",
					false);
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.16") + colName, e); // $NON-NLS-1$
		}

		// wasNull refers to the last getter called, so this recheck empties a value whose final
		// read returned SQL NULL.
		try {
			if (sourceRSet.wasNull())
				tmpStr = "";
		} catch (SQLException e) {
			tmpStr = "";
		}
		try {
			// An empty CHAR, VARCHAR, LONGVARCHAR or LONGNVARCHAR value is written as two
			// delimiters, so with a double quote an empty string still appears as ""; NCHAR and
			// NVARCHAR are not part of this test and stay empty.
			if (tmpStr.equals("") & (colType == Types.CHAR | colType == Types.VARCHAR | colType == Types.LONGNVARCHAR | colType == Types.LONGVARCHAR)) {
				tmpStr = tmpStr + stringDelimiter + stringDelimiter;
			}
			out.write(tmpStr + endField);
			// The count includes endField, so the caller's file size grows by the value plus its
			// separator.
			ret = (tmpStr + endField).length();
		} catch (IOException e) {
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.17") + colName + "' - " + e.getMessage(),
					"String", false);
			ret = -1;
			throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeV0I.18") + colName, e); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * Writes the current row's columns separated by fieldSep, with no separator after the last
	 * one, and returns the total number of characters; three columns give a;b;c. The row separator
	 * and the optional record number are written by executeSimpleCode.
	 */
	int writeVariableDataFile(OutputStreamWriter out, int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {

		int ret = 0;

		try {
			for (int i = 1; i <= sourceRSMD.getColumnCount(); i++) {
				if (i != sourceRSMD.getColumnCount())
					ret += writeVariableValue(out, sourceRSet, sourceRSMD, i, fieldSep);
				else
					ret += writeVariableValue(out, sourceRSet, sourceRSMD, i, ""); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		} catch (EngineExceptionI e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "EngineExceptionI : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * Writes the column names joined by fieldSep and ends the line with rowSep, returning the
	 * number of characters written. With addRecordNumber, a leading 0 column lines the header up
	 * with the numbered rows, as in 0;ID;NAME followed by the row separator.
	 */
	int generateVariableHeader(OutputStreamWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI {

		int ret = 0;

		try {
			if (addRecordNumber) {
				out.write("0" + fieldSep); //$NON-NLS-1$
				ret += 1 + fieldSep.length();
			}
			for (int i = 1; i <= sourceRSMD.getColumnCount(); i++) {
				ret += sourceRSMD.getColumnName(i).length();
				out.write(sourceRSMD.getColumnName(i));

				if (i != sourceRSMD.getColumnCount()) {
					out.write(fieldSep);
					ret += fieldSep.length();
				} else {
					out.write(rowSep);
					ret += rowSep.length();
				}
			}
		} catch (IOException e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : IOException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "IOException : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		} catch (SQLException e) {
			this.write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", this.actionName + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Loads every export setting from the action's own parameters into the fields that
	 * executeSimpleCode reads, with the same defaults as getDirectBindedFetchParameters. Unlike
	 * that method, the inline query text is used as it is, without binding, and missing connection
	 * settings throw EngineExceptionI instead of returning -1. Only a missing file name, missing
	 * connection settings or a missing query stop it; each is logged and stored in CORE_RET_MESS.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		int ret = 0;
		try {
			fileName = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILENAME"); //$NON-NLS-1$

			try {
				// Without SQL_CONNECTION, all four JDBC settings below become required.
				prepareSetConnection();
				connectionName = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION"); // Nom de la connection //$NON-NLS-1$
			} catch (EngineExceptionI e1) {

				try {
					driver = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_DRIVER"); //$NON-NLS-1$
					url = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_URL"); //$NON-NLS-1$
					user = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_USER"); //$NON-NLS-1$
					password = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_PASSWORD"); //$NON-NLS-1$
				} catch (EngineExceptionI e) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.19") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.20") + e.getMessage(), "String", false);
					throw new EngineExceptionI(e);
				}
			}
			try {
				// The action code text is used verbatim here; only getDirectBindedFetchParameters
				// binds row values into it.
				if (actionTxtCode != null && !actionTxtCode.equals(""))  //$NON-NLS-1$
					query = this.actionTxtCode;
				else
					query = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.21") + e.getMessage(), 1, actionLevel, "WARNING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try {
					queryFile = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY_FILE"); //$NON-NLS-1$
					// The query file text is also used verbatim, and a read error surfaces as
					// EngineExceptionI.
					query = Tools.readFileAsString(queryFile, null);
				} catch (EngineExceptionI e2) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.22") + e2.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.23") + e2.getMessage(), "String", false);
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}

			try {
				fileFormat = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_FORMAT"); //$NON-NLS-1$
				if (!fileFormat.equals("fixed") & !fileFormat.equals("variable")) { //$NON-NLS-1$ //$NON-NLS-2$
					fileFormat = "variable"; //$NON-NLS-1$
				}
			} catch (EngineExceptionI e) {
				fileFormat = "variable"; //$NON-NLS-1$
			}

			try {
				fileAppend = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_APPEND"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				fileAppend = false;
			}

			try {
				fileEncoding = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ENCODING"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				fileEncoding = Charset.defaultCharset().displayName();
			}

			try {
				// Same separator lookup and defaults as in the row-based reader.
				fieldSep = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FIELD_SEP"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				try {
					xFieldSep = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XFIELD_SEP"); //$NON-NLS-1$
					if (xFieldSep != null) {
						fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					fieldSep = ";"; //$NON-NLS-1$
					xFieldSep = null;
				}
			}

			try {
				rowSep = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				try {
					xRowSep = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XROW_SEP"); //$NON-NLS-1$
					if (xRowSep != null) {
						rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
					}
				} catch (EngineExceptionI e2) {
					rowSep = System.getProperty("line.separator"); //$NON-NLS-1$
					xRowSep = null;
				}
			}

			try {
				beginWithRowSepWhenAppendMode = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			} catch (EngineExceptionI e) {
				beginWithRowSepWhenAppendMode = true;
			}

			try {
				closeLastRowWithRowSep = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				closeLastRowWithRowSep = false;
			}

			try {
				numericAsAbsolute = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ABSOLUTE_NUMERIC"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				numericAsAbsolute = false;
			}

			try {
				booleanAsNumeric = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_BOOLEAN_AS_NUMERIC"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				booleanAsNumeric = true;
			}

			try {
				addRecordNumber = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ADD_RECORD_NUMBER"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				addRecordNumber = false;
			}

			try {
				generateHeader = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_HEADER"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				generateHeader = false;
			}

			try {
				generateIfEmpty = getBooleanParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_IF_EMPTY"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				generateIfEmpty = false;
			}

			try {
				// As in the row-based reader, 0 disables the periodic row-count update.
				fetchSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FETCH_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			try {
				strDateFormat = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_DATE_FORMAT"); //$NON-NLS-1$
				dateFormat = new SimpleDateFormat(strDateFormat);
			} catch (EngineExceptionI e) {
				strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
			} catch (Exception e) {
				dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
			}

			try {
				numericPadChar = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_PAD_CHAR"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				numericPadChar = " "; //$NON-NLS-1$
			}

			try {
				stringPadChar = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_PAD_CHAR"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				stringPadChar = " "; //$NON-NLS-1$
			}
			try {
				stringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_DELIMITER"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XSTRING_DELIMITER"); //$NON-NLS-1$
					if (xStringDelimiter != null) {
						stringDelimiter = new String(StringOperations.hexStringToArrayByte(xStringDelimiter));
					} else {
						stringDelimiter = "";
					}
				} catch (EngineExceptionI e2) {
					stringDelimiter = "";
				}
			}

			try {
				// FILE_BUFFER_SIZE, read next, takes precedence over this value.
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_BUFFER_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				fileBufferSize = 8192;
			}
			try {
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "FILE_BUFFER_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}

			try {
				sMaxFileSize = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_MAX_FILE_SIZE"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				sMaxFileSize = "";
			}

			try {
				numericGroupingChar = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_GROUPING_CHAR"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				numericGroupingChar = "";
			}

			try {
				numericSeparatorChar = getStringParameter(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_SEPARATOR_CHAR"); //$NON-NLS-1$
			} catch (EngineExceptionI e) {
				numericSeparatorChar = ".";
			}

			// Must run after both numeric chars are read, because dfs and decimalFormat are built
			// from them.
			this.dfs.setDecimalSeparator(this.numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0)
				this.dfs.setGroupingSeparator(this.numericGroupingChar.toCharArray()[0]);
			decimalFormat = new DecimalFormat("", this.dfs); //$NON-NLS-1$
			decimalFormat.setParseBigDecimal(true);

			try {
				// Same size parsing as the row-based reader: 1G gives 1073741824 bytes, while an
				// empty or unparsable value keeps the export in a single file.
				sMaxFileSize = sMaxFileSize.trim();
				if (sMaxFileSize.equals("")) { //$NON-NLS-1$
					maxFileSize = -1;
					sMaxFileSize = "";
				} else {
					// Recherche d'une expression régulière
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)"; //$NON-NLS-1$
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(sMaxFileSize);

					if (match.matches()) {
						if (sMaxFileSize.endsWith("K")) { //$NON-NLS-1$
							// valeur en Ko
							long fSize = Long.parseLong(match.group(2));
							maxFileSize = (long) (fSize * 1024);
						} else if (sMaxFileSize.endsWith("M")) { //$NON-NLS-1$
							// valeur en Mo
							long fSize = Long.parseLong(match.group(1));
							maxFileSize = (long) (fSize * 1024 * 1024);
						} else if (sMaxFileSize.endsWith("G")) { //$NON-NLS-1$
							// valeur en Go
							long fSize = Long.parseLong(match.group(3));
							maxFileSize = (long) (fSize * 1024 * 1024 * 1024);
						} else {
							// valeur en octets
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
			this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.24") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addVariableWithULog(runtimeContext.VAR_PREFIXE + this.actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeV0I.25") + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * Runs the export from the fields set by a parameter reader: it opens the connection, executes
	 * the query and streams rows into the current file, rotating to a new file when maxFileSize is
	 * reached. Returns 0 on success and -1 when no query was set; every other failure is logged,
	 * stored in CORE_RET_MESS and thrown as EngineExceptionI. Once created, the statement is
	 * closed on every outcome; the connection goes through closeConnection only after a completed
	 * export.
	 */
	public int executeSimpleCode() throws EngineExceptionI {

		int ret = 0;
		// Measured in characters of the strings written, not in encoded bytes.
		int currentFileSize = 0;
		int nbFiles = 0;
		int currentFileId = 1;

		// connection to source
		write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.26"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

		if (ret == 0) {
			// DataBase Connection
			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.27"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			try {
				// A named connection is opened with the transaction name and type prepared earlier;
				// without a name, the connection is opened from the JDBC driver, URL, user and password.
				if (connectionName != null && !connectionName.equals("")) { //$NON-NLS-1$
					write(sessionName, actionClassName + "=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.28") + connectionName, 3, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
					jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
					isRdbmsLinked = true;
				} else {
					jdbcConnection = openConnection(driver, url, user, password);
				}
			} catch (EngineExceptionI e) {
				// A connection failure is logged and rethrown before any file is opened.
				write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : Engine Exception : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				throw new EngineExceptionI(e);
			}

			write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.29"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

			try {

				// The streams are declared outside the inner try so that the rotation code and the
				// final close can replace and close them.
				OutputStream fout = null;
				OutputStream bout = null;
				OutputStreamWriter out = null;
				Boolean fileCreated = false;
				Statement stmtSelect = null;

				try {
					stmtSelect = this.createResultSetStatement(jdbcConnection);
					// Rows are fetched in batches of fetchSize, and the same value paces the
					// SQL_NB_ROWS updates below.
					stmtSelect.setFetchSize(fetchSize);

					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.30"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
										
					// Exécution de la requête
					if (query == null)
						return -1; 
					
					// The metadata supplies the column types, names and precisions used for every
					// row and for the header.
					ResultSet sourceRSet = stmtSelect.executeQuery(query);
					ResultSetMetaData sourceRSMD = sourceRSet.getMetaData();
					int numRecord = 0;
					write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.31"), 1, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

					currentFileSize = 0;
					currentFileId = 1;
					String currentFileName = fileName;
					// debFile marks that the next row starts a file, whether the first file or one
					// opened by rotation; addRowToDeb is true when appending to a file that
					// already existed.
					Boolean debFile = true;
					boolean addRowToDeb = false;
					File f = null;
					while (sourceRSet.next() & ret == 0) {
						// Thread.interrupted clears the interrupt flag; the InterruptedException
						// is caught below, logged and rethrown as EngineExceptionI.
						if (Thread.interrupted()) {
							write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.32"), 3, actionLevel, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
							throw new InterruptedException();
						}
						// Compteur sur le nombre de ligne
						numRecord++;
						// Création ou rotation de fichier
						if (numRecord == 1 | debFile) {
							// Only the very first file is opened here; files after a rotation are
							// opened in the rotation block, so in that case this branch only
							// writes the header.
							if (!fileCreated) {
							if (maxFileSize != -1) {
								// With a size limit, even the first file gets the counter, as in
								// out.txt001; without one, fileName is used as it is.
								currentFileName = fileName + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3); //$NON-NLS-1$
							}
							f = new File(currentFileName);
							// Existence is checked before FileOutputStream creates the file, so
							// addRowToDeb can tell an existing file from a new one.
							if (f.exists() & fileAppend)
								addRowToDeb = true;
							else
								addRowToDeb = false;

							fout = new FileOutputStream(currentFileName, fileAppend);
							bout = new BufferedOutputStream(fout, fileBufferSize);
							// An unknown fileEncoding name raises UnsupportedEncodingException
							// here, which is handled further down.
							out = new OutputStreamWriter(bout, fileEncoding);
							if (addRowToDeb & beginWithRowSepWhenAppendMode) {
								out.write(rowSep);
								currentFileSize += rowSep.length();
							}

							nbFiles++;
							// SQL_EXP_NB_FILES is updated as each file is opened, so it is current
							// even if the export fails later.
							this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer", false);
							fileCreated = true;
							}
							// The header is written unless the file already existed in append mode
							// and copyHeaderWhenAppend is false; the check runs for every file, so
							// each rotated file also begins with a header.
							if (this.generateHeader & ((fileAppend & this.copyHeaderWhenAppend & addRowToDeb) | (fileAppend & !addRowToDeb) | !fileAppend)) {
								if (fileFormat.equals("variable"))
									currentFileSize += generateVariableHeader(out, sourceRSMD);
								if (fileFormat.equals("fixed"))
									currentFileSize += generateFixedHeader(out, sourceRSMD);
							}
							debFile = false;
						} else {
							// Every row after the first in a file is preceded by rowSep, so no
							// separator follows the last row unless closeLastRowWithRowSep is set.
							out.write(rowSep);
							currentFileSize += rowSep.length();
							debFile = false;
						}
						// Ajout des données dans le fichier
						if (fileFormat.equals("variable")) {
							// Variable rows are prefixed with the record number and fieldSep, so
							// row 42 starts with 42;.
							if (addRecordNumber) {
								String s = String.valueOf(numRecord) + fieldSep;
								out.write(s);
								currentFileSize += s.length();
							}
							currentFileSize += writeVariableDataFile(out, numRecord, sourceRSet, sourceRSMD);
						} else if (fileFormat.equals("fixed")) {
							if (addRecordNumber) {
								// Fixed rows get the number zero-padded to 10 characters, as in
								// 0000000042, with no separator after it.
								String s = StringOperations.leftPad(String.valueOf(numRecord), "0", 10);
								out.write(s);
								currentFileSize += s.length();
							}
							currentFileSize += writeFixedDataFile(out, numRecord, sourceRSet, sourceRSMD);
						}
						/**
						 * Mise à jour du nombre de ligne
						 */
						if ((fetchSize != 0) && ((numRecord % fetchSize) == 0)) {
							// With fetchSize 1000 this publishes 1000, 2000 and so on; the exact
							// final count is published after the loop.
							this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_NB_ROWS", String.valueOf(numRecord), "Integer", false);
						}
						// Test sur le changement de fichier en fonction de la
						// taille
						if ((maxFileSize != -1 & currentFileSize >= maxFileSize) && (fileCreated)) {
							// Rotation happens after the row that reaches the limit has been
							// written, so a file can exceed maxFileSize by up to one row. Example:
							// with a limit of 10240, rows of 100 characters, a 1-character rowSep
							// and no header, the size grows 100, 201 and so on, and the 102nd row
							// brings it to 10301, which closes the file with 102 rows.
							if (closeLastRowWithRowSep) {
								out.write(rowSep);
								currentFileSize += rowSep.length();
							}
							out.flush();
							out.close();
							bout.close();
							fout.close();
							// The next file is opened right away, before the loop knows whether
							// another row follows; its header is written when the next row
							// arrives.
							currentFileId++;
							currentFileSize = 0;
							currentFileName = fileName + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3); //$NON-NLS-1$
							f = new File(currentFileName);
							if (f.exists() & fileAppend)
								addRowToDeb = true;
							else
								addRowToDeb = false;
							fout = new FileOutputStream(currentFileName, fileAppend);
							bout = new BufferedOutputStream(fout, fileBufferSize);
							out = new OutputStreamWriter(bout, fileEncoding);

							if (addRowToDeb & beginWithRowSepWhenAppendMode) {
								out.write(rowSep);
								currentFileSize += rowSep.length();
							}
							fileCreated = true;
							nbFiles++;
							this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer", false);
							// debFile sends the next row through the header branch instead of
							// writing a leading rowSep.
							debFile = true;
						}
					}

					// fileCreated becomes true as soon as one row is read, so the else branch only
					// handles an empty result set.
					if (fileCreated) {
						if (closeLastRowWithRowSep) {
							out.write(rowSep);
							currentFileSize += rowSep.length();
						}
						out.flush();
						out.close();
						bout.close();
						fout.close();
					} else {
						// currentFileSize is still 0 whenever no row was read, so generateIfEmpty
						// alone decides; the empty file uses fileName without the rotation counter
						// even when a size limit is set.
						if ((currentFileSize == 0) & this.generateIfEmpty) {
							f = new File(fileName);
							if (f.exists() & fileAppend)
								addRowToDeb = true;
							else
								addRowToDeb = false;
							// Opened with the append flag, as the row path, so appending keeps
							// the existing content of fileName.
							fout = new FileOutputStream(fileName, fileAppend);
							bout = new BufferedOutputStream(fout, fileBufferSize);
							out = new OutputStreamWriter(bout, fileEncoding);

							nbFiles++;
							this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer", false);
							if (addRowToDeb & beginWithRowSepWhenAppendMode) {
								out.write(rowSep);
								currentFileSize += rowSep.length();
							}
							// The header follows the row path's rule.
							if (this.generateHeader & ((fileAppend & this.copyHeaderWhenAppend & addRowToDeb) | (fileAppend & !addRowToDeb) | !fileAppend)) {
								if (fileFormat.equals("variable"))
									currentFileSize += generateVariableHeader(out, sourceRSMD);
								if (fileFormat.equals("fixed"))
									currentFileSize += generateFixedHeader(out, sourceRSMD);
							}
							out.flush();
							out.close();
							bout.close();
							fout.close();
						}
					}

					// The exact row count is published after the loop, whatever the value of
					// fetchSize.
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_NB_ROWS", String.valueOf(numRecord), "Integer", false);
				} catch (SQLException e) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "SQLException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
					throw new EngineExceptionI(e);
				} catch (InterruptedException e) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.33") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , Messages.getString("SqlFileExportActionCodeV0I.34") + e.getMessage(), "String",false);//$NON-NLS-1$ //$NON-NLS-2$
					throw new EngineExceptionI(e);
				} catch (EngineExceptionI e) {
					this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "EngineExceptionI : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
					throw new EngineExceptionI(e);
				} finally {
					// Closing the statement also releases its ResultSet; errors on close are
					// ignored so they do not replace the exception being thrown.
					if (stmtSelect != null) {
						try {
							stmtSelect.close();
						} catch (SQLException e) {
						}
					}
				}
				// Reached only when nothing above threw and no early return happened.
				closeConnection();


			} catch (FileNotFoundException e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + Messages.getString("SqlFileExportActionCodeV0I.35") + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "FileNotFoundException : " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			} catch (UnsupportedEncodingException e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : UnsupportedEncodingException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "UnsupportedEncodingException : " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			} catch (IOException e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : IOException : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "IOException : " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			} catch (EngineExceptionI e) {
				this.write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", this.actionName + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + VariableType.CORE_RET_MESS.getName()   , "EngineExceptionI : " + e.getMessage(), "String", false);
				throw new EngineExceptionI(e);
			}
		}

		// Published again at the end of every completed run, including an empty result that
		// created no file, where the value is 0.
		this.addVariableWithULog(runtimeContext.VAR_PREFIXE  + this.actionName   + runtimeContext.VARIABLE_PATH_SUFFIXE   + "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer", false);
		return ret;
	}
}
