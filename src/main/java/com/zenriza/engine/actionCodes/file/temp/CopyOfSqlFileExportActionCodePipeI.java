/*
 * Runs a SQL query and writes its rows to text files, either with separators between fields or in
 * fixed-width fields, optionally gzip-compressed and split into numbered files once a size limit
 * is reached. The settings come either from a binding result set (getDirectBindedFetchParameters,
 * called by executeDirectBindedFetch) or from plain action parameters (prepareSimpleExecuteCode),
 * and one of the two must run before executeSimpleCode. The export then runs on two threads joined
 * by a pipe. The SQL thread formats each row through writeVariableDataFile or writeFixedDataFile
 * into a character writer and queues the byte offsets where a new file must start. The file thread
 * copies the pipe's bytes into output files and switches file at those offsets, and the calling
 * thread reads the shared counters and the exception field once both threads are joined.
 * executeSimpleCode1 formats rows the same way on the calling thread and switches files between
 * rows instead of through a pipe.
 */
package com.zenriza.engine.actionCodes.file.temp;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class CopyOfSqlFileExportActionCodePipeI extends ActionCodeTypeI
{
    /**
     * Base output path. With a size limit every output gets a three-digit counter appended, so
     * out.csv becomes out.csv001, out.csv002 and so on; without one, all rows go to this path.
     */
    String fileName = null;
    
    /**
     * JDBC driver, URL and credentials, read only when SQL_CONNECTION cannot be read;
     * openConnection uses them when connectionName is null or empty.
     */
    String driver = null;
    String url = null;
    String user = null;
    String password = null;
    
    /**
     * Raw SQL_EXP_MAX_FILE_SIZE text, trimmed and parsed into maxFileSize at the end of parameter
     * reading, and reset to empty when it cannot be parsed.
     */
    String sMaxFileSize = "";
    /**
     * Size limit per output file, compared with currentFileSize, or -1 for no limit. Only exactly
     * -1 turns splitting off: a parsed negative such as -5 is below every size, so each row would
     * end its file.
     */
    long maxFileSize = -1;
    
    java.sql.Connection jdbcConnection;
    
    /**
     * Sizes four buffers: the pipe capacity, the chunk the file thread reads, the BufferedWriter
     * in front of the encoder and the BufferedOutputStream in front of each file. The SQL thread
     * blocks once the pipe holds this many unread bytes.
     */
    int fileBufferSize = 8192;
    
    /**
     * Charset of the OutputStreamWriter that feeds the pipe; split offsets are counted in bytes of
     * this encoding. Defaults to the JVM default charset.
     */
    String fileEncoding = null;
    
    /**
     * When true, outputs are opened in append mode, and a file that already exists gets a leading
     * rowSep (see beginWithRowSepWhenAppendMode) and no header unless copyHeaderWhenAppend is set.
     */
    Boolean fileAppend = false;
    
    /**
     * One of the two format constants once parameters are read; at -1 neither branch in
     * readSqlToOutput matches, so no header or row data would be written.
     */
    int fileFormat = -1;
    
    /**
     * Separated layout: fields joined by fieldSep, strings wrapped in stringDelimiter.
     */
    final static int FORMAT_VARIABLE = 0;
    
    /**
     * Fixed layout: each field padded to a width taken from the column precision or the date
     * pattern length, with nothing between fields.
     */
    final static int FORMAT_POSITIONNAL = 1;
    
    /**
     * Gzip mode wraps each output file's buffered stream in a GZIPOutputStream, so split offsets
     * and maxFileSize apply to the text before compression.
     */
    private static final int ZIP_MODE_NONE = 0;
    private static final int ZIP_MODE_GZIP = 1;
    
    /**
     * Separator between values and after the record number; a semicolon when neither the plain nor
     * the hex form is given.
     */
    String fieldSep = null;
    
    /**
     * Hex form of the field separator, decoded into fieldSep through new String(byte[]), which
     * uses the platform default charset; read only when SQL_EXP_FIELD_SEP is missing.
     */
    String xFieldSep = null;
    
    /**
     * Written before every row except the first of each file, at the end of the header, and
     * optionally before the first row of an appended file or after the last row of a file.
     */
    String rowSep = null;
    
    /**
     * Hex form of rowSep, decoded the same way as xFieldSep and read only when SQL_EXP_ROW_SEP is
     * missing.
     */
    String xRowSep = null;
    
    /**
     * Pattern text behind dateFormat; in the fixed layout its length is the width of DATE and
     * TIMESTAMP fields, so a 10-character pattern gives 10-character fields.
     */
    String strDateFormat;
    
    /**
     * Formats DATE and TIMESTAMP values in both layouts. SimpleDateFormat keeps internal state,
     * and during the pipe export only the SQL thread calls it.
     */
    DateFormat dateFormat = null;
    
    Boolean numericAsAbsolute = null;
    
    /**
     * When true, booleans are written as 1 or 0; otherwise as true or false, right-padded to 5
     * characters in the fixed layout.
     */
    Boolean booleanAsNumeric = true;
    
    /**
     * Consulted only when appending onto a file that already exists: the header is then written
     * only if this is true.
     */
    Boolean copyHeaderWhenAppend = false;
    
    /**
     * Prefixes each row with its 1-based row number: the number plus fieldSep in the separated
     * layout, ten zero-padded digits in the fixed layout. The header gets 0 and fieldSep in that
     * place.
     */
    Boolean addRecordNumber = false;
    
    /**
     * Writes column names, joined by fieldSep and ended by rowSep, at the top of each output file,
     * subject to the append rules.
     */
    Boolean generateHeader = false;
    
    /**
     * When true, an empty result still produces the plain fileName, holding only the header if one
     * is asked for.
     */
    Boolean generateIfEmpty = false;
    
    /**
     * JDBC fetch size for the query, and also the row interval at which SQL_NB_ROWS is published
     * and the writer is flushed; 0 turns that interval off.
     */
    int fetchSize;
    
    /**
     * SQL to run; when it is null the export returns -1 before querying.
     */
    String query = null;
    
    /**
     * Path of a file holding the SQL, read only when neither the action text nor SQL_EXP_SQL_QUERY
     * gives a query.
     */
    String queryFile = null;
    
    /**
     * Character used to left-pad numbers to the column precision in the fixed layout; a space by
     * default.
     */
    String numericPadChar = null;
    
    /**
     * Character used to right-pad strings, dates, times and text booleans in the fixed layout; a
     * space by default.
     */
    String stringPadChar = null;
    
    /**
     * Written before and after each string value in the separated layout. A null string still gets
     * both delimiters, so with a double quote it becomes an empty quoted field.
     */
    String stringDelimiter = "";
    
    /**
     * Its first character becomes the grouping separator. When it is empty, reformatNumber strips
     * spaces and no-break spaces from fixed-layout numbers.
     */
    String numericGroupingChar = "";
    
    /**
     * Decimal separator; only its first character is used, and an empty value makes the parameter
     * read throw at toCharArray()[0].
     */
    String numericSeparatorChar = ".";
    
    /**
     * When true, a rowSep closes the last row of each file: at a split on the SQL thread, or after
     * the final row.
     */
    boolean closeLastRowWithRowSep = false;
    
    /**
     * When true, an existing file opened for append first gets a rowSep, so the new rows do not
     * run on from its old last line.
     */
    boolean beginWithRowSepWhenAppendMode = true;
    
    /**
     * Symbols for decimalFormat, filled from numericSeparatorChar and numericGroupingChar during
     * parameter reading.
     */
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    
    /**
     * Formats REAL, FLOAT, DOUBLE, NUMERIC and DECIMAL values in both layouts; built from an empty
     * pattern and dfs.
     */
    DecimalFormat decimalFormat = null;
    
    /**
     * One entry per result column, in column order, so writeVariableValue and the header read
     * names and types without asking the metadata for every row.
     */
    FieldInfoPipe[] fieldInfos;
    
    /**
     * Column count of the current query, set together with fieldInfos.
     */
    private int columnCount;
    
    /**
     * ZIP_MODE_NONE or ZIP_MODE_GZIP. Only prepareSimpleExecuteCode sets it; the bound-parameter
     * path leaves the previous value, 0 on a new instance.
     */
    private int zipMode;
    
    /**
     * Result set of the export query, stored here so the SQL thread can read it row by row.
     */
    private java.sql.ResultSet sourceRSet;
    
    /**
     * Characters written to the current output since it started, header and separators included,
     * compared with maxFileSize. The SQL thread writes it; the calling thread reads it after the
     * joins.
     */
    private int currentFileSize;
    
    /**
     * Files opened so far, counted for each file opened and published as SQL_EXP_NB_FILES.
     */
    private int nbFiles;
    
    /**
     * Counter for the next suffixed file name, advanced by the file thread each time it opens a
     * file.
     */
    private int currentFileId;
    
    /**
     * Rows read so far; it numbers the rows and drives the fetchSize interval.
     */
    private int numRecord;
    
    /**
     * Path the file thread is writing; equals fileName unless a size limit adds the suffix.
     */
    private String currentFileName;
    
    private boolean fileCreated;
    
    /**
     * Whether the file just opened already existed in append mode. createCurrentFile sets it on
     * the file thread, and the empty-result branch sets it on the calling thread; readSqlToOutput
     * decides the same question in a local of the same name.
     */
    private boolean addRowToDeb;

    /**
     * Read end of the pipe, read by the file thread.
     */
    private InputStream in;
	Reader reader;
	
	/**
	 * Running total of the encoded bytes at which the SQL thread asked for a new file. Only the SQL
	 * thread uses it; it hands each total to the file thread through splitOffsets.
	 */
	int byteReadForCreation;

	/**
	 * The encoded bytes the SQL thread has written into the pipe.
	 */
	int pipeBytes;

	/**
	 * The totals of byteReadForCreation, in order; the file thread takes each one when its own byte
	 * total passes it.
	 */
	private final ConcurrentLinkedQueue<Integer> splitOffsets = new ConcurrentLinkedQueue<Integer>();

	/**
	 * The first failure of the SQL thread or the file thread, rethrown once both are joined.
	 */
	private Exception exception;

    private FileOutputStream fileOutputStream;

    private BufferedOutputStream bufferedOutputStream;

    private GZIPOutputStream gzipOutputStream;

    /**
     * Character writer into the pipe: a BufferedWriter over an OutputStreamWriter in fileEncoding
     * over a counting stream. During the pipe export only the SQL thread writes to it, and closing
     * it ends the file thread's reads.
     */
    private Writer writer;

    public CopyOfSqlFileExportActionCodePipeI() {
        super();
        actionCodeName = "Sql File Export Class";
        bNullCodeAllowed = true;
    }
    
    
    /**
     * With no grouping character configured, removes every plain space and no-break space from a
     * formatted number, so 1 234,5 becomes 1234,5; with one, the text is returned unchanged. Only
     * the fixed layout calls it.
     */
    String reformatNumber(String value){
    	String ret="";
    	if(numericGroupingChar.length()==0){
	    	ret=value.replaceAll("\\u00a0|\\u0020","");
    	}else{
    		ret=value;
    	}
    	return ret;
    }
    
    /**
     * Reads every export setting through the bound-parameter getters for the given row, using a
     * default wherever a lookup throws. Returns 0 when the settings are read. Returns -1, after
     * logging and setting CORE_RET_MESS and CORE_STACK_TRACE, when neither a connection name nor
     * the JDBC settings can be read. A missing file name or query is rethrown as an
     * EngineExceptionI instead.
     */
    public int getDirectBindedFetchParameters(java.sql.ResultSet rSet) throws EngineExceptionI {
        int ret = 0;
        try {
            // The file name has no default: a failed lookup goes to the outer catch and aborts the
            // read.
            fileName = this.getStringBindedParameter(rSet,
                    runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                            + "SQL_EXP_FILENAME");
            
            // prepareSetConnection catches its own lookup failures, so the JDBC fallback below is
            // taken when the SQL_CONNECTION lookup itself throws.
            try {
                prepareSetConnection(rSet);
                connectionName = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_CONNECTION");
            } catch (EngineExceptionI e1) {
                try {
                    this.driver = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_JAVA_DRIVER");
                    this.url = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_JAVA_URL");
                    this.user = this
                            .getStringBindedParameter(rSet,
                                    runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                            + "SQL_EXP_JAVA_USER");
                    this.password = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_JAVA_PASSWORD");
                } catch (EngineExceptionI e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.0") + e.getMessage(),
                            1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("CopyOfSqlFileExportActionCodePipeI.1") + e.getMessage(), "String",
                            false);
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_STACK_TRACE.getName(),
                            e.getStackTraceString(), "String", false);
                    // -1 tells executeDirectBindedFetch to skip the export for this row.
                    ret = -1;
                    return ret;
                }
            }
            
            try {
                // Non-empty action text takes precedence over SQL_EXP_SQL_QUERY and is bound
                // against the row before use.
                if (actionTxtCode != null && !actionTxtCode.equals("")) {
                    query = this.getFinalBindedCode(rSet, actionTxtCode);
                } else {
                    query = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_SQL_QUERY");
                }
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + Messages.getString("CopyOfSqlFileExportActionCodePipeI.2") + e.getMessage(), 1,
                        actionLevel, "WARNING");
                // Last source for the query: read the SQL file and bind it like the action text. A
                // failure here aborts the whole parameter read.
                try {
                    this.queryFile = this
                            .getStringBindedParameter(rSet,
                                    runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                            + "SQL_EXP_SQL_QUERY_FILE");
                    query = this.getFinalBindedCode(rSet, com.zenriza.engine.actionCodes.utils.Tools.readFileAsString(queryFile, null));
                } catch (EngineExceptionI e2) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode",
                            actionName + Messages.getString("CopyOfSqlFileExportActionCodePipeI.3")
                                    + e2.getMessage(), 1,
                            actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("CopyOfSqlFileExportActionCodePipeI.4") + e2.getMessage(), "String",
                            false);
                    throw new EngineExceptionI(e2);
                } catch (IOException e2) {
                    throw new EngineExceptionI(e2);
                }
            }
            
            try {
                String _fileFormat = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FILE_FORMAT");
                // Only the exact text fixed selects the fixed layout; any other value, or a
                // missing parameter, gives the separated layout.
                if (_fileFormat.equals("fixed"))
                {
                    this.fileFormat = FORMAT_POSITIONNAL;
                } else {
                    this.fileFormat = FORMAT_VARIABLE;
                }
            } catch (EngineExceptionI e) {
                this.fileFormat = FORMAT_VARIABLE;
            }
            
            try {
                this.fileAppend = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FILE_APPEND");
            } catch (EngineExceptionI e) {
                this.fileAppend = false;
            }
            
            try {
                this.fileEncoding = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FILE_ENCODING");
            } catch (EngineExceptionI e) {
                this.fileEncoding = Charset.defaultCharset().displayName();
            }
            
            try {
                this.fieldSep = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FIELD_SEP");
            } catch (EngineExceptionI e) {
                // Hex form of the separator, used only when the plain one is missing; when both
                // are missing the separator is a semicolon.
                try {
                    xFieldSep = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_XFIELD_SEP");
                    if (xFieldSep != null) {
                        fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
                    }
                } catch (EngineExceptionI e2) {
                    fieldSep = ";";
                    xFieldSep = null;
                }
            }
            
            try {
                this.rowSep = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_ROW_SEP");
            } catch (EngineExceptionI e) {
                // Hex form of the row separator, used only when the plain one is missing; when
                // both are missing the JVM line separator is used.
                try {
                    xRowSep = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_XROW_SEP");
                    if (xRowSep != null) {
                        rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
                        
                    }
                } catch (EngineExceptionI e2) {
                    rowSep = System.getProperty("line.separator");
                    xRowSep = null;
                }
            }
            
            try {
                // Defaults to true, so an existing file opened for append gets a leading rowSep
                // unless this is set to false.
                this.beginWithRowSepWhenAppendMode = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
            } catch (EngineExceptionI e) {
                this.beginWithRowSepWhenAppendMode = true;
            }
            
            try {
                this.closeLastRowWithRowSep = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
            } catch (EngineExceptionI e) {
                this.closeLastRowWithRowSep = false;
            }
            
            try {
                this.numericAsAbsolute = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_ABSOLUTE_NUMERIC");
            } catch (EngineExceptionI e) {
                this.numericAsAbsolute = false;
            }
            
            try {
                this.booleanAsNumeric = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_BOOLEAN_AS_NUMERIC");
            } catch (EngineExceptionI e) {
                this.booleanAsNumeric = true;
            }
            
            try {
                this.addRecordNumber = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_ADD_RECORD_NUMBER");
            } catch (EngineExceptionI e) {
                this.addRecordNumber = false;
            }
            
            try {
                this.generateHeader = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_GENERATE_HEADER");
            } catch (EngineExceptionI e) {
                this.generateHeader = false;
            }
            
            try {
                this.generateIfEmpty = this.getBooleanBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_GENERATE_IF_EMPTY");
            } catch (EngineExceptionI e) {
                this.generateIfEmpty = false;
            }
            
            try {
                // A missing fetch size falls back to the runtime default, which then also sets the
                // flush interval.
                this.fetchSize = this.getIntegerBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FETCH_SIZE");
            } catch (EngineExceptionI e) {
                this.fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
            }
            
            try {
                // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, caught
                // by the general catch, so both the formatter and strDateFormat fall back to
                // GLOBAL_DATE_FORMAT.
                String dateFormatString = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_DATE_FORMAT");
                dateFormat = new SimpleDateFormat(dateFormatString);
                strDateFormat = dateFormatString;
            } catch (EngineExceptionI e) {
                strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
                dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
            } catch (Exception e) {
                strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
                dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
            }
            
            try {
                this.numericPadChar = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_NUMERIC_PAD_CHAR");
            } catch (EngineExceptionI e) {
                this.numericPadChar = " ";
            }
            
            try {
                this.stringPadChar = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_STRING_PAD_CHAR");
            } catch (EngineExceptionI e) {
                this.stringPadChar = " ";
            }
            
            try {
                // Plain delimiter first, then the hex form; with neither the delimiter is empty,
                // so strings are written bare.
                this.stringDelimiter = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_STRING_DELIMITER");
            } catch (EngineExceptionI e) {
                String xStringDelimiter = null;
                try {
                    xStringDelimiter = this.getStringBindedParameter(rSet,
                            runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_XSTRING_DELIMITER");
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
                // FILE_BUFFER_SIZE, when present, overrides SQL_EXP_FILE_BUFFER_SIZE; the value
                // sizes the pipe and every buffer of the export.
                this.fileBufferSize = this.getIntegerBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_FILE_BUFFER_SIZE");
            } catch (EngineExceptionI e) {
                this.fileBufferSize = 8192;
            }
            try {
                this.fileBufferSize = this.getIntegerBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "FILE_BUFFER_SIZE");
            } catch (EngineExceptionI e) {
                // Without FILE_BUFFER_SIZE, the size read above is kept.
            }
            
            try {
                // An absent size leaves the text empty, which the parsing below turns into no
                // limit.
                this.sMaxFileSize = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_MAX_FILE_SIZE");
            } catch (EngineExceptionI e) {
                this.sMaxFileSize = "";
            }
            
            try {
                this.numericGroupingChar = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_NUMERIC_GROUPING_CHAR");
            } catch (EngineExceptionI e) {
                this.numericGroupingChar = "";
            }
            
            try {
                this.numericSeparatorChar = this.getStringBindedParameter(rSet,
                        runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
            } catch (EngineExceptionI e) {
                this.numericSeparatorChar = ".";
            }
            
            // The symbols are built only after both numeric characters are read, so the formatter
            // below uses the configured separators; only the first character of each is taken.
            dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
            if (numericGroupingChar.length() > 0) {
                dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
            }
            
            // An empty pattern with the configured symbols. Parsing to BigDecimal is turned on,
            // but this class only calls format.
            decimalFormat = new DecimalFormat("", dfs);
            decimalFormat.setParseBigDecimal(true);
            
            try {
                // Parses sizes such as 512K, 10M or 2G in units of 1024; a bare number is taken as
                // is. 10M gives 10 × 1024 × 1024 = 10485760 and 512K gives 524288. Text that
                // Long.parseLong rejects, such as 10MB (which falls to the last group) or 10m,
                // throws and is caught, leaving no limit.
                sMaxFileSize = sMaxFileSize.trim();
                if (sMaxFileSize.equals(""))
                {
                    maxFileSize = -1;
                    sMaxFileSize = "";
                } else {
                    // group 1: megabytes, group 2: kilobytes, group 3: gigabytes, group 4: bytes
                    String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
                    
                    Pattern pattern = Pattern.compile(sPattern);
                    Matcher match = pattern.matcher(sMaxFileSize);
                    // The last alternative matches any single-line text, so this test fails only
                    // when the trimmed value holds a line terminator.
                    if (match.matches()) {
                        // The suffix picks the group: K is tested first, then M, then G; with none
                        // of them the whole text must be a number.
                        if (sMaxFileSize.endsWith("K"))
                        {
                            long fSize = Long.parseLong(match.group(2));
                            maxFileSize = fSize * 1024;
                        } else if (sMaxFileSize.endsWith("M"))
                        {
                            long fSize = Long.parseLong(match.group(1));
                            maxFileSize = fSize * 1024 * 1024;
                        } else if (sMaxFileSize.endsWith("G"))
                        {
                            long fSize = Long.parseLong(match.group(3));
                            // Long multiplication wraps without an error, so a G value above
                            // 8589934591 gives a wrong, possibly negative, limit.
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
            // Any EngineExceptionI not handled above, such as a missing file name or query, is
            // logged, stored in CORE_RET_MESS and rethrown.
            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.5") + e.getMessage(), 1,
                    actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.6") + e.getMessage(), "String", false);
            throw new EngineExceptionI(e);
        }
        
        return (ret);
    }
    
    /**
     * Runs one export per bound row: reads the settings from sourceRSet, the binding row, whose
     * name hides the field of the same name here, then runs the full export. Returns -1 when the
     * settings could not be read, otherwise 0; failures of the export itself are thrown.
     */
    public int executeDirectBindedFetch(int numRecord, java.sql.ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
            throws InterruptedException, EngineExceptionI, SQLException {
        
        int ret = 0;
        if (getDirectBindedFetchParameters(sourceRSet) == -1) {
            return -1;
        }
        executeSimpleCode();
        
        return (ret);
    }
    
    /**
     * Closes the connection only when no connection name was configured; a named connection from
     * setConnection is left open. An empty name counts as not configured here.
     */
    int closeConnection() throws EngineExceptionI {
        int ret = 0;
        
        if (connectionName == null || connectionName.equals("")) {
            try {
                jdbcConnection.close();
            } catch (java.sql.SQLException e) {
                throw new EngineExceptionI(e);
            }
        }
        
        return ret;
    }
    
    /**
     * Reads the transaction settings from the binding row into the inherited sqlTransName,
     * sqlTransactionIsolation and sqlTransType. Each lookup falls back on its own, to T1, -1 and
     * AUTOCOMMIT, so no EngineExceptionI leaves this method.
     */
    public int prepareSetConnection(java.sql.ResultSet rSet) throws EngineExceptionI {
        int ret = 0;
        
        try {
            sqlTransName = this.getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME");
        } catch (NullPointerException e) {
            sqlTransName = "T1";
        } catch (EngineExceptionI e) {
            sqlTransName = "T1";
        }
        
        try {
            // Reset before the lookup, so an absent value, or one that is not one of the five
            // names below exactly (read_committed in lower case, say), leaves -1 and not a value
            // from an earlier row.
            sqlTransactionIsolation = -1;
            String pTransIsolation = this.getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION");
            if (pTransIsolation != null) {
                if (pTransIsolation.equals("TRANSACTION_NONE")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_NONE;
                } else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;
                } else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
                } else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
                } else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_SERIALIZABLE;
                }
            }
        } catch (NullPointerException e) {
        } catch (EngineExceptionI e) {
        }
        
        try {
            sqlTransType = this.getStringBindedParameter(rSet, runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
        } catch (NullPointerException e) {
            sqlTransType = "AUTOCOMMIT";
        } catch (EngineExceptionI e) {
            sqlTransType = "AUTOCOMMIT";
        }
        
        return ret;
    }
    
    /**
     * Reads the same transaction settings from plain parameters, with other defaults: an empty
     * transaction name, and for type AUTONOMOUS the action name replaces whatever name was read.
     */
    public int prepareSetConnection() throws EngineExceptionI {
        int ret = 0;
        
        try {
            sqlTransType = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_TYPE");
        } catch (NullPointerException e) {
            sqlTransType = "AUTOCOMMIT";
        } catch (EngineExceptionI e) {
            sqlTransType = "AUTOCOMMIT";
        }
        
        try {
            sqlTransactionIsolation = -1;
            String pTransIsolation = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_ISOLATION");
            if (pTransIsolation != null) {
                if (pTransIsolation.equals("TRANSACTION_NONE")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_NONE;
                } else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;
                } else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
                } else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
                } else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE")) {
                    sqlTransactionIsolation = java.sql.Connection.TRANSACTION_SERIALIZABLE;
                }
            }
        } catch (NullPointerException e) {
        } catch (EngineExceptionI e) {
        }
        
        try {
            sqlTransName = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_TRANSACTION_NAME");
        } catch (NullPointerException e) {
            sqlTransName = "";
        } catch (EngineExceptionI e) {
            sqlTransName = "";
        }
        
        // An autonomous transaction always gets the action name, whatever SQL_TRANSACTION_NAME
        // says.
        if (sqlTransType.equals("AUTONOMOUS")) {
            sqlTransName = actionName;
        }
        
        return ret;
    }
    
    /**
     * Writes one column of the current row as a fixed-width field and returns the characters
     * written. The width is the column precision for strings, times and numbers and
     * strDateFormat's length for dates and timestamps. Booleans take 1 or 5 characters and a null
     * boolean nothing. Binary, LOB and structured types write nothing and return 0. SQL, I/O and
     * other failures are stored in CORE_RET_MESS with the column name and rethrown.
     */
    int writeFixedValue(Writer out, java.sql.ResultSet sourceRSet, java.sql.ResultSetMetaData sourceRSMD, int colNum)
            throws EngineExceptionI {
        int ret = 0;
        String tmpStr = "";
        String colName = "";
        
        try {
            try {
                colName = sourceRSMD.getColumnName(colNum);
                int colType = sourceRSMD.getColumnType(colNum);
                
                switch (colType) {
                    case java.sql.Types.LONGVARBINARY:
                    case java.sql.Types.VARBINARY:
                    case java.sql.Types.BINARY:
                        break;
                    case java.sql.Types.DATE:
                        java.sql.Date dt = sourceRSet.getDate(colNum);
                        // A null date still fills the full width with stringPadChar, so the fields
                        // after it keep their positions.
                        if (!sourceRSet.wasNull() && dt != null) {
                            tmpStr = dateFormat.format(dt);
                            tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strDateFormat
                                    .length());
                        } else {
                            tmpStr = "";
                            tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, strDateFormat
                                    .length());
                        }
                        
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.TIMESTAMP:
                        java.sql.Timestamp ts = sourceRSet.getTimestamp(colNum);
                        if (!sourceRSet.wasNull() && ts != null) {
                            tmpStr = dateFormat.format(new Date(ts.getTime()));
                        } else {
                            tmpStr = "";
                        }
                        tmpStr = StringOperations
                                .rightPad(tmpStr, stringPadChar, strDateFormat.length());
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.TIME:
                        java.sql.Time t = sourceRSet.getTime(colNum);
                        // The non-short-circuit | evaluates both tests; a SQL null or a null
                        // object gives an empty field, still padded to the precision.
                        if (sourceRSet.wasNull() | t == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = t.toString();
                        }
                        tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, sourceRSMD
                                .getPrecision(colNum));
                        
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.VARCHAR:
                    case java.sql.Types.NVARCHAR:
                    case java.sql.Types.CHAR:
                    case java.sql.Types.NCHAR:
                    case java.sql.Types.LONGNVARCHAR:
                    case java.sql.Types.LONGVARCHAR:
                        // getObject is called first so that wasNull refers to this column before
                        // the string is fetched.
                        Object val = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | val == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = sourceRSet.getString(colNum);
                        }
                        
                        tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, sourceRSMD
                                .getPrecision(colNum));
                        
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.ARRAY:
                    case java.sql.Types.BLOB:
                    case java.sql.Types.CLOB:
                    case java.sql.Types.DATALINK:
                    case java.sql.Types.DISTINCT:
                    case java.sql.Types.JAVA_OBJECT:
                    case java.sql.Types.NULL:
                    case java.sql.Types.REF:
                    case java.sql.Types.STRUCT:
                        break;
                    case java.sql.Types.REAL:
                        // The value is fetched only so that wasNull reports on this column; the
                        // returned object is not used.
                        sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull()) {
                            tmpStr = "";
                        } else {
                            // Formatted through decimalFormat, then reformatNumber strips spaces
                            // when no grouping character is set, and the text is left-padded with
                            // numericPadChar to the column precision.
                            tmpStr = reformatNumber(decimalFormat.format(sourceRSet.getFloat(colNum)));
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.DOUBLE:
                        sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull()) {
                            tmpStr = "";
                        } else {
                            tmpStr = reformatNumber(decimalFormat.format(sourceRSet.getDouble(colNum)));
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                        sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull()) {
                            tmpStr = "";
                        } else {
                            BigDecimal bigDecimal = sourceRSet.getBigDecimal(colNum);
                            tmpStr = reformatNumber(decimalFormat.format(bigDecimal));
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.BIT:
                    case java.sql.Types.BOOLEAN:
                        Object objBool = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | objBool == null) {
                            tmpStr = "";
                        } else {
                            // Numeric booleans are a single 1 or 0 with no padding; text booleans
                            // are right-padded to 5 so true and false take the same width.
                            if (booleanAsNumeric) {
                                tmpStr = (sourceRSet.getBoolean(colNum) ? "1" : "0");
                            } else {
                                tmpStr = sourceRSet.getBoolean(colNum) + "";
                                tmpStr = StringOperations.rightPad(tmpStr, stringPadChar, 5);
                            }
                        }
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.BIGINT:
                        Object objB = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | objB == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = sourceRSet.getLong(colNum) + "";
                        }
                        // BIGINT uses Long's plain text, not decimalFormat: 42 in a column of
                        // precision 6 with numericPadChar 0 becomes 000042.
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.INTEGER:
                        Object objI = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | objI == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = sourceRSet.getInt(colNum) + "";
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    
                    case java.sql.Types.TINYINT:
                        Object objT = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | objT == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = sourceRSet.getByte(colNum) + "";
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                    case java.sql.Types.SMALLINT:
                        Object objS = sourceRSet.getObject(colNum);
                        if (sourceRSet.wasNull() | objS == null) {
                            tmpStr = "";
                        } else {
                            tmpStr = sourceRSet.getShort(colNum) + "";
                        }
                        tmpStr = StringOperations.leftPad(tmpStr, numericPadChar, sourceRSMD.getPrecision(colNum));
                        out.write(tmpStr);
                        break;
                }
            } catch (NullPointerException e) {
                tmpStr = "";
                tmpStr = StringOperations.leftPad(tmpStr, stringPadChar, sourceRSMD.getPrecision(colNum));
                out.write(tmpStr);
            }
        } catch (java.sql.SQLException e) {
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.7") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.8") + colName, e);
        } catch (java.io.IOException e) {
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.9") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.10") + colName, e);
        } catch (Exception e) {
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.11") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.12") + colName, e);
        }
        
        // For the skipped binary and structured types tmpStr is still empty, so they add 0 to the
        // row width.
        ret += tmpStr.length();
        
        return (ret);
    }
    
    /**
     * The fixed layout reuses the separated header of column names, so its header line is not
     * fixed-width.
     */
    int generateFixedHeader(Writer out) throws EngineExceptionI {
        return (generateVariableHeader(out));
    }
    
    /**
     * Column name, JDBC type from java.sql.Types and 1-based column index, captured once per
     * query.
     */
    class  FieldInfoPipe {
        public int index;

        int colType;
        String name;
        public FieldInfoPipe(String string, int columnType, int i) {
			index=i;
			name=string;
			colType=columnType;
		}
        
        
    }
    
    /**
     * Writes every column of the current row in metadata order through writeFixedValue and returns
     * the total width; nothing is written between fields or at the end. Failures are logged and
     * rethrown wrapped.
     */
    int writeFixedDataFile(Writer out, int numRecord, java.sql.ResultSet sourceRSet,
            java.sql.ResultSetMetaData sourceRSMD) throws EngineExceptionI {
        
        int ret = 0;
        try {
            for (int i = 1; i <= sourceRSMD.getColumnCount(); i++) {
                ret += writeFixedValue(out, sourceRSet, sourceRSMD, i);
            }
        } catch (java.sql.SQLException e) {
            write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName
                            + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    "SQLException : " + e.getMessage(), "String", false);
            throw new EngineExceptionI(e);
        } catch (EngineExceptionI e) {
            write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName
                            + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    "EngineExceptionI : " + e.getMessage(), "String", false);
            throw new EngineExceptionI(e);
        }
        
        return (ret);
    }
    
    
    /**
     * Formats column colNum (1-based) of the current row for the separated layout, writes it
     * followed by endField and returns the characters written. The type comes from fieldInfos, so
     * that array must be built for this query first. A null non-string value, and any type without
     * a case, gives an empty field that still writes endField, which keeps the column count
     * stable.
     */
    int writeVariableValue(Writer out, java.sql.ResultSet sourceRSet, int colNum, String endField)
            throws EngineExceptionI {
        int ret = 0;
        String tmpStr = "";
        int colType = 0;
        try {
            try {
            	colType=fieldInfos[colNum-1].colType;
                
             
                switch (colType) {
                    case java.sql.Types.LONGVARBINARY:
                    case java.sql.Types.VARBINARY:
                    case java.sql.Types.BINARY:
                        break;
                    case java.sql.Types.DATE:
                        Object val = sourceRSet.getDate(colNum);
                        if (val != null && !sourceRSet.wasNull()) {
                            tmpStr = dateFormat.format((java.sql.Date) val);
                        }
                        break;
                    case java.sql.Types.TIMESTAMP:
                        Object val2 = sourceRSet.getTimestamp(colNum);
                        if (val2 != null && !sourceRSet.wasNull()) {
                            tmpStr = dateFormat.format(new Date(((java.sql.Timestamp) val2).getTime()));
                        }
                        break;
                        
                    case java.sql.Types.TIME:
                        Object val3 = sourceRSet.getTime(colNum);
                        if (val3 != null && !sourceRSet.wasNull()) {
                            tmpStr = ((java.sql.Time) val3).toString();
                        }
                        break;
                        
                    case java.sql.Types.VARCHAR:
                    case java.sql.Types.NVARCHAR:
                    case java.sql.Types.CHAR:
                    case java.sql.Types.NCHAR:
                    case java.sql.Types.LONGNVARCHAR:
                    case java.sql.Types.LONGVARCHAR:
                        // The delimiter is placed around the value as it stands; a null string
                        // gives the two delimiters alone.
                        Object val4 = sourceRSet.getString(colNum);
                        if (val4 != null && !sourceRSet.wasNull()) {
                            tmpStr = stringDelimiter + ((String) val4) + stringDelimiter;
                        } else {
                            tmpStr = stringDelimiter + stringDelimiter;
                        }


                        break;
                        
                    case java.sql.Types.REAL:
                        // The float is boxed into an Object, which is never null, so only wasNull
                        // tells a SQL null from 0; the same holds for the other boxed reads below.
                        Object decV = sourceRSet.getFloat(colNum);
                        if (decV != null && !sourceRSet.wasNull()) {
                        	tmpStr = decimalFormat.format(decV);
                        }
                        break;
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.DOUBLE:
                        Object objD = sourceRSet.getDouble(colNum);
                        if (objD != null && !sourceRSet.wasNull()) {
                        	tmpStr = decimalFormat.format(objD);
                        }
                        break;
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                        Object objBD = sourceRSet.getBigDecimal(colNum);
                        if (objBD != null) {
                            if (!sourceRSet.wasNull()) {
	                        	tmpStr = decimalFormat.format(objBD);
                            }
                        }
                        break;
                        
                    case java.sql.Types.BIT:
                    case java.sql.Types.BOOLEAN:
                        Object objBool = sourceRSet.getBoolean(colNum);
                        if (objBool != null && !sourceRSet.wasNull()) {
                            if (booleanAsNumeric) {
                                tmpStr = ((Boolean) objBool).booleanValue() ? "1" : "0";
                            } else {
                                tmpStr = ((Boolean) objBool).toString();
                            }
                        }
                        break;
                        
                    case java.sql.Types.BIGINT:
                        Object objB = sourceRSet.getLong(colNum);
                        if (objB != null && !sourceRSet.wasNull()) {
                            tmpStr = ((Long) objB).toString();
                        }
                        break;
                    case java.sql.Types.INTEGER:
                        
                        // Read as a primitive, so wasNull is the only null test; a NULL column
                        // reads as 0 and is dropped.
                        int i4 = sourceRSet.getInt(colNum);
                        if (!sourceRSet.wasNull()) {
                            tmpStr = Integer.toString(i4);
                        }
                        break;
                        
                    case java.sql.Types.TINYINT:
                        Object objT = sourceRSet.getByte(colNum);
                        if (objT != null && !sourceRSet.wasNull()) {
                            tmpStr = ((Byte) objT).toString();
                        }
                        break;
                    case java.sql.Types.SMALLINT:
                        Object objS = sourceRSet.getShort(colNum);
                        if (objS != null && !sourceRSet.wasNull()) {
                            tmpStr = ((Short) objS).toString();
                        }
                        break;
                        
                    case java.sql.Types.ARRAY:
                    case java.sql.Types.BLOB:
                    case java.sql.Types.CLOB:
                    case java.sql.Types.DATALINK:
                    case java.sql.Types.DISTINCT:
                    case java.sql.Types.JAVA_OBJECT:
                    case java.sql.Types.NULL:
                    case java.sql.Types.REF:
                    case java.sql.Types.STRUCT:
                    // default shares this empty branch, so JDBC types with no case here give an
                    // empty field.
                    default:
                        break;
                }
            } catch (NullPointerException e) {
                tmpStr = "";
            }
            
        } catch (java.sql.SQLException e) {
            String colName = fieldInfos[colNum - 1].name;
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.13") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.14") + colName, e);
        } catch (Exception e) {
            String colName = fieldInfos[colNum - 1].name;
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.15") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.16") + colName, e);
        }
        
        try {
            // Value and separator go out in one call; the result counts characters, which can
            // differ from the bytes the encoder produces.
            out.write(tmpStr + endField);
            ret = (tmpStr + endField).length();
        } catch (java.io.IOException e) {
            String colName = fieldInfos[colNum - 1].name;
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.17") + colName + "' - " + e.getMessage(),
                    "String", false);
            ret = -1;
            throw new EngineExceptionI(Messages.getString("CopyOfSqlFileExportActionCodePipeI.18") + colName, e);
        }
        
        return (ret);
    }
    
    /**
     * Writes all columnCount fields of the current row with fieldSep between them and none after
     * the last; the row separator is the caller's job. For string fields a, b and c with ; and no
     * delimiter this writes a;b;c and returns 5.
     */
    int writeVariableDataFile(Writer out, int numRecord, ResultSet sourceRSet) throws EngineExceptionI {
        int ret = 0;
        try {
            for (int i = 1; i <= columnCount; i++) {
                if (i != columnCount) {
                	ret += writeVariableValue(out, sourceRSet, i, fieldSep);
                } else {
                	ret += writeVariableValue(out, sourceRSet, i, "");
                }
            }
            
        } catch (EngineExceptionI e) {
            write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName
                    + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    "EngineExceptionI : " + e.getMessage(), "String", false);
            throw new EngineExceptionI(e);
        }
        
        return (ret);
    }
    
    /**
     * Writes the header from the fieldInfos names, joined by fieldSep and ended by rowSep, and
     * returns its length. With addRecordNumber a 0 column comes first to line up with the row
     * numbers. For columns ID and NAME, separator ;, a one-character rowSep and record numbers on,
     * it writes 0;ID;NAME plus rowSep and returns 10. With no columns only the optional 0 column
     * is written, without a rowSep.
     */
    int generateVariableHeader(Writer out) throws EngineExceptionI {
        
        int ret = 0;
        try {
            if (addRecordNumber) {
                out.write("0" + fieldSep);
                ret += 1 + fieldSep.length();
            }
            
            for (int i = 1; i <= columnCount; i++) {
                ret += fieldInfos[i-1].name.length();
                out.write(fieldInfos[i-1].name);
                if (i != columnCount) {
                    out.write(fieldSep);
                    ret += fieldSep.length();
                } else {
                    // The rowSep ending the header is why the first row after it is written
                    // without a leading one.
                    out.write(rowSep);
                    ret += rowSep.length();
                }
            }
            
        } catch (java.io.IOException e) {
            write(sessionName, "SqlFileExportActionCodeI=>writeVariableDataFile", actionName
                    + " : IOException : " + e.getMessage(), 1, actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    "IOException : " + e.getMessage(), "String", false);
            throw new EngineExceptionI(e);
        }
        
        return (ret);
    }
    
    /**
     * Reads the same settings as getDirectBindedFetchParameters from plain action parameters.
     * Differences: query text is used without binding, the zip mode is read, and missing
     * connection settings are thrown instead of returned as -1. The numeric symbols are applied in
     * two passes around the reads of the grouping and separator characters.
     */
    public int prepareSimpleExecuteCode() throws EngineExceptionI {
        int ret = 0;
        try {
            fileName = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILENAME");
            
            try {
                prepareSetConnection();
                connectionName = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_CONNECTION");
            } catch (EngineExceptionI e1) {
                try {
                    this.driver = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_DRIVER");
                    this.url = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_URL");
                    this.user = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_USER");
                    this.password = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_JAVA_PASSWORD");
                } catch (EngineExceptionI e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.19")
                            + e.getMessage(), 1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("CopyOfSqlFileExportActionCodePipeI.20") + e.getMessage(), "String",
                            false);
                    // Unlike the bound path, missing connection settings are thrown here rather
                    // than returned as -1.
                    throw new EngineExceptionI(e);
                }
            }
            
            try {
                if (actionTxtCode != null && !actionTxtCode.equals("")) {
                    // The action text is used as it stands, with no binding.
                    query = actionTxtCode;
                } else {
                    query = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY");
                }
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + Messages.getString("CopyOfSqlFileExportActionCodePipeI.21") + e.getMessage(), 1,
                        actionLevel, "WARNING");
                try {
                    this.queryFile = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_SQL_QUERY_FILE");
                    // The query file's content is used as it stands, with no binding.
                    query = com.zenriza.engine.actionCodes.utils.Tools.readFileAsString(queryFile, null);
                } catch (EngineExceptionI e2) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.22") + e2.getMessage(),
                            1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("CopyOfSqlFileExportActionCodePipeI.23") + e2.getMessage(), "String",
                            false);
                    throw new EngineExceptionI(e2);
                } catch (IOException e2) {
                    throw new EngineExceptionI(e2);
                }
            }
            
            try {
                String _fileFormat = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_FORMAT");
                if (_fileFormat.equals("fixed"))
                {
                    this.fileFormat = FORMAT_POSITIONNAL;
                } else {
                    this.fileFormat = FORMAT_VARIABLE;
                }
            } catch (EngineExceptionI e) {
                this.fileFormat = FORMAT_VARIABLE;
            }
            
            try {
                String _zipMode = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ZIP_MODE");
                // Case is ignored, so gzip, GZIP and Gzip all select gzip; anything else writes
                // plain files.
                if (_zipMode.toLowerCase().equals("gzip"))
                {
                    this.zipMode = ZIP_MODE_GZIP;
                } else {
                    this.zipMode = ZIP_MODE_NONE;
                }
            } catch (EngineExceptionI e) {
                this.zipMode = ZIP_MODE_NONE;
            }
            
            try {
                this.fileAppend = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_APPEND");
            } catch (EngineExceptionI e) {
                this.fileAppend = false;
            }
            
            try {
                this.fileEncoding = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_ENCODING");
            } catch (EngineExceptionI e) {
                this.fileEncoding = Charset.defaultCharset().displayName();
            }
            
            try {
                this.fieldSep = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FIELD_SEP");
            } catch (EngineExceptionI e) {
                try {
                    xFieldSep = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XFIELD_SEP");
                    if (xFieldSep != null) {
                        fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
                    }
                } catch (EngineExceptionI e2) {
                    fieldSep = ";";
                    xFieldSep = null;
                }
            }
            
            try {
                this.rowSep = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP");
            } catch (EngineExceptionI e) {
                try {
                    xRowSep = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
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
                this.beginWithRowSepWhenAppendMode = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
            } catch (EngineExceptionI e) {
                this.beginWithRowSepWhenAppendMode = true;
            }
            
            try {
                this.closeLastRowWithRowSep = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ROW_SEP_ON_LAST_ROW");
            } catch (EngineExceptionI e) {
                this.closeLastRowWithRowSep = false;
            }
            
            try {
                this.numericAsAbsolute = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ABSOLUTE_NUMERIC");
            } catch (EngineExceptionI e) {
                this.numericAsAbsolute = false;
            }
            
            try {
                this.booleanAsNumeric = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_BOOLEAN_AS_NUMERIC");
            } catch (EngineExceptionI e) {
                this.booleanAsNumeric = true;
            }
            
            try {
                this.addRecordNumber = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_ADD_RECORD_NUMBER");
            } catch (EngineExceptionI e) {
                this.addRecordNumber = false;
            }
            
            try {
                this.generateHeader = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_HEADER");
            } catch (EngineExceptionI e) {
                this.generateHeader = false;
            }
            
            try {
                this.generateIfEmpty = this.getBooleanParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_GENERATE_IF_EMPTY");
            } catch (EngineExceptionI e) {
                this.generateIfEmpty = false;
            }
            
            try {
                this.fetchSize = this.getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FETCH_SIZE");
            } catch (EngineExceptionI e) {
                this.fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
            }
            
            try {
                strDateFormat = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_DATE_FORMAT");
                dateFormat = new SimpleDateFormat(strDateFormat);
            } catch (EngineExceptionI e) {
                strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
                dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
            } catch (Exception e) {
                dateFormat = new SimpleDateFormat(runtimeContext.GLOBAL_DATE_FORMAT);
            }
            
            try {
                this.numericPadChar = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_PAD_CHAR");
            } catch (EngineExceptionI e) {
                this.numericPadChar = " ";
            }
            
            try {
                this.stringPadChar = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_PAD_CHAR");
            } catch (EngineExceptionI e) {
                this.stringPadChar = " ";
            }
            
            try {
                this.stringDelimiter = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_STRING_DELIMITER");
            } catch (EngineExceptionI e) {
                String xStringDelimiter = null;
                try {
                    xStringDelimiter = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_XSTRING_DELIMITER");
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
                this.fileBufferSize = this.getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_FILE_BUFFER_SIZE");
            } catch (EngineExceptionI e) {
                this.fileBufferSize = 8192;
            }
            try {
                this.fileBufferSize = this.getIntegerParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "FILE_BUFFER_SIZE");
            } catch (EngineExceptionI e) {
                // Without FILE_BUFFER_SIZE, the size read above is kept.
            }
            
            try {
                this.sMaxFileSize = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_MAX_FILE_SIZE");
            } catch (EngineExceptionI e) {
                this.sMaxFileSize = "";
            }
            
            // This first pass uses the numeric characters as they stand before the reads below:
            // the defaults on a new instance, or the values left from an earlier run.
            dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
            if (numericGroupingChar.length() > 0) {
                dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
            }
            
            decimalFormat = new DecimalFormat("", dfs);
            decimalFormat.setParseBigDecimal(true);
            
            try {
                this.numericGroupingChar = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_GROUPING_CHAR");
            } catch (EngineExceptionI e) {
                // With no grouping parameter, grouping is switched off on the formatter, so large
                // numbers carry no grouping separator.
                decimalFormat.setGroupingUsed(false);
                this.numericGroupingChar = "";
            }
            
            try {
                this.numericSeparatorChar = this.getStringParameter(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NUMERIC_SEPARATOR_CHAR");
            } catch (EngineExceptionI e) {
                this.numericSeparatorChar = ".";
            }
            // Second pass with the characters just read; setDecimalFormatSymbols then hands the
            // updated symbols to the formatter.
            dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
            if (numericGroupingChar.length() > 0) {
                dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
            }
            decimalFormat.setDecimalFormatSymbols(dfs);
            
            try {
                this.sMaxFileSize = sMaxFileSize.trim();
                if (sMaxFileSize.equals(""))
                {
                    maxFileSize = -1;
                    sMaxFileSize = "";
                } else {
                    // group 1: megabytes, group 2: kilobytes, group 3: gigabytes, group 4: bytes
                    String sPattern = "(.*)M|(.*)K|(.*)G|(.*)";
                    
                    Pattern pattern = Pattern.compile(sPattern);
                    Matcher match = pattern.matcher(sMaxFileSize);
                    if (match.matches()) {
                        // Alternation leaves only the matching alternative's group non-null, so
                        // the group tested picks the unit: 2 for K, 1 for M, 3 for G, otherwise 4
                        // for a bare number.
                        if (match.group(2) != null) {
                            long fSize = Long.parseLong(match.group(2));
                            maxFileSize = fSize * 1024;
                        } else if (match.group(1) != null) {
                            long fSize = Long.parseLong(match.group(1));
                            maxFileSize = fSize * 1024 * 1024;
                        } else if (match.group(3) != null) {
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
                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.24") + e.getMessage(), 1,
                    actionLevel, "ERROR");
            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                    + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                    Messages.getString("CopyOfSqlFileExportActionCodePipeI.25") + e.getMessage(), "String",
                    false);
            throw new EngineExceptionI(e);
        }
        
        return (ret);
    }
    
    /**
     * Entry point for both paths; the settings must already have been read by one of the two
     * parameter methods.
     */
    public int executeSimpleCode() throws EngineExceptionI {
    	return executeSimpleCodePipe();
    }
    
    /**
     * Connects, runs the query, then streams the rows through a pipe between two threads and waits
     * for both. Returns -1 when no query is set, otherwise 0 after publishing SQL_NB_ROWS and
     * SQL_EXP_NB_FILES. A failure on either thread is rethrown wrapped once both have ended.
     */
    public int executeSimpleCodePipe() throws EngineExceptionI {
        
        int ret = 0;
        // Counters and the split queue are reset, so a second export on the same instance starts
        // again at file 001 with no offsets left over.
        currentFileSize = 0;
        nbFiles = 0;
        currentFileId = 1;
        byteReadForCreation = 0;
        splitOffsets.clear();
        exception = null;
        write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                + Messages.getString("CopyOfSqlFileExportActionCodePipeI.26"), 1, actionLevel, "DEBUG");
        
        if (ret == 0) {
            
            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.27"), 1, actionLevel, "DEBUG");
            
            try {
                // A configured connection name takes a managed connection with the transaction
                // settings; otherwise a direct JDBC connection is opened from driver, URL and
                // credentials, and closeConnection later closes only that kind.
                if (connectionName != null && !connectionName.equals("")) {
                    this.write(sessionName, actionClassName + "=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.28") + connectionName,
                            3, actionLevel, "DEBUG");
                    
                    jdbcConnection = this.setConnection(connectionName, sqlTransName, sqlTransType);
                    isRdbmsLinked = true;
                } else {
                    jdbcConnection = openConnection(driver, url, user, password);
                }
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName + " : Engine Exception : " + e.getMessage(), 1, actionLevel, "ERROR");
                throw new EngineExceptionI(e);
            }
            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                    + " : Connection = OK ", 1, actionLevel, "DEBUG");
            try {
            	fileCreated = false;
            	java.sql.Statement stmtSelect = null;
            			
                try {
                    stmtSelect = createResultSetStatement(jdbcConnection);
                    // The fetch size also sets the flush interval in readSqlToOutput.
                    stmtSelect.setFetchSize(fetchSize);
                    
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.29"), 1, actionLevel,
                            "DEBUG");
                    
                    // Without a query nothing runs; the finally below still closes the statement.
                    if (query == null) {
                        return -1;
                    }
                    
                    // Stored in the field so readSqlToOutput, on the SQL thread, can read it.
                    sourceRSet = stmtSelect.executeQuery(query);

                    java.sql.ResultSetMetaData sourceRSMD = sourceRSet.getMetaData();

                    numRecord = 0;
                    
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.30"), 1, actionLevel,
                            "DEBUG");
                    
                    currentFileSize = 0;
                    currentFileId = 1;
                    // The file thread replaces this name when createCurrentFile applies a
                    // size-limit suffix.
                    currentFileName = fileName;
                    addRowToDeb = false;
                    File f = null;
                    
                    columnCount = sourceRSMD.getColumnCount();
                    // fieldInfos is filled before either thread starts, since writeVariableValue
                    // and the header read it.
                    fieldInfos = new FieldInfoPipe[columnCount];
                    
                    for (int i = 0; i < columnCount; i++) {
                        fieldInfos[i] = new FieldInfoPipe(sourceRSMD.getColumnName(i + 1),sourceRSMD.getColumnType(i + 1),i + 1);
                    }

                    // One thread writes the rows into the pipe, the other copies the pipe into the output files
                    PipedInputStream pis = new PipedInputStream(fileBufferSize);
                    // Connecting the output end to the input end creates the pipe;
                    // PipedInputStream(fileBufferSize) bounds the bytes that can wait unread, and
                    // a size of 0 or less makes that constructor throw IllegalArgumentException.
                    PipedOutputStream pos = new PipedOutputStream(pis);
                    
                    in = pis;
                    // Reset with each new pipe; the offsets in splitOffsets are positions in this
                    // count.
                    pipeBytes = 0;
                    // The anonymous FilterOutputStream adds every byte the encoder emits to
                    // pipeBytes; out is FilterOutputStream's field, the pipe's output end. The
                    // array override calls the pipe directly rather than super, so arrays go in
                    // one call and no byte is counted twice.
                    writer = new BufferedWriter(new OutputStreamWriter(new FilterOutputStream(pos) {
                    	public void write(int b) throws IOException {
                    		out.write(b);
                    		pipeBytes++;
                    	}
                    	public void write(byte[] b, int off, int len) throws IOException {
                    		out.write(b, off, len);
                    		pipeBytes += len;
                    	}
                    }, fileEncoding),fileBufferSize);

                    // SQL thread: writes every row, then the optional closing rowSep, and stores
                    // any failure in exception, since run cannot throw checked exceptions.
                    Thread readSql= new Thread(){
                    	public void run(){
                    		try {
								readSqlToOutput();
		                        // Not after a split on the last row, which ended its file with
		                        // rowSep already, nor on an empty result
		                        if (closeLastRowWithRowSep && currentFileSize > 0) {
		                            writer.write(rowSep);
		                            currentFileSize += rowSep.length();
		                        }
							} catch (SQLException e) {
								if (exception == null) exception = e;
							} catch (InterruptedException e) {
								if (exception == null) exception = e;
							} catch (IOException e) {
								if (exception == null) exception = e;
							} catch (EngineExceptionI e) {
								if (exception == null) exception = e;
							} finally {
		                        // Closing the writer flushes the last buffered characters and
		                        // closes the write end of the pipe, even after a failure. Only
		                        // then does in.read on the file thread return -1 and end its
		                        // loop. Any closing row separator must therefore be written
		                        // before this close.
								try {
									writer.close();
								} catch (IOException e) {
									if (exception == null) exception = e;
								}
							}
                    	}
                    };
                    // Started first; it can fill the writer buffer and the pipe before it blocks
                    // waiting for the file thread.
                    readSql.start();

                    // File thread: copies the pipe into the output files. Closing the read end
                    // afterwards also covers the case where readInputToOutput stopped on an
                    // IOException, and makes further pipe writes by the SQL thread fail instead of
                    // blocking.
                    Thread writeFile= new Thread(){
                    	public void run(){
                            readInputToOutput();
						    try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
                    	}
                    };
                    writeFile.start();
                    
                    
                    try {
						// The file thread normally ends once the SQL thread has closed the writer.
						// Joining both also makes the threads' writes to exception, numRecord,
						// nbFiles and currentFileSize visible on this thread.
						writeFile.join();
						readSql.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (exception != null) {
						throw new EngineExceptionI(exception);
					}
                    
                    if (fileCreated) {
                    	closeOutputStreamWriter();
                    } else {
                        // An empty result with generateIfEmpty uses the plain fileName, even when
                        // a size limit would give suffixed names. The header follows the same
                        // append rules as on the row path.
                        if (currentFileSize == 0 && generateIfEmpty) {
                            f = new File(fileName);
                            if (f.exists() && fileAppend) {
                                addRowToDeb = true;
                            } else {
                                addRowToDeb = false;
                            }
                            
                            newOutputStreamWriter(fileName);
                            
                            nbFiles++;
                            addVariableWithULog(runtimeContext.VAR_PREFIXE
                                    + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
                            
                            if (addRowToDeb && beginWithRowSepWhenAppendMode) {
                                writer.write(rowSep);
                                currentFileSize += rowSep.length();
                            }
                            // Same header rule as for rows: left out only when appending onto an
                            // existing file without copyHeaderWhenAppend.
                            if (this.generateHeader
                                    && (this.fileAppend && copyHeaderWhenAppend && (addRowToDeb) || (this.fileAppend & !addRowToDeb) || (!this.fileAppend))) {
                                if (this.fileFormat == FORMAT_VARIABLE) {
                                    currentFileSize += generateVariableHeader(writer);
                                } else if (this.fileFormat == FORMAT_POSITIONNAL) {
                                    currentFileSize += generateFixedHeader(writer);
                                }
                            }
                            closeOutputStreamWriter();
                        }
                    }
                    
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS",String.valueOf(numRecord), "Integer", false);
                    
                } catch (java.sql.SQLException e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            "SQLException : " + e.getMessage(), "String", false);
                    throw new EngineExceptionI(e);
                } catch (EngineExceptionI e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            "EngineExceptionI : " + e.getMessage(), "String", false);
                    throw new EngineExceptionI(e);
                } finally {
                    // The statement is closed on every path, and a failure to close it is ignored.
                    if (stmtSelect != null) {
                        try {
                            stmtSelect.close();
                        } catch (java.sql.SQLException e) {
                        }
                    }
                }
                
                // Reached only when the export did not throw; a named connection stays open.
                closeConnection();
            } catch (FileNotFoundException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + Messages.getString("CopyOfSqlFileExportActionCodePipeI.31") + e.getMessage(),
                        1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "FileNotFoundException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (UnsupportedEncodingException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : UnsupportedEncodingException : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "UnsupportedEncodingException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (java.io.IOException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : IOException : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "IOException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "EngineExceptionI : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            }
            
        }
        
        // Publishes the final file count, which the file thread kept while opening files.
        addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
        return (ret);
        
    }
    /**
     * Runs on the file thread. Reads the pipe in chunks of at most fileBufferSize bytes until read
     * returns -1. It compares its running total of bytes read with the first of splitOffsets to
     * decide when createCurrentFile opens the next output.
     */
    private void readInputToOutput() {
		try {

			// Locals that hide the stream fields of the same names, so the open file streams
			// belong to this thread alone.
			FileOutputStream fileOutputStream = null;
			BufferedOutputStream bufferedOutputStream=null;
			OutputStream os=null;
		    byte[] buffer = new byte[fileBufferSize];

		    // count is the number of valid bytes at the start of buffer and sizeWriteByte the
		    // total read from the pipe so far, so sizeWriteByte minus a split offset is how many
		    // bytes of the current chunk lie past that split.
		    int count = 0;
		    int sizeWriteByte=0;
		    do {
		    	// nb: bytes of the chunk after the next split; the first chunk opens the first file
		    	Integer split=splitOffsets.peek();
		    	int nb=os==null?count:split==null?-1:sizeWriteByte-split;

		    	System.out.println(nb);
		    	// A split falls inside the chunk when 0 < nb <= count. With 8192-byte chunks and a
		    	// split at 10000, the second read brings sizeWriteByte to 16384 and nb to 6384, so
		    	// 1808 bytes finish the old file and 6384 start the new one. With no file yet, nb
		    	// equals count, which opens the first file and keeps the whole chunk.
		    	if(count>0&&nb<=count&&nb>0){
					int nbToRead=0;
		    		if(os!=null){
		    			// The offset is consumed only when an old file is finished; opening the
		    			// first file leaves the queue as it is.
		    			splitOffsets.poll();
		    			nbToRead=count-nb;
		    			os.write(buffer,0,nbToRead);
		    			// Closing os flushes its buffered bytes through to the file and, in gzip
		    			// mode, completes the compressed stream.
		    			os.close();

		    			if(bufferedOutputStream!=null){
		    				bufferedOutputStream.close();
		    			}
		    			if(fileOutputStream!=null){
		    				fileOutputStream.close();
		    			}
		    		}

		    		// The name and counters are settled before the stream below opens the file, so
		    		// the existence test in createCurrentFile sees the disk as it was before this
		    		// file was opened.
		    		createCurrentFile();
		    		
		    		// Appends when fileAppend is set, otherwise truncates the file.
		    		fileOutputStream = new FileOutputStream(currentFileName, fileAppend);					 
					bufferedOutputStream = new BufferedOutputStream(fileOutputStream,fileBufferSize);
		    		
					os=null;
					if(zipMode==ZIP_MODE_GZIP){
						os = new GZIPOutputStream(bufferedOutputStream);
					}else{
						os=bufferedOutputStream;
					}

			    	// The bytes after the split go round again without a read, as they may hold
			    	// the next split.
			    	System.arraycopy(buffer, nbToRead, buffer, 0, nb);
			    	count = nb;
			    	// In a do-while, continue jumps to the count != -1 test, which passes because
			    	// nb > 0, so the loop goes round again on the moved bytes without reading.
			    	continue;
				    	
		    	}else{
		    		// No split in this chunk: all count bytes go to the current file. Before the
		    		// first file exists os is null, which happens only on the first pass with
		    		// count 0.
		    		if(os!=null)
						os.write(buffer, 0, count);
		    	}
		    	


				// Blocks until the SQL thread has written bytes or closed the pipe; returns -1
				// once the pipe is closed and drained.
				count = in.read(buffer, 0, buffer.length);
		    	// At the end adding -1 lowers the total by one, but the loop stops at once, so the
		    	// total is not used again.
		    	sizeWriteByte += count;
		    	

			    }while (count != -1);
			    
			    // Normal end: the read end is closed, then the last file's streams, outermost
			    // first, so buffered bytes and any gzip trailer reach the file.
			    in.close();
			    if(os!=null){
			    	os.close();
			    }
    			if(bufferedOutputStream!=null){
    				bufferedOutputStream.close();
    			}
    			if(fileOutputStream!=null){
    				fileOutputStream.close();
    			}
		} catch (IOException e) {
			if (exception == null) exception = e;
		}
	}

	/**
	 * Runs on the file thread whenever a new output must start. With a size limit the name is
	 * fileName plus currentFileId padded to three digits, so id 1 gives out.csv001 for out.csv;
	 * without one every call reuses fileName. It then advances currentFileId, counts the file in
	 * nbFiles and publishes SQL_EXP_NB_FILES.
	 */
	private void createCurrentFile() {
    	if (maxFileSize != -1) {
            currentFileName = fileName + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
        }
	    // The check runs before the file is opened, so it reflects what was on disk before this
	    // export wrote to it.
	    File f = new File(currentFileName);
	    if (f.exists() && this.fileAppend) {
	        addRowToDeb = true;
	    } else {
	        addRowToDeb = false;
	    }
	    
	    
	    currentFileId++;
	    nbFiles++;
	    addVariableWithULog(runtimeContext.VAR_PREFIXE
	            + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
	            + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
	}

	/**
	 * Runs on the SQL thread. For each row it writes either the start-of-file material (append
	 * separator and header) or a rowSep, then the row in the configured layout. After a row that
	 * brings currentFileSize to maxFileSize it queues the pipe offset where the next file starts.
	 * Rows after that offset are framed as the start of a new file, matching what the file thread
	 * does there.
	 */
	private void readSqlToOutput() throws SQLException, InterruptedException, IOException, EngineExceptionI {
		int ret = 0;
		boolean debFile=true;
		// Kept in step with currentFileId on the file thread: both start at 1 and advance once per
		// file, so the name tested here is the one createCurrentFile will open.
		int nextFileId=1;
		 while (sourceRSet.next()&&ret==0) {
	            // Tests and clears the interrupt flag of this thread; the InterruptedException
	            // ends the export through the exception field.
	            if (Thread.interrupted()) {
	                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
	                        + Messages.getString("CopyOfSqlFileExportActionCodePipeI.32"), 3, actionLevel, "DEBUG");
	                throw new InterruptedException();
	            }
	            numRecord++;
	            
	            // debFile starts true and is set again after each split, so this branch runs for
	            // the first row of every file.
	            if (numRecord == 1 || debFile) {
	                // The file thread creates this file, and sets the field addRowToDeb, only once
	                // its bytes arrive, so whether the file exists is decided here.
	                boolean addRowToDeb = fileAppend && new File(maxFileSize != -1 ? fileName
	                        + StringOperations.leftPad(String.valueOf(nextFileId++), "0", 3) : fileName).exists();
	                if (addRowToDeb && beginWithRowSepWhenAppendMode) {
	                    writer.write(rowSep);
	                    currentFileSize += rowSep.length();
	                }
	                
	                // When generateHeader is set, the header is left out only when appending onto
	                // an existing file without copyHeaderWhenAppend; new files, and every file
	                // when not appending, get it.
	                if (generateHeader
	                        && (fileAppend && copyHeaderWhenAppend && (addRowToDeb) || (fileAppend & !addRowToDeb) || (!fileAppend))) {
	                    if (fileFormat == FORMAT_VARIABLE) {
	                        currentFileSize += generateVariableHeader(writer);
	                    } else if (fileFormat == FORMAT_POSITIONNAL) {
	                        currentFileSize += generateFixedHeader(writer);
	                    }
	                }
	                debFile = false;
	            }else{
	            	// Every later row of a file is preceded by rowSep, so a file ends without one
	            	// unless closeLastRowWithRowSep is set.
	            	writer.write(rowSep);
	                currentFileSize += rowSep.length();
		            debFile = false;
	            }
	            
	           
	            
	            if (fileFormat == FORMAT_VARIABLE) {
	                if (addRecordNumber) {
	                    String s = numRecord + fieldSep;
	                    writer.write(s);
	                    currentFileSize += s.length();
	                }
	                // currentFileSize counts characters, so with a multi-byte encoding a file's
	                // byte size can exceed maxFileSize; é counts 1 here but takes 2 bytes in
	                // UTF-8.
	                currentFileSize += writeVariableDataFile(writer, numRecord, sourceRSet);
	            } else if (fileFormat == FORMAT_POSITIONNAL) {
	                if (addRecordNumber) {
	                    String s = StringOperations.leftPad(String.valueOf(numRecord),"0",10);
	                	writer.write(s);
	                    currentFileSize += s.length();
	                }
	                // The fixed layout asks the result set for its metadata on each row, while the
	                // separated layout uses fieldInfos.
	                currentFileSize += writeFixedDataFile(writer, numRecord, sourceRSet, sourceRSet.getMetaData());
	            }
	            
	            if (fetchSize != 0 && numRecord % fetchSize == 0) {
	                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
	                        + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS",String.valueOf(numRecord), "Integer", false);
	                // Flushing pushes the buffered rows through the encoder into the pipe so the
	                // file thread can write them; between flushes bytes move only when a buffer
	                // fills.
	                writer.flush();
	            }
		
		        // Marks the byte offset where the file writer must switch to the next file
		        if (maxFileSize != -1 && currentFileSize >= maxFileSize) {
		            // The closing separator is written before the offset is taken, so it stays
		            // inside the file being finished and not at the start of the next one.
		            if (closeLastRowWithRowSep) {
		            	currentFileSize += rowSep.length();
		                writer.write(rowSep);
		            }
		            // The offset is the count of encoded bytes in the pipe once the row is flushed
		            writer.flush();
		            byteReadForCreation=pipeBytes;
		            splitOffsets.add(byteReadForCreation);
		            // In a one-byte encoding with no header, rows of 300 characters, a
		            // one-character rowSep and maxFileSize 1000, the size goes 300, 601, 902,
		            // 1203. The fourth row ends the first file, 1203 is queued, and the count
		            // restarts at 0.
		            currentFileSize=0;
		            // Makes the next row take the start-of-file branch instead of writing a
		            // leading rowSep.
		            debFile = true;
		        }
	        }
	}
	
    /**
     * Single-thread form of the export. Rows are formatted as in readSqlToOutput, but files are
     * switched here between rows through newOutputStreamWriter and closeOutputStreamWriter. Its
     * counters, file name and result set are locals that hide the fields of the same names. With a
     * limit, a file ends right after the row that reaches it and the next file is opened at once.
     * Returns -1 when no query is set, otherwise 0.
     */
    public int executeSimpleCode1() throws EngineExceptionI {
        
        int ret = 0;
        
        Boolean fileCreated;
        int currentFileSize = 0;
        int nbFiles = 0;
        
        int currentFileId = 1;
        
        write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                + Messages.getString("CopyOfSqlFileExportActionCodePipeI.33"), 1, actionLevel, "DEBUG");
        
        if (ret == 0) {
            
            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.34"), 1, actionLevel, "DEBUG");
            
            try {
                if (connectionName != null && !connectionName.equals("")) {
                    this.write(sessionName, actionClassName + "=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.35") + connectionName,
                            3, actionLevel, "DEBUG");
                    
                    jdbcConnection = this.setConnection(connectionName, sqlTransName, sqlTransType);
                    isRdbmsLinked = true;
                } else {
                    jdbcConnection = openConnection(driver, url, user, password);
                }
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName + " : Engine Exception : " + e.getMessage(), 1, actionLevel, "ERROR");
                throw new EngineExceptionI(e);
            }
            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.36"), 1, actionLevel, "DEBUG");
            try {
                fileCreated = false;
                java.sql.Statement stmtSelect = null;
                try {
                    stmtSelect = createResultSetStatement(jdbcConnection);
                    stmtSelect.setFetchSize(fetchSize);
                    
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.37"), 1, actionLevel,
                            "DEBUG");
                    
                    if (query == null) {
                        return -1;
                    }
                    
                    java.sql.ResultSet sourceRSet = stmtSelect.executeQuery(query);
                    java.sql.ResultSetMetaData sourceRSMD = sourceRSet.getMetaData();
                    
                    int numRecord = 0;
                    
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.38"), 1, actionLevel,
                            "DEBUG");
                    
                    currentFileSize = 0;
                    currentFileId = 1;
                    String currentFileName = fileName;
                    Boolean debFile = true;
                    boolean addRowToDeb = false;
                    File f = null;

                    columnCount = sourceRSMD.getColumnCount();
                    fieldInfos = new FieldInfoPipe[columnCount];
                    
                    for (int i = 0; i < columnCount; i++) {
                        fieldInfos[i] = new FieldInfoPipe(sourceRSMD.getColumnName(i + 1),sourceRSMD.getColumnType(i + 1),i + 1);
                    }
                    
                    while (sourceRSet.next()&&ret==0) {
                        if (Thread.interrupted()) {
                            write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                                    + Messages.getString("CopyOfSqlFileExportActionCodePipeI.39"), 3, actionLevel, "DEBUG");
                            throw new InterruptedException();
                        }
                        numRecord++;
                        
                        if (numRecord == 1 || debFile) {
                            // fileCreated stays true after the first file, so later starts of file
                            // only write the header; the next file was already opened at the
                            // split.
                            if (!fileCreated) {
                            // The first file is fileName001 with a limit, the plain fileName
                            // without one.
                            if (maxFileSize != -1) {
                                currentFileName = fileName
                                        + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
                            }
                            
                            f = new File(currentFileName);
                            if (f.exists() && this.fileAppend) {
                                addRowToDeb = true;
                            } else {
                                addRowToDeb = false;
                            }
                            
                            
                            
                            newOutputStreamWriter(currentFileName);

                            // The append separator is written as soon as the file is opened,
                            // before any header.
                            if (addRowToDeb && this.beginWithRowSepWhenAppendMode) {
                                writer.write(rowSep);

                                currentFileSize += rowSep.length();
                            }
                            
                            nbFiles++;
                            addVariableWithULog(runtimeContext.VAR_PREFIXE
                                    + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
                            
                            fileCreated = true;
                            }
                            
                            // Same header rule as readSqlToOutput: left out only when appending
                            // onto an existing file without copyHeaderWhenAppend.
                            if (this.generateHeader
                                    && (this.fileAppend && copyHeaderWhenAppend && (addRowToDeb) || (this.fileAppend & !addRowToDeb) || (!this.fileAppend))) {
                                if (this.fileFormat == FORMAT_VARIABLE) {
                                    currentFileSize += generateVariableHeader(writer);
                                } else if (this.fileFormat == FORMAT_POSITIONNAL) {
                                    currentFileSize += generateFixedHeader(writer);
                                }
                            }
                            debFile = false;
                        } else {
                            writer.write(rowSep);
                            currentFileSize += rowSep.length();
                            debFile = false;
                        }
                        
                        if (fileFormat == FORMAT_VARIABLE) {
                            if (addRecordNumber) {
                                String s = numRecord + fieldSep;
                                writer.write(s);
                                currentFileSize += s.length();
                            }
                            currentFileSize += writeVariableDataFile(writer, numRecord, sourceRSet);
                        } else if (fileFormat == FORMAT_POSITIONNAL) {
                            if (addRecordNumber) {
                                String s = StringOperations.leftPad(String.valueOf(numRecord),"0",10);
                                writer.write(s);
                                currentFileSize += s.length();
                            }
                            currentFileSize += writeFixedDataFile(writer, numRecord, sourceRSet, sourceRSMD);
                        }
                        
                        if (fetchSize != 0 && numRecord % fetchSize == 0) {
                            addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                                    + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS",String.valueOf(numRecord), "Integer", false);
                            writer.flush();
                        }
                        
                        // Needs an open file; the closing rowSep goes into the file being
                        // finished, before it is closed.
                        if (maxFileSize != -1 && currentFileSize >= maxFileSize && fileCreated) {
                        	if (this.closeLastRowWithRowSep) {
                        		writer.write(rowSep);
                        		currentFileSize+=rowSep.length();
                            }
                        	closeOutputStreamWriter();
                            
                            currentFileId++;
                            currentFileSize = 0;
                            // currentFileId was advanced first, so the second file is fileName002.
                            currentFileName = fileName + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
                            f = new File(currentFileName);
                            if (f.exists() && this.fileAppend) {
                                addRowToDeb = true;
                            } else {
                                addRowToDeb = false;
                            }
                            
                            
                            
                            newOutputStreamWriter(currentFileName);
                            
                            if (addRowToDeb && this.beginWithRowSepWhenAppendMode) {
                                writer.write(rowSep);
                                currentFileSize += rowSep.length();
                            }
                            fileCreated = true;
                            
                            nbFiles++;
                            addVariableWithULog(runtimeContext.VAR_PREFIXE
                                    + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
                            
                            // Makes the next row write the header, if any, instead of a leading
                            // rowSep.
                            debFile = true;
                        }
                    }
                    
                    // With rows, the last file gets the optional closing rowSep and is closed;
                    // without rows fileCreated is still false and only generateIfEmpty creates a
                    // file.
                    if (fileCreated) {
                        if (this.closeLastRowWithRowSep) {
                            writer.write(rowSep);
                            
                            currentFileSize += rowSep.length();
                        }
                        closeOutputStreamWriter();
                    } else {
                        // An empty result uses the plain fileName even when a limit is set, with
                        // the same append separator and header rules as the row path.
                        if (currentFileSize == 0 && this.generateIfEmpty) {
                            f = new File(fileName);
                            if (f.exists() && this.fileAppend) {
                                addRowToDeb = true;
                            } else {
                                addRowToDeb = false;
                            }
                            
                            
                            newOutputStreamWriter(fileName);
                            
                            nbFiles++;
                            addVariableWithULog(runtimeContext.VAR_PREFIXE
                                    + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
                                    + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
                            
                            if (addRowToDeb && this.beginWithRowSepWhenAppendMode) {
                                writer.write(rowSep);
                                currentFileSize += rowSep.length();
                            }
                            if (this.generateHeader
                                    && (this.fileAppend && copyHeaderWhenAppend && (addRowToDeb) || (this.fileAppend & !addRowToDeb) || (!this.fileAppend))) {
                                if (this.fileFormat == FORMAT_VARIABLE) {
                                    currentFileSize += generateVariableHeader(writer);
                                } else if (this.fileFormat == FORMAT_POSITIONNAL) {
                                    currentFileSize += generateFixedHeader(writer);
                                }
                            }
                            closeOutputStreamWriter();
                        }
                    }
                    
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_NB_ROWS",String.valueOf(numRecord), "Integer", false);
                    
                } catch (java.sql.SQLException e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + " : SQLException : " + e.getMessage(), 1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            "SQLException : " + e.getMessage(), "String", false);
                    throw new EngineExceptionI(e);
                } catch (InterruptedException e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + Messages.getString("CopyOfSqlFileExportActionCodePipeI.40") + e.getMessage(), 1,
                            actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("CopyOfSqlFileExportActionCodePipeI.41") + e.getMessage(), "String", false);
                    throw new EngineExceptionI(e);
                } catch (EngineExceptionI e) {
                    write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                            + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
                    addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                            + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                            "EngineExceptionI : " + e.getMessage(), "String", false);
                    throw new EngineExceptionI(e);
                } finally {
                    if (stmtSelect != null) {
                        try {
                            stmtSelect.close();
                        } catch (java.sql.SQLException e) {
                        }
                    }
                }
                
                // Only a connection opened from driver and URL is closed; a named one stays open.
                closeConnection();
            } catch (FileNotFoundException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + Messages.getString("CopyOfSqlFileExportActionCodePipeI.42") + e.getMessage(),
                        1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "FileNotFoundException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (UnsupportedEncodingException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : UnsupportedEncodingException : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "UnsupportedEncodingException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (java.io.IOException e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : IOException : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "IOException : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            } catch (EngineExceptionI e) {
                write(sessionName, "SqlFileExportActionCodeI=>executeSimpleCode", actionName
                        + " : EngineExceptionI : " + e.getMessage(), 1, actionLevel, "ERROR");
                addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                        + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
                        "EngineExceptionI : " + e.getMessage(), "String", false);
                throw new EngineExceptionI(e);
            }
            
        }
        
        addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
                + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_EXP_NB_FILES",String.valueOf(nbFiles), "Integer", false);
        return (ret);
        
    }

    void newOutputStreamWriter(String fileName) throws IOException {

    }

    void closeOutputStreamWriter() throws IOException {

    }
    
    
    
    
}
