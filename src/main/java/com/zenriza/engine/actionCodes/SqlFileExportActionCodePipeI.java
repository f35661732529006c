/*
 * Exports the rows of one SQL query to a delimited or fixed-width text file, optionally
 * gzip-compressed and split into numbered parts once a character limit is reached. Settings come
 * either from plain action parameters (prepareSimpleExecuteCode) or from parameters bound to a
 * fetched row (getDirectBindedFetchParameters), and most missing ones fall back to a default.
 * executeSimpleCodePipe opens the connection, runs the query and then splits the work over two
 * threads joined by a pipe: a producer thread in readSqlToOutput turns rows into encoded text,
 * while the calling thread in readInputToOutput copies those bytes into files. The producer tells
 * the copier where each part ends through splitOffsets, and reports its own failure through the
 * exception field, which the calling thread checks once the pipe is drained.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.Global;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.file.FileProperties;
import com.zenriza.engine.actionCodes.jdbc.FieldInfo;
import com.zenriza.engine.actionCodes.utils.Tools;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;


/**
 * Holds the settings filled by either parameter loader, plus the state shared by the producer and
 * copier threads during one export; executeSimpleCodePipe resets the split bookkeeping before each
 * run.
 */
public class SqlFileExportActionCodePipeI extends ActionCodeTypeI {
	String fileName = null;
	String driver = null;
	String url = null;
	String user = null;
	String password = null;
	/**
	 * sMaxFileSize is the raw limit text such as "10K", "5M", "2G" or "500"; maxFileSize is its
	 * parsed value, and -1 means the output is never split.
	 */
	String sMaxFileSize = "";
	long maxFileSize = -1;
	Connection jdbcConnection;
	/**
	 * Used as the pipe capacity, as the writer and stream buffer sizes and as the copy chunk size;
	 * both loaders overwrite this default.
	 */
	int fileBufferSize = 8192;

	String fileEncoding = null;
	Boolean fileAppend = false;
	/**
	 * 0 writes separator-delimited rows and 1 writes fixed-width rows with values concatenated;
	 * the loaders choose 1 only for the exact value "fixed".
	 */
	int fileFormat = -1;
	private final static int ZIP_MODE_NONE = 0;
	private final static int ZIP_MODE_GZIP = 1;
	String fieldSep = null;
	String xFieldSep = null;
	String rowSep = null;
	String xRowSep = null;
	String strDateFormat;
	DateFormat dateFormat = null;
	Boolean numericAsAbsolute = null;
	Boolean booleanAsNumeric = true;
	/**
	 * Matters only when a part is appended to a file that already exists; while false, such a part
	 * gets no header.
	 */
	Boolean copyHeaderWhenAppend = false;
	Boolean addRecordNumber = false;
	Boolean generateHeader = false;
	/**
	 * When true, a run that counted no characters since its start or last split still writes the
	 * optional leading separator and the header at the end of readSqlToOutput.
	 */
	Boolean generateIfEmpty = false;
	int fetchSize;

	String query = null;
	String queryFile = null;
	String numericPadChar = null;
	String stringPadChar = null;
	String stringDelimiter = "";
	String numericGroupingChar = "";
	String numericSeparatorChar = ".";
	/**
	 * Rows are joined by a leading rowSep, so a part ends without one unless
	 * closeLastRowWithRowSep is set; beginWithRowSepWhenAppendMode puts one before the first row
	 * written onto an existing file so the new rows do not run into its last line.
	 */
	boolean closeLastRowWithRowSep = false;
	boolean beginWithRowSepWhenAppendMode = true;

	/**
	 * dfs collects the decimal and grouping separators; decimalFormat, built from it with an empty
	 * pattern and BigDecimal parsing, reaches each column through FileProperties.
	 */
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	DecimalFormat decimalFormat = null;

	/**
	 * One entry per result column, index 0 for column 1; the names feed the header and
	 * method.transform() produces each value's text for the current row.
	 */
	FieldInfo fieldInfos[];
	private int columnCount;
	private int zipMode;
	private ResultSet sourceRSet;
	/**
	 * Characters of the current part, compared with maxFileSize, so the limit counts text before
	 * encoding and compression; currentFileBytes counts the same text as encoded bytes.
	 */
	private int currentFileSize;
	/**
	 * The encoded bytes of the current part, which place its split in the pipe.
	 */
	private int currentFileBytes;
	/**
	 * nbFiles counts the files prepared by createCurrentFile; currentFileId is the id the next
	 * prepared file will take, one ahead of the open file.
	 */
	private int nbFiles;
	private int currentFileId;
	/**
	 * Rows read so far; incremented on the producer thread and read by the calling thread for
	 * SQL_NB_ROWS and for error messages.
	 */
	private int numRecord;
	private String currentFileName;
	private boolean addRowToDeb;
	/**
	 * Reading end of the pipe; the producer fills it through writer and readInputToOutput drains
	 * it.
	 */
	private InputStream in;
	/**
	 * 1-based index of the column being transformed, -1 between rows; a value of 1 or more at
	 * failure time names the column in the error message.
	 */
	private int numField;
	/**
	 * Failure caught on the producer thread; its run method cannot throw it to the caller, so the
	 * calling thread rethrows it after the copy finishes.
	 */
	private Exception exception;
	Reader reader;
	int byteReadForCreation;
	/**
	 * The offsets of byteReadForCreation in the pipe where a new file starts, handed in order from
	 * the producer thread to readInputToOutput.
	 */
	private final ConcurrentLinkedQueue<Integer> splitOffsets = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Encodes text into the pipe with fileEncoding; only the producer thread writes to it, and
	 * closing it ends the pipe for the copier.
	 */
	private Writer writer;

	public SqlFileExportActionCodePipeI() {
		actionCodeName = "Sql File Export Class";
		bNullCodeAllowed = true;
	}

	/**
	 * Strips regular and no-break spaces only when no grouping character is set, so "1 234.5"
	 * becomes "1234.5"; with a grouping character the text is returned unchanged.
	 */
	String reformatNumber(String number) {
		String ret = "";
		if (this.numericGroupingChar.length() == 0) {
			ret = number.replaceAll("\\u00a0|\\u0020", "");
		} else {
			ret = number;
		}
		return ret;
	}


	/**
	 * Reads every export setting from parameters bound to the current row of rSet, with a default
	 * for most missing values. Returns 0, or -1 when neither a named connection nor a full driver,
	 * URL, user and password set is found; a missing file name or query is logged, published and
	 * thrown as EngineExceptionI.
	 */
	public int getDirectBindedFetchParameters(ResultSet rSet)
			throws EngineExceptionI {
		int ret = 0;
		try {
			this.fileName = getStringBindedParameter(rSet,
					runtimeContext.VAR_PREFIXE + actionName
							+ runtimeContext.VARIABLE_PATH_SUFFIXE
							+ "SQL_EXP_FILENAME");

			try {
				// prepareSetConnection absorbs its own lookup failures, so the driver fallback
				// below runs when SQL_CONNECTION itself is not bound.
				prepareSetConnection(rSet);
				this.connectionName = getStringBindedParameter(
						rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_CONNECTION");
			} catch (EngineExceptionI e1) {
				try {
					this.driver = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_JAVA_DRIVER");
					this.url = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_JAVA_URL");
					this.user = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_JAVA_USER");
					this.password = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_JAVA_PASSWORD");
				} catch (EngineExceptionI e) {
					write(this.sessionName,
							Messages.getString("SqlFileExportActionCodePipeI.0"),
							actionName
							+ Messages
							.getString("SqlFileExportActionCodePipeI.1")
									+ e.getMessage(),
									1,
									this.actionLevel,
									"ERROR");
					// The message and stack trace are published as action variables; the -1 then
					// makes executeDirectBindedFetch throw.
					addVariableWithULog(
							runtimeContext.VAR_PREFIXE + actionName
							+ runtimeContext.VARIABLE_PATH_SUFFIXE
							+ VariableType.CORE_RET_MESS.getName(),
							Messages.getString("SqlFileExportActionCodePipeI.2")
							+ e.getMessage(), "String", false);
					addVariableWithULog(
							runtimeContext.VAR_PREFIXE + actionName
							+ runtimeContext.VARIABLE_PATH_SUFFIXE
							+ VariableType.CORE_STACK_TRACE.getName(),
							e.getStackTraceString(), "String", false);
					ret = -1;
					return ret;
				}
			}
			try {
				// The action's own code text takes priority over SQL_EXP_SQL_QUERY, and is bound
				// to the row's values through getFinalBindedCode.
				if (actionTxtCode == null || actionTxtCode.equals("") == true) {
					this.query = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_SQL_QUERY");
				} else {
					this.query = getFinalBindedCode(rSet, actionTxtCode);
				}
			} catch (EngineExceptionI e) {
				write(this.sessionName,
						Messages.getString("SqlFileExportActionCodePipeI.3"),
						actionName + Messages.getString("SqlFileExportActionCodePipeI.4")
						+ e.getMessage(),
						1, this.actionLevel, "WARNING");
				// Without a query, it is read from the query file and bound to the row.
				try {
					this.queryFile = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_SQL_QUERY_FILE");
					this.query = getFinalBindedCode(rSet, Tools.readFileAsString(this.queryFile, null));
				} catch (EngineExceptionI e2) {
					write(this.sessionName,
							Messages.getString("SqlFileExportActionCodePipeI.5"),
							actionName + Messages.getString("SqlFileExportActionCodePipeI.6")
							+ e2.getMessage(),
							1, this.actionLevel, "ERROR");
					addVariableWithULog(
							runtimeContext.VAR_PREFIXE + actionName
							+ runtimeContext.VARIABLE_PATH_SUFFIXE
							+ VariableType.CORE_RET_MESS.getName(),
							Messages.getString("SqlFileExportActionCodePipeI.7")
							+ e2.getMessage(), "String", false);
					// A missing query file parameter is logged and published before the load ends;
					// a file read failure ends it without logging.
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}
			try {
				String _fileFormat;
				_fileFormat = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_FILE_FORMAT");
				// The comparison is exact and case-sensitive; any other value, or none, gives
				// delimited output.
				if (_fileFormat.equals("fixed")) {
					this.fileFormat = 1;
				} else {
					this.fileFormat = 0;
				}
			} catch (EngineExceptionI e) {
				this.fileFormat = 0;
			}
			try {
				this.fileAppend = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_FILE_APPEND");
			} catch (EngineExceptionI e) {
				this.fileAppend = false;
			}
			try {
				this.fileEncoding = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_FILE_ENCODING");
			} catch (EngineExceptionI e) {
				// Falls back to the display name of the JVM's default charset.
				this.fileEncoding = Charset.defaultCharset().displayName();
			}
			try {
				this.fieldSep = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_FIELD_SEP");
			} catch (EngineExceptionI e) {
				// When SQL_EXP_FIELD_SEP is absent, a hexadecimal form is decoded to bytes and
				// turned into a string with the platform charset; with neither, ";" is used.
				try {
					this.xFieldSep = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_XFIELD_SEP");
					if (this.xFieldSep != null) {
						this.fieldSep = new String(StringOperations
								.hexStringToArrayByte(this.xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					this.fieldSep = ";";
					this.xFieldSep = null;
				}
			}
			try {
				this.rowSep = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_ROW_SEP");
			} catch (EngineExceptionI e) {
				// Same two-step lookup as the field separator, with the system line.separator as
				// the last default.
				try {
					this.xRowSep = getStringBindedParameter(rSet,
							runtimeContext.VAR_PREFIXE + actionName
									+ runtimeContext.VARIABLE_PATH_SUFFIXE
									+ "SQL_EXP_XROW_SEP");
					if (this.xRowSep != null) {
						this.rowSep = new String(StringOperations
								.hexStringToArrayByte(this.xRowSep));
					}
				} catch (EngineExceptionI e2) {
					this.rowSep = System.getProperty("line.separator");
					this.xRowSep = null;
				}
			}
			try {
				this.beginWithRowSepWhenAppendMode = getBooleanBindedParameter(
						rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			} catch (EngineExceptionI e) {
				this.beginWithRowSepWhenAppendMode = true;
			}

			try {
				this.closeLastRowWithRowSep = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				this.closeLastRowWithRowSep = false;
			}

			try {
				this.numericAsAbsolute = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_ABSOLUTE_NUMERIC");
			} catch (EngineExceptionI e) {
				this.numericAsAbsolute = false;
			}
			try {
				this.booleanAsNumeric = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_BOOLEAN_AS_NUMERIC");
			} catch (EngineExceptionI e) {
				this.booleanAsNumeric = true;
			}
			try {
				this.addRecordNumber = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_ADD_RECORD_NUMBER");
			} catch (EngineExceptionI e) {
				this.addRecordNumber = false;
			}
			try {
				this.generateHeader = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_GENERATE_HEADER");
			} catch (EngineExceptionI e) {
				this.generateHeader = false;
			}
			try {
				this.generateIfEmpty = getBooleanBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_GENERATE_IF_EMPTY");
			} catch (EngineExceptionI e) {
				this.generateIfEmpty = false;
			}
			try {
				this.fetchSize = getIntegerBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_FETCH_SIZE");
			} catch (EngineExceptionI e) {
				this.fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			try {
				String dateFormatPattern = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_DATE_FORMAT");
				// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, caught
				// by the generic handler below, so the global date format is used.
				this.dateFormat = new SimpleDateFormat(dateFormatPattern);
			} catch (EngineExceptionI e) {
				this.dateFormat = new SimpleDateFormat(
						runtimeContext.GLOBAL_DATE_FORMAT);
			} catch (Exception e) {
				this.dateFormat = new SimpleDateFormat(
						runtimeContext.GLOBAL_DATE_FORMAT);
			}
			try {
				this.numericPadChar = getStringBindedParameter(rSet,
						runtimeContext.VAR_PREFIXE + actionName
								+ runtimeContext.VARIABLE_PATH_SUFFIXE
								+ "SQL_EXP_NUMERIC_PAD_CHAR");
			} catch (EngineExceptionI e) {
				this.numericPadChar = " ";
			}
			try {
				this.stringPadChar = getStringBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_STRING_PAD_CHAR");
			} catch (EngineExceptionI e) {
				this.stringPadChar = " ";
			}
			try {
				this.stringDelimiter = getStringBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_STRING_DELIMITER");
			} catch (EngineExceptionI e) {
				// The string delimiter follows the same plain-then-hexadecimal lookup, and is
				// empty when neither form is bound.
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringBindedParameter(rSet,
							Global.VAR_PREFIXE + actionName + "/"
									+ "SQL_EXP_XSTRING_DELIMITER");
					if (xStringDelimiter != null) {
						this.stringDelimiter = new String(StringOperations
								.hexStringToArrayByte(xStringDelimiter));
					} else {
						this.stringDelimiter = "";
					}
				} catch (EngineExceptionI e2) {
					this.stringDelimiter = "";
				}
			}
			try {
				this.fileBufferSize = getIntegerBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				this.fileBufferSize = 8192;
			}
			// This lookup runs after SQL_EXP_FILE_BUFFER_SIZE and decides the final value. When
			// FILE_BUFFER_SIZE is absent, the size read above is kept.
			try {
				this.fileBufferSize = getIntegerBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
			}
			try {
				this.sMaxFileSize = getStringBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_MAX_FILE_SIZE");
			} catch (EngineExceptionI e) {
				this.sMaxFileSize = "";
			}

			try {
				this.numericGroupingChar = getStringBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_NUMERIC_GROUPING_CHAR");
			} catch (EngineExceptionI e) {
				this.numericGroupingChar = "";
			}

			try {
				this.numericSeparatorChar = getStringBindedParameter(rSet,
						Global.VAR_PREFIXE + actionName + "/"
								+ "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			} catch (EngineExceptionI e) {
				this.numericSeparatorChar = ".";
			}

			// Only the first character of the separator and grouping values is used. dfs is filled
			// before decimalFormat is built from it in the next step.
			this.dfs.setDecimalSeparator(this.numericSeparatorChar
					.toCharArray()[0]);
			if (this.numericGroupingChar.length() > 0) {
				this.dfs.setGroupingSeparator(this.numericGroupingChar
						.toCharArray()[0]);
			}
			// An empty pattern leaves the output to the symbols; with BigDecimal parsing, parse
			// returns BigDecimal values instead of doubles.
			this.decimalFormat = new DecimalFormat("", this.dfs);
			this.decimalFormat.setParseBigDecimal(true);

			try {
				// The alternatives capture the number in group 1 for M, 2 for K, 3 for G and 4 for
				// a bare count; "10K" gives 10 * 1024 = 10240 and "5M" gives 5242880. Suffixes are
				// case-sensitive, so "10k" reaches group 4, fails Long.parseLong and, like any bad
				// value, disables splitting.
				this.sMaxFileSize = this.sMaxFileSize.trim();
				if (this.sMaxFileSize.equals("")) {
					this.maxFileSize = -1;
					this.sMaxFileSize = "";
				} else {
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(this.sMaxFileSize);
					if (match.matches() == true) {
						if (this.sMaxFileSize.endsWith("K") == true) {
							long fSize = Long.parseLong(match.group(2));
							this.maxFileSize = fSize * 1024;
						} else if (this.sMaxFileSize.endsWith("M") == true) {
							long fSize = Long.parseLong(match.group(1));
							this.maxFileSize = fSize * 1024 * 1024;
						} else if (this.sMaxFileSize.endsWith("G") == true) {
							long fSize = Long.parseLong(match.group(3));
							this.maxFileSize = fSize * 1024 * 1024 * 1024;
						} else {
							this.maxFileSize = Long.parseLong(match.group(4));
						}
					} else {
						this.maxFileSize = -1;
						this.sMaxFileSize = "";
					}
				}
			} catch (Exception e) {
				this.sMaxFileSize = "";
				this.maxFileSize = -1;
			}
		} catch (EngineExceptionI e) {
			write(this.sessionName,
					Messages.getString("SqlFileExportActionCodePipeI.8"),
					actionName + Messages.getString("SqlFileExportActionCodePipeI.9")
					+ e.getMessage(),
					1, this.actionLevel, "ERROR");
			addVariableWithULog(Global.VAR_PREFIXE + actionName + "/"
					+ VariableType.CORE_RET_MESS.getName(),
					Messages.getString("SqlFileExportActionCodePipeI.10") + e.getMessage(),
					"String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Loads the settings bound to the current row of sourceRSet and then runs one complete export
	 * with them, so each fetched row drives its own export.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI, SQLException {
		int ret = 0;
		if (getDirectBindedFetchParameters(sourceRSet) == -1) {
			throw new EngineExceptionI(actionName + Messages.getString("SqlFileExportActionCodePipeI.1"));
		}
		executeSimpleCode();
		return ret;
	}

	/**
	 * Closes only a connection opened directly from driver and URL; a named connection obtained
	 * through setConnection is not closed here.
	 */
	int closeConnection() throws EngineExceptionI {
		int ret = 0;
		if (this.connectionName == null || this.connectionName.equals("")) {
			try {
				this.jdbcConnection.close();
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
		return ret;
	}

	/**
	 * Reads transaction name, isolation and type bound to the row, defaulting to "T1", -1 and
	 * "AUTOCOMMIT". Isolation names map to the java.sql.Connection constant values (NONE 0,
	 * READ_UNCOMMITTED 1, READ_COMMITTED 2, REPEATABLE_READ 4, SERIALIZABLE 8), and an unknown
	 * name keeps -1. Lookup failures are all absorbed.
	 */
	public int prepareSetConnection(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		try {
			this.sqlTransName = getStringBindedParameter(rSet,
					Global.VAR_PREFIXE + actionName + "/"
							+ "SQL_TRANSACTION_NAME");
		} catch (java.lang.NullPointerException e) {
			this.sqlTransName = "T1";
		} catch (EngineExceptionI e) {
			this.sqlTransName = "T1";
		}
		try {
			this.sqlTransactionIsolation = -1;
			String pTransIsolation = getStringBindedParameter(rSet,
					Global.VAR_PREFIXE + actionName + "/"
							+ "SQL_TRANSACTION_ISOLATION");
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					this.sqlTransactionIsolation = 0;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					this.sqlTransactionIsolation = 2;
				} else if (pTransIsolation
						.equals("TRANSACTION_READ_UNCOMMITTED")) {
					this.sqlTransactionIsolation = 1;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					this.sqlTransactionIsolation = 4;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					this.sqlTransactionIsolation = 8;
				}
			}
		} catch (java.lang.NullPointerException e) {
		} catch (EngineExceptionI eI) {
		}
		try {
			this.sqlTransType = getStringBindedParameter(rSet,
					Global.VAR_PREFIXE + actionName + "/" + "SQL_TRANSACTION_TYPE");
		} catch (java.lang.NullPointerException e) {
			this.sqlTransType = "AUTOCOMMIT";
		} catch (EngineExceptionI e) {
			this.sqlTransType = "AUTOCOMMIT";
		}
		return ret;
	}

	/**
	 * Same lookups from plain action parameters and with the same defaults.
	 */
	public int prepareSetConnection() throws EngineExceptionI {
		int ret = 0;
		try {
			this.sqlTransType = getStringParameter(Global.VAR_PREFIXE
					+ actionName + "/" + "SQL_TRANSACTION_TYPE");
		} catch (java.lang.NullPointerException e) {
			this.sqlTransType = "AUTOCOMMIT";
		} catch (EngineExceptionI e) {
			this.sqlTransType = "AUTOCOMMIT";
		}
		try {
			this.sqlTransactionIsolation = -1;
			String pTransIsolation = getStringParameter(Global.VAR_PREFIXE
					+ actionName + "/" + "SQL_TRANSACTION_ISOLATION");
			if (pTransIsolation != null) {
				if (pTransIsolation.equals("TRANSACTION_NONE")) {
					this.sqlTransactionIsolation = 0;
				} else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
					this.sqlTransactionIsolation = 2;
				} else if (pTransIsolation
						.equals("TRANSACTION_READ_UNCOMMITTED")) {
					this.sqlTransactionIsolation = 1;
				} else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
					this.sqlTransactionIsolation = 4;
				} else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
					this.sqlTransactionIsolation = 8;
				}
			}
		} catch (java.lang.NullPointerException e) {
		} catch (EngineExceptionI eI) {
		}
		try {
			this.sqlTransName = getStringParameter(Global.VAR_PREFIXE
					+ actionName + "/" + "SQL_TRANSACTION_NAME");
		} catch (java.lang.NullPointerException e) {
			this.sqlTransName = "T1";
		} catch (EngineExceptionI e) {
			this.sqlTransName = "T1";
		}
		// An "AUTONOMOUS" transaction takes the action name as its transaction name, replacing any
		// name read above.
		if (this.sqlTransType.equals("AUTONOMOUS")) {
			this.sqlTransName = this.actionName;
		}
		return ret;
	}

	/**
	 * Fixed-width output reuses the delimited header, so its header line still has fieldSep
	 * between column names.
	 */
	String generateFixedHeader(Writer out) throws EngineExceptionI {
		return generateVariableHeader(out);
	}

	/**
	 * Builds the header line without a trailing separator: an optional "0" record-number column,
	 * then column names joined by fieldSep. For columns ID and NAME with ";" and record numbers
	 * on, the result is "0;ID;NAME".
	 */
	String generateVariableHeader(Writer out) throws EngineExceptionI {
		String ret = "";
		if (addRecordNumber == true) {
			ret = ret + "0" + this.fieldSep;
		}
		for (int i = 1; i <= columnCount; i++) {
			ret = ret + this.fieldInfos[i - 1].name;
			if (i != columnCount) {
				ret = ret + this.fieldSep;
			}
		}
		return ret;
	}

	/**
	 * Loads the same settings as getDirectBindedFetchParameters from plain action parameters, plus
	 * the gzip mode and strDateFormat; the query or query file text is used without binding.
	 * Unlike the bound loader, a missing connection setting throws instead of returning -1.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		int ret = 0;
		try {
			this.fileName = getStringParameter(Global.VAR_PREFIXE + actionName
					+ "/" + "SQL_EXP_FILENAME");

			try {
				prepareSetConnection();
				this.connectionName = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_CONNECTION");
			} catch (EngineExceptionI e1) {
				try {
					this.driver = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_JAVA_DRIVER");
					this.url = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_JAVA_URL");
					this.user = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_JAVA_USER");
					this.password = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_JAVA_PASSWORD");
				} catch (EngineExceptionI e) {
					write(this.sessionName,
							Messages.getString("SqlFileExportActionCodePipeI.11"),
							actionName
							+ Messages
							.getString("SqlFileExportActionCodePipeI.12")
									+ e.getMessage(),
									1,
									this.actionLevel,
									"ERROR");
					addVariableWithULog(
							Global.VAR_PREFIXE + actionName + "/"
									+ VariableType.CORE_RET_MESS.getName(),
									Messages.getString("SqlFileExportActionCodePipeI.13")
									+ e.getMessage(), "String", false);
					throw new EngineExceptionI(e);
				}
			}
			try {
				if (actionTxtCode == null || actionTxtCode.equals("") == true) {
					this.query = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_SQL_QUERY");
				} else {
					this.query = actionTxtCode;
				}
			} catch (EngineExceptionI e) {
				write(this.sessionName,
						Messages.getString("SqlFileExportActionCodePipeI.14"),
						actionName
						+ Messages.getString("SqlFileExportActionCodePipeI.15")
						+ e.getMessage(),
						1, this.actionLevel,
						"WARNING");
				try {
					this.queryFile = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_SQL_QUERY_FILE");
					this.query = Tools.readFileAsString(this.queryFile, null);
				} catch (EngineExceptionI e2) {
					write(this.sessionName,
							Messages.getString("SqlFileExportActionCodePipeI.16"),
							actionName
							+ Messages
							.getString("SqlFileExportActionCodePipeI.17")
									+ e2.getMessage(),
									1,
									this.actionLevel,
									"ERROR");
					addVariableWithULog(
							Global.VAR_PREFIXE + actionName + "/"
									+ VariableType.CORE_RET_MESS.getName(),
									Messages.getString("SqlFileExportActionCodePipeI.18")
									+ e2.getMessage(), "String", false);
					throw new EngineExceptionI(e2);
				} catch (IOException e2) {
					throw new EngineExceptionI(e2);
				}
			}
			try {
				String _fileFormat;
				_fileFormat = getStringParameter(Global.VAR_PREFIXE + actionName
						+ "/" + "SQL_EXP_FILE_FORMAT");
				if (_fileFormat.equals("fixed")) {
					this.fileFormat = 1;
				} else {
					this.fileFormat = 0;
				}
			} catch (EngineExceptionI e) {
				this.fileFormat = 0;
			}
			try {
				String _zipMode;
				_zipMode = getStringParameter(Global.VAR_PREFIXE + actionName
						+ "/" + "SQL_EXP_FILE_ZIP_MODE");
				// The zip mode value is matched case-insensitively; anything other than "gzip"
				// writes plain files.
				if (_zipMode.toLowerCase().equals("gzip")) {
					this.zipMode = ZIP_MODE_GZIP;
				} else {
					this.zipMode = ZIP_MODE_NONE;
				}
			} catch (EngineExceptionI e) {
				this.zipMode = ZIP_MODE_NONE;
			}
			try {
				this.fileAppend = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_FILE_APPEND");
			} catch (EngineExceptionI e) {
				this.fileAppend = false;
			}
			try {
				this.fileEncoding = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_FILE_ENCODING");
			} catch (EngineExceptionI e) {
				this.fileEncoding = Charset.defaultCharset().displayName();
			}
			try {
				this.fieldSep = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_FIELD_SEP");
			} catch (EngineExceptionI e) {
				try {
					this.xFieldSep = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_XFIELD_SEP");
					if (this.xFieldSep != null) {
						this.fieldSep = new String(StringOperations
								.hexStringToArrayByte(this.xFieldSep));
					}
				} catch (EngineExceptionI e2) {
					this.fieldSep = ";";
					this.xFieldSep = null;
				}
			}
			try {
				this.rowSep = getStringParameter(Global.VAR_PREFIXE + actionName
						+ "/" + "SQL_EXP_ROW_SEP");
			} catch (EngineExceptionI e) {
				try {
					this.xRowSep = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_XROW_SEP");
					if (this.xRowSep != null) {
						this.rowSep = new String(StringOperations
								.hexStringToArrayByte(this.xRowSep));
					}
				} catch (EngineExceptionI e2) {
					this.rowSep = System.getProperty("line.separator");
					this.xRowSep = null;
				}
			}
			try {
				this.beginWithRowSepWhenAppendMode = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			} catch (EngineExceptionI e) {
				this.beginWithRowSepWhenAppendMode = true;
			}
			try {
				this.closeLastRowWithRowSep = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
			} catch (EngineExceptionI e) {
				this.closeLastRowWithRowSep = false;
			}
			try {
				this.numericAsAbsolute = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_ABSOLUTE_NUMERIC");
			} catch (EngineExceptionI e) {
				this.numericAsAbsolute = false;
			}
			try {
				this.booleanAsNumeric = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_BOOLEAN_AS_NUMERIC");
			} catch (EngineExceptionI e) {
				this.booleanAsNumeric = true;
			}
			try {
				this.addRecordNumber = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_ADD_RECORD_NUMBER");
			} catch (EngineExceptionI e) {
				this.addRecordNumber = false;
			}
			try {
				this.generateHeader = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_GENERATE_HEADER");
			} catch (EngineExceptionI e) {
				this.generateHeader = false;
			}
			try {
				this.generateIfEmpty = getBooleanParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_GENERATE_IF_EMPTY");
			} catch (EngineExceptionI e) {
				this.generateIfEmpty = false;
			}
			try {
				this.fetchSize = getIntegerParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_FETCH_SIZE");
			} catch (EngineExceptionI e) {
				this.fetchSize = Global.DEFAULT_FETCH_SIZE;
			}
			try {
				this.strDateFormat = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_DATE_FORMAT");
				this.dateFormat = new SimpleDateFormat(this.strDateFormat);
			} catch (EngineExceptionI e) {
				this.strDateFormat = Global.GLOBAL_DATE_FORMAT;
				this.dateFormat = new SimpleDateFormat(
						Global.GLOBAL_DATE_FORMAT);
			} catch (Exception e) {
				this.dateFormat = new SimpleDateFormat(
						Global.GLOBAL_DATE_FORMAT);
			}
			try {
				this.numericPadChar = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_NUMERIC_PAD_CHAR");
			} catch (EngineExceptionI e) {
				this.numericPadChar = " ";
			}
			try {
				this.stringPadChar = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_STRING_PAD_CHAR");
			} catch (EngineExceptionI e) {
				this.stringPadChar = " ";
			}
			try {
				this.stringDelimiter = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_STRING_DELIMITER");
			} catch (EngineExceptionI e) {
				String xStringDelimiter = null;
				try {
					xStringDelimiter = getStringParameter(Global.VAR_PREFIXE
							+ actionName + "/" + "SQL_EXP_XSTRING_DELIMITER");
					if (xStringDelimiter != null) {
						this.stringDelimiter = new String(StringOperations
								.hexStringToArrayByte(xStringDelimiter));
					} else {
						this.stringDelimiter = "";
					}
				} catch (EngineExceptionI e2) {
					this.stringDelimiter = "";
				}
			}
			try {
				this.fileBufferSize = getIntegerParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				this.fileBufferSize = 8192;
			}
			try {
				this.fileBufferSize = getIntegerParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "FILE_BUFFER_SIZE");
			} catch (EngineExceptionI e) {
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}
			try {
				this.sMaxFileSize = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_MAX_FILE_SIZE");
			} catch (EngineExceptionI e) {
				this.sMaxFileSize = "";
			}

			// decimalFormat is built here, before the separators are read, and receives the final
			// dfs through setDecimalFormatSymbols once both are set.
			this.decimalFormat = new DecimalFormat("", this.dfs);
			this.decimalFormat.setParseBigDecimal(true);

			try {
				this.numericGroupingChar = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_NUMERIC_GROUPING_CHAR");
				// Grouping is switched on only for a non-empty grouping character, and switched
				// off when the parameter is absent.
				if (this.numericGroupingChar.isEmpty() == false) {
					decimalFormat.setGroupingUsed(true);
				}
			} catch (EngineExceptionI e) {
				this.decimalFormat.setGroupingUsed(false);
				this.numericGroupingChar = "";
			}

			if (this.numericGroupingChar.length() > 0) {
				this.dfs.setGroupingSeparator(this.numericGroupingChar
						.toCharArray()[0]);
			}
			try {
				this.numericSeparatorChar = getStringParameter(Global.VAR_PREFIXE
						+ actionName + "/" + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			} catch (EngineExceptionI e) {
				this.numericSeparatorChar = ".";
			}
			this.dfs.setDecimalSeparator(this.numericSeparatorChar
					.toCharArray()[0]);
			this.decimalFormat.setDecimalFormatSymbols(this.dfs);

			try {
				// Here the non-null group decides the unit; "2G" leaves groups 1 and 2 null and
				// gives 2 * 1024 * 1024 * 1024 = 2147483648.
				this.sMaxFileSize = this.sMaxFileSize.trim();
				if (this.sMaxFileSize.equals("")) {
					this.maxFileSize = -1;
					this.sMaxFileSize = "";
				} else {
					String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
					Pattern pattern = Pattern.compile(sPattern);
					Matcher match = pattern.matcher(this.sMaxFileSize);
					if (match.matches() == true) {
						if (match.group(2) != null) {
							long fSize = Long.parseLong(match.group(2));
							this.maxFileSize = fSize * 1024;
						} else if (match.group(1) != null) {
							long fSize = Long.parseLong(match.group(1));
							this.maxFileSize = fSize * 1024 * 1024;
						} else if (match.group(3) != null) {
							long fSize = Long.parseLong(match.group(3));
							this.maxFileSize = fSize * 1024 * 1024 * 1024;
						} else {
							this.maxFileSize = Long.parseLong(match.group(4));
						}
					} else {
						this.maxFileSize = -1;
						this.sMaxFileSize = "";
					}
				}
			} catch (Exception e) {
				this.sMaxFileSize = "";
				this.maxFileSize = -1;
			}
		} catch (EngineExceptionI e) {
			write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
					actionName + Messages.getString("SqlFileExportActionCodePipeI.19")
					+ e.getMessage(), 1, this.actionLevel,
					"ERROR");
			addVariableWithULog(Global.VAR_PREFIXE + actionName + "/"
					+ VariableType.CORE_RET_MESS.getName(),
					Messages.getString("SqlFileExportActionCodePipeI.20") + e.getMessage(),
					"String", false);
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * Every export, plain or row-bound, runs through the piped implementation.
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		return executeSimpleCodePipe();
	}

	/**
	 * Runs one export: resets the split bookkeeping, opens the connection, runs the query, then
	 * lets the producer thread fill the pipe while this thread writes files. Returns 0, or -1 when
	 * no query is set; failures are logged with the row and column reached, published as the
	 * return message and thrown as EngineExceptionI.
	 */
	public int executeSimpleCodePipe() throws EngineExceptionI {
		int ret = 0;
		this.currentFileSize = 0;
		this.nbFiles = 0;
		this.exception = null;
		this.byteReadForCreation = 0;
		this.currentFileBytes = 0;
		// splitOffsets must be empty before the producer starts, or offsets left from an earlier
		// run would cut this run's output.
		this.splitOffsets.clear();
		this.currentFileId = 1;
		write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
				actionName + Messages.getString("SqlFileExportActionCodePipeI.21"),
				1,
				this.actionLevel,
				"DEBUG");
		if (ret == 0) {
			write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
					actionName
					+ Messages.getString("SqlFileExportActionCodePipeI.22"),
					1,
					this.actionLevel,
					"DEBUG");
			try {
				// A named connection comes from setConnection with the transaction settings;
				// otherwise a JDBC connection is opened from driver, URL, user and password.
				if (this.connectionName != null && this.connectionName.equals("") == false) {
					write(this.sessionName,
							this.actionClassName
							+ "=>" + "executeSimpleCode",
							actionName
							+ Messages.getString("SqlFileExportActionCodePipeI.23")
									+ this.connectionName,
									3,
									this.actionLevel,
									"DEBUG");
					this.jdbcConnection = setConnection(this.connectionName,
							this.sqlTransName, this.sqlTransType);
					this.isRdbmsLinked = true;
				} else {
					this.jdbcConnection = openConnection(this.driver, this.url, this.user, this.password);
				}
			} catch (EngineExceptionI e) {
				write(this.sessionName,
						"SqlFileExportActionCodeI=>executeSimpleCode",
						actionName
						+ Messages
						.getString("SqlFileExportActionCodePipeI.24")
								+ e.getMessage(),
								1,
								this.actionLevel,
								"ERROR");
				throw new EngineExceptionI(e);
			}
			write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
					actionName
					+ Messages.getString("SqlFileExportActionCodePipeI.25"),
					1,
					this.actionLevel,
					"DEBUG");
			Statement stmtSelect = null;
			try {
				stmtSelect = createResultSetStatement(this.jdbcConnection);
				stmtSelect.setFetchSize(fetchSize);
				write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
						actionName
						+ Messages.getString("SqlFileExportActionCodePipeI.26"),
						1,
						this.actionLevel,
						"DEBUG");
				// Without a query, -1 is returned before any file is opened, and SQL_EXP_NB_FILES
				// is not published.
				if (query == null) {
					return -1;
				}
				this.sourceRSet = stmtSelect.executeQuery(query);
				ResultSetMetaData sourceRSMD = this.sourceRSet.getMetaData();
				this.numRecord = 0;
				write(this.sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
						actionName
						+ Messages.getString("SqlFileExportActionCodePipeI.27"),
						1,
						this.actionLevel,
						"DEBUG");
				currentFileSize = 0;
				this.currentFileId = 1;
				this.currentFileName = fileName;
				addRowToDeb = false;
				// fieldInfos is sized from the result metadata, so the header and every row carry
				// exactly columnCount values.
				this.columnCount = sourceRSMD.getColumnCount();
				this.fieldInfos = new FieldInfo[columnCount];
				// FileProperties carries the formatting settings into each FieldInfo, which is
				// tied to its 1-based column of sourceRSet.
				FileProperties fp = new FileProperties();
				fp.booleanAsNumeric = this.booleanAsNumeric;
				fp.dateFormat = this.dateFormat;
				fp.decimalFormat = this.decimalFormat;
				fp.fileFormat = this.fileFormat;
				fp.numericPadChar = this.numericPadChar;
				fp.strDateFormat = this.strDateFormat;
				fp.stringDelimiter = this.stringDelimiter;
				fp.stringPadChar = this.stringPadChar;
				for (int i = 0; i < this.columnCount; i++) {
					this.fieldInfos[i] = new FieldInfo(i + 1, this.sourceRSet,
							fp);
				}

				// The pipe holds fileBufferSize bytes; when it is full, writes on the producer
				// thread block until readInputToOutput reads, so memory stays bounded however many
				// rows the query returns.
				this.in = new PipedInputStream(fileBufferSize);
				PipedOutputStream pos = new PipedOutputStream((PipedInputStream) (this.in));

				// The writer encodes with fileEncoding, the charset readSqlToOutput also uses to
				// count bytes for split offsets.
				this.writer = new BufferedWriter(new OutputStreamWriter(pos, this.fileEncoding),
						fileBufferSize);

				// Producer thread: writes the query rows into the pipe consumed by readInputToOutput
				Thread readSql = new Thread() {
					@Override
					public void run() {
						// Each caught failure is stored for the calling thread; the finally block
						// always closes the writer, flushing pending text and closing the pipe so
						// the copy loop sees end of stream and returns.
						try {
							readSqlToOutput();
						} catch (SQLException sqle) {
							SqlFileExportActionCodePipeI.this.exception = sqle;
							return;
						} catch (InterruptedException ie) {
							SqlFileExportActionCodePipeI.this.exception = ie;
							return;
						} catch (IOException ioe) {
							SqlFileExportActionCodePipeI.this.exception = ioe;
							return;
						} catch (EngineExceptionI iex) {
							SqlFileExportActionCodePipeI.this.exception = iex;
							return;
						} finally {
							try {
								SqlFileExportActionCodePipeI.this.writer
								.close();
							} catch (IOException ioe) {
								SqlFileExportActionCodePipeI.this.exception = ioe;
							}
						}
					}
				};
				// createCurrentFile must run before the thread starts: it names the first file and
				// sets addRowToDeb and currentFileId, which readSqlToOutput copies at its start.
				createCurrentFile();
				readSql.start();
				readInputToOutput();
				this.in.close();
				// Reached only after the copy loop saw end of stream, that is after the producer
				// closed the writer, so numRecord holds the final count.
				addVariableWithULog(
						Global.VAR_PREFIXE + actionName + "/" + "SQL_NB_ROWS",
						String.valueOf(numRecord), "Integer", false);
				closeConnection();
				// A producer failure is rethrown here and caught just below, where it is reported
				// with the row and column context.
				if (exception != null) {
					throw new EngineExceptionI(exception);
				}
			} catch (Exception e) {
				String message = "";
				// numField is 1 or more only while a column value is being transformed, so the
				// column name appears only for failures inside that loop.
				if (numRecord >= 1) {
					message = message + Messages.getString("SqlFileExportActionCodePipeI.28") + numRecord
							+ "\n";
				}
				if (numField >= 1) {
					message = message
							+ Messages.getString("SqlFileExportActionCodePipeI.29") + this.fieldInfos[numField - 1].name
							+ Messages
							.getString("SqlFileExportActionCodePipeI.30") + numField + ")\n";
				}
				write(this.sessionName,
						"SqlFileExportActionCodeI=>executeSimpleCode",
						actionName + " : " + e.getClass().getName() + " " + message
						+ e.getMessage(), 1, this.actionLevel,
						"ERROR");
				addVariableWithULog(
						Global.VAR_PREFIXE + actionName + "/"
								+ VariableType.CORE_RET_MESS.getName(),
								e.getClass().getName() + " : "	+ message + e.getMessage(),
								"String", false);
				if (message.isEmpty() == false) {
					throw new EngineExceptionI(message, e);
				} else {
					throw new EngineExceptionI(e);
				}
			} finally {
				// The statement is closed on every exit, including the early return for a missing
				// query.
				if (stmtSelect != null) {
					try {
						stmtSelect.close();
					} catch (SQLException e) {
					}
				}
			}
		}
		// Publishes the final file count after the per-file updates made by createCurrentFile.
		addVariableWithULog(
				Global.VAR_PREFIXE + actionName + "/" + "SQL_EXP_NB_FILES",
				String.valueOf(nbFiles), "Integer", false);
		return ret;
	}

	/**
	 * Copies the pipe into the current file in chunks of fileBufferSize, through gzip or a plain
	 * buffer depending on zipMode. At each offset of splitOffsets that has bytes after it, the
	 * current file is closed and the next one is created.
	 */
	private void readInputToOutput() throws InterruptedException, IOException {
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		OutputStream os = null;
		// read is the pipe offset of the buffer's first byte and count the number of bytes it
		// holds; the first pass has count 0 and only starts the reading.
		byte[] buffer = new byte[this.fileBufferSize];
		int count = 0;
		int read = 0;
		try {
			// The first file is opened before any data arrives, so it exists even when the query
			// returns no rows; with fileAppend, bytes go after an existing file's content.
			fileOutputStream = new FileOutputStream(this.currentFileName,
					this.fileAppend.booleanValue());
			if (this.zipMode == ZIP_MODE_GZIP) {
				os = new GZIPOutputStream(fileOutputStream, this.fileBufferSize);
			} else {
				os = bufferedOutputStream = new BufferedOutputStream(
						fileOutputStream, this.fileBufferSize);
			}
			InputStream in = new BufferedInputStream(this.in, this.fileBufferSize);
			do {
				// Thread.interrupted() clears the flag as it checks; an interrupt of the calling
				// thread ends the copy with InterruptedException, and the finally block closes the
				// pipe.
				if (Thread.interrupted()) {
					write(this.sessionName,
							"SqlFileExportActionCodeI=>executeSimpleCode",
							actionName
							+ Messages
							.getString("SqlFileExportActionCodePipeI.31"),
							3,
							this.actionLevel,
							"DEBUG");
					throw new InterruptedException();
				}
				int off = 0;
				// Every queued offset inside the current buffer ends a file there. With
				// fileBufferSize 8192 and one offset at 10000, the first chunk (read 0, count
				// 8192) is written whole; on the second (read 8192) end is 1808, so bytes 0 to
				// 1807 finish file 1 and bytes 1808 to 8191 start file 2. The test is strict, so
				// an offset at the very end of the data never opens an empty file.
				while (splitOffsets.peek() != null && splitOffsets.peek() < read + count) {
					int end = splitOffsets.poll() - read;
					os.write(buffer, off, end - off);
					// Closing os also closes the FileOutputStream beneath it and, for gzip, writes
					// the trailer, so each part is a complete file.
					os.close();
					off = end;
					createCurrentFile();
					fileOutputStream = new FileOutputStream(this.currentFileName,
							this.fileAppend.booleanValue());
					if (this.zipMode == ZIP_MODE_GZIP) {
						os = new GZIPOutputStream(fileOutputStream, this.fileBufferSize);
					} else {
						os = bufferedOutputStream = new BufferedOutputStream(
								fileOutputStream, this.fileBufferSize);
					}
				}
				os.write(buffer, off, count - off);
				read += count;
				// in.read may return fewer bytes than asked, so count bounds what is written; -1
				// means the producer closed the writer.
				count = in.read(buffer, 0, this.fileBufferSize);
			} while (count != -1);
			in.close();
			this.in.close();
			if (os != null) {
				os.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} finally {
			// Closing the reading end on every exit also makes later producer writes into the pipe
			// fail, so the producer thread does not stay blocked on a full pipe after a copy
			// failure.
			this.in.close();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

	}

	/**
	 * Prepares the next output file on the calling thread: with a size limit, its name is fileName
	 * followed by currentFileId run through StringOperations.leftPad with "0" and 3; without one,
	 * the single file keeps fileName. It also publishes the growing SQL_EXP_NB_FILES count.
	 */
	private void createCurrentFile() {
		if (this.maxFileSize != -1) {
			this.currentFileName = this.fileName
					+ StringOperations.leftPad(
							String.valueOf(this.currentFileId), "0", 3);
		}
		File f = new File(this.currentFileName);
		// addRowToDeb is true only when appending to a file that already exists. For the first file
		// it drives both the leading row separator and the header rule in readSqlToOutput.
		if (f.exists() && this.fileAppend == true) {
			addRowToDeb = true;
		} else {
			addRowToDeb = false;
		}
		this.currentFileId++;
		nbFiles++;
		addVariableWithULog(Global.VAR_PREFIXE + actionName + "/"
				+ "SQL_EXP_NB_FILES", String.valueOf(nbFiles), "Integer",
				false);
	}

	/**
	 * Turns each row into text on the producer thread, decides where each part starts and ends,
	 * and writes the text into the pipe. Each row after the first of a part is preceded by rowSep,
	 * while the first row of a part may be preceded by rowSep (when appending to an existing file)
	 * and by the header. Split offsets are measured in encoded bytes so the copier can cut the
	 * byte stream at row boundaries.
	 */
	private void readSqlToOutput() throws SQLException, InterruptedException,
	IOException, EngineExceptionI {
		boolean debFile = true;
		// The file copy creates each split file only once its bytes arrive, so this thread decides
		// for each file it starts whether it is appended to an existing one.
		boolean addRowToDeb = this.addRowToDeb;
		// nextFileId starts at the id of the second file, since createCurrentFile already advanced
		// currentFileId for the first.
		int nextFileId = this.currentFileId;
		StringBuffer line = new StringBuffer();
		this.numField = -1;
		while (this.sourceRSet.next()) {
			String s;
			// An interrupt of this thread stops the export; the exception is stored by the
			// thread's handler and rethrown by the calling thread.
			if (Thread.interrupted()) {
				write(this.sessionName,
						"SqlFileExportActionCodeI=>executeSimpleCode",
						actionName
						+ Messages
						.getString("SqlFileExportActionCodePipeI.32"),
						3,
						this.actionLevel,
						"DEBUG");
				throw new InterruptedException();
			}
			numRecord++;
			// A part's first row takes the optional append separator and header instead of the row
			// separator that joins rows within a part.
			if ((numRecord == 1) || debFile == true) {
				if (addRowToDeb == true && beginWithRowSepWhenAppendMode) {
					line.append(this.rowSep);
				}
				// The header is written when not appending, when appending to a file that does not
				// exist yet, or, with copyHeaderWhenAppend, when appending to one that does.
				if (generateHeader
						&& (((fileAppend == true)
								&& (copyHeaderWhenAppend == true) && (addRowToDeb == true))
								|| (fileAppend == true && addRowToDeb == false) || (fileAppend == false))) {
					if (this.fileFormat == 0) {
						line.append(generateVariableHeader(this.writer));
					} else if (this.fileFormat == 1) {
						line.append(generateFixedHeader(this.writer));
					}
					line.append(this.rowSep);
				}
			} else {
				line.append(this.rowSep);
			}
			debFile = false;
			if (this.fileFormat == 0) {
				// With record numbers, ";" and values 7 and "A", row 3 becomes "3;7;A", preceded
				// by rowSep unless it starts a part.
				if (addRecordNumber == true) {
					s = String.valueOf(this.numRecord) + this.fieldSep;
					line.append(s);
				}
				this.numField = 1;
				while (numField <= columnCount) {
					line.append(this.fieldInfos[numField - 1].method
							.transform());
					if (this.numField != columnCount) {
						line.append(this.fieldSep);
					}
					this.numField++;
				}
				this.numField = -1;
			} else if (this.fileFormat == 1) {
				// Fixed width puts no separator between values; the record number is passed
				// through StringOperations.leftPad with "0" and 10.
				if (addRecordNumber == true) {
					s = StringOperations.leftPad(String.valueOf(this.numRecord),
							"0", 10);
					line.append(s);
				}
				this.numField = 1;
				while (numField <= columnCount) {
					line.append(this.fieldInfos[numField - 1].method
							.transform());
					this.numField++;
				}
				this.numField = -1;
			}
			// The size test runs after the whole row is counted, so a part can pass maxFileSize by
			// up to one row: with maxFileSize 1024 and rows of 300 characters including
			// separators, the fourth row brings the part to 1200 and closes it.
			this.currentFileSize += line.length();
			this.currentFileBytes += line.toString().getBytes(this.fileEncoding).length;
			if ((maxFileSize != -1) && (currentFileSize >= maxFileSize)) {
				// With closeLastRowWithRowSep the separator is added to this row and counted in
				// the part, so the offset falls after it and the next part starts with no leading
				// separator.
				if (closeLastRowWithRowSep) {
					line.append(rowSep);
					currentFileSize = currentFileSize + rowSep.length();
					currentFileBytes = currentFileBytes + rowSep.getBytes(this.fileEncoding).length;
					// byteReadForCreation accumulates the encoded byte count of each part that
					// reached the size limit, the offset of the split in the pipe.
					byteReadForCreation = byteReadForCreation + currentFileBytes;
				} else {
					byteReadForCreation = byteReadForCreation + currentFileBytes;
				}
				// The offset is queued before this row is written to the pipe, so the copier
				// always sees it before any byte beyond it.
				splitOffsets.add(byteReadForCreation);
				this.currentFileSize = 0;
				this.currentFileBytes = 0;
				debFile = true;
				// Predicts, for the part that starts with the next row, whether appending will
				// land on an existing file, by checking the name createCurrentFile will give it;
				// nextFileId then moves on to the following part.
				addRowToDeb = this.fileAppend && new File(this.fileName
						+ StringOperations.leftPad(String.valueOf(nextFileId++), "0", 3)).exists();
			}
			// With fetchSize 1000, SQL_NB_ROWS is published at rows 1000, 2000 and so on. A
			// fetchSize of 0 skips this intermediate publication.
			if ((fetchSize != 0) && ((this.numRecord %fetchSize) == 0)) {
				addVariableWithULog(
						Global.VAR_PREFIXE + actionName + "/" + "SQL_NB_ROWS",
						String.valueOf(numRecord), "Integer", false);
			}
			// May block while the pipe is full, until the copier reads.
			this.writer.write(line.toString());
			line = new StringBuffer();
		}
		// currentFileSize is 0 here when nothing was counted since the start or the last split;
		// generateIfEmpty then writes the leading separator and header, with no row separator
		// after the header.
		if (currentFileSize == 0 && generateIfEmpty) {
			if (addRowToDeb == true && beginWithRowSepWhenAppendMode) {
				line.append(this.rowSep);
				this.currentFileSize += this.rowSep.length();
			}
			if (generateHeader
					&& (((fileAppend == true)
							&& (copyHeaderWhenAppend == true) && (addRowToDeb == true))
							|| (fileAppend == true && addRowToDeb == false) || (fileAppend == false))) {
				if (this.fileFormat == 0) {
					line.append(generateVariableHeader(this.writer));
				} else if (this.fileFormat == 1) {
					line.append(generateFixedHeader(this.writer));
				}
			}
		}
		this.currentFileSize += line.length();
		// A final separator is added only when the last part holds text; after a split on the last
		// row the size is 0, so the separator already added there is not doubled.
		if ((currentFileSize > 0) && (closeLastRowWithRowSep)) {
			line.append(rowSep);
			this.currentFileSize = this.currentFileSize + rowSep.length();
		}
		// Flushing and closing the writer is left to the thread's finally block, which ends the
		// pipe.
		this.writer.write(line.toString());

	}
}
