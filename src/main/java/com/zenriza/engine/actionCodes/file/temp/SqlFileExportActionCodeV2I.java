/*
 * Exports the rows of one SQL query to one or more text files, either as delimited records or as
 * fixed-width records padded to each column's width. Settings are first loaded into fields, either
 * by getDirectBindedFetchParameters, which reads them as bound parameters of a source row, or by
 * prepareSimpleExecuteCode, which reads them as plain parameters. executeSimpleCode then opens the
 * connection, runs the query and streams every row to the writer held in the field out. For
 * delimited output each column gets a FieldInfo whose Method object formats the value at the
 * shared cursor fields currentResultSet and currentIndex, while fixed-width output goes through
 * writeFixedDataFile and writeFixedValue. When a maximum size is set, output rolls over to
 * numbered files, and the row and file counts are published as the variables SQL_NB_ROWS and
 * SQL_EXP_NB_FILES.
 */
package com.zenriza.engine.actionCodes.file.temp;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * One instance keeps both its configuration and its export cursor in fields, so one of the two
 * parameter readers must run before executeSimpleCode, and the Method objects below read
 * meaningful values only while executeSimpleCode is iterating the result set.
 */
public class SqlFileExportActionCodeV2I extends com.zenriza.engine.action.common.ActionCodeTypeI {

	String fileName = null;
	/**
	 * The driver, url, user and password settings are read only when the SQL_CONNECTION lookup
	 * fails, and executeSimpleCode uses them only when connectionName is null or empty.
	 */
	String driver = null;
	String url = null;
	String user = null;
	String password = null;
	/**
	 * Raw size text such as "10K" or "500000", kept until the end of a parameter reader turns it
	 * into maxFileSize; it is reset to "" whenever it can't be parsed.
	 */
	String sMaxFileSize ="";
	/**
	 * -1 means no limit, so every row goes to fileName itself; any other value switches to
	 * numbered file names and is compared with the count of characters written to the current
	 * file.
	 */
	long maxFileSize=-1L;
	/**
	 * Opened by executeSimpleCode, either through the engine's setConnection or through
	 * DriverManager; closeConnection closes only the DriverManager one.
	 */
	java.sql.Connection jdbcConnection;
	/**
	 * Byte size of the BufferedOutputStream wrapped around each output file; both readers reset
	 * it, to 8192 when no buffer-size parameter is found.
	 */
	int fileBufferSize = 8192;
	String fileEncoding = null;
	/**
	 * When true, files are opened in append mode, and an existing file may then get a leading row
	 * separator and gets no header unless copyHeaderWhenAppend is set.
	 */
	Boolean fileAppend = false;
	/**
	 * Holds -1 until a parameter reader runs; with -1 neither the delimited nor the fixed branch
	 * of the row loop writes any column.
	 */
	int fileFormat = -1;
	static final int FORMAT_VARIABLE = 0;
	static final int FORMAT_POSITIONNAL = 1;
	String fieldSep = null;
	/**
	 * Hex text decoded into fieldSep only when the plain SQL_EXP_FIELD_SEP parameter can't be
	 * read; xRowSep plays the same part for the row separator.
	 */
	String xFieldSep = null;
	String rowSep = null;
	String xRowSep = null;
	/**
	 * Pattern text behind dateFormat; its length is the width of fixed-format DATE and TIMESTAMP
	 * fields, so "yyyy-MM-dd" gives 10-character fields.
	 */
	String strDateFormat;
	java.text.DateFormat dateFormat = null;
	Boolean numericAsAbsolute = null;
	Boolean  booleanAsNumeric = true;
	/**
	 * At its default false, appending to a file that already exists writes no header, whatever
	 * generateHeader says.
	 */
	Boolean copyHeaderWhenAppend = false;
	/**
	 * Adds the 1-based row number as a leading column: the number plus fieldSep in delimited rows,
	 * a 10-character zero-padded number in fixed rows, and "0" in the delimited header.
	 */
	Boolean addRecordNumber = false;
	Boolean generateHeader = false;
	/**
	 * When the query returns no row, still creates fileName, holding only a header if
	 * generateHeader is set; otherwise no file is created at all.
	 */
	Boolean generateIfEmpty = false;
	/**
	 * Passed to Statement.setFetchSize and also used as the interval for publishing SQL_NB_ROWS
	 * during the export; 0 turns the interval publication off.
	 */
	int fetchSize;
	String query = null;
	String queryFile = null;
	String numericPadChar = null;
	String stringPadChar = null;
	/**
	 * Put on both sides of each non-null character value in delimited output; the default ""
	 * leaves values bare.
	 */
	String stringDelimiter = "";
	/**
	 * Empty means no grouping separator is configured, and reformatNumber then strips spaces from
	 * every formatted number.
	 */
	String numericGroupingChar = "";
	/**
	 * Only the first character becomes the decimal separator, so "," gives 3,5 and ",." also gives
	 * 3,5.
	 */
	String numericSeparatorChar = ".";
	boolean closeLastRowWithRowSep=false;
	boolean beginWithRowSepWhenAppendMode=true;
	/**
	 * One symbols object mutated by the parameter readers and then handed to decimalFormat, which
	 * formats every DOUBLE, FLOAT, REAL, DECIMAL and NUMERIC value.
	 */
	java.text.DecimalFormatSymbols dfs=new java.text.DecimalFormatSymbols();
	java.text.DecimalFormat decimalFormat=null;
	/**
	 * 1-based JDBC column index of the value being written; the Method classes read it together
	 * with currentResultSet instead of taking arguments.
	 */
	int currentIndex;
	java.sql.ResultSet currentResultSet;
	
	/**
	 * Only the display name and the null-code flag are set here; every export setting is loaded
	 * later by getDirectBindedFetchParameters or prepareSimpleExecuteCode.
	 */
	public SqlFileExportActionCodeV2I ()
	  {  
        this.actionCodeName="Sql File Export Class";
        this.bNullCodeAllowed = true;
	  }



	
	
	/**
	 * With no grouping character configured, removes every ordinary space and no-break space from
	 * a formatted number, so "1 234.5" becomes "1234.5"; with a grouping character the text is
	 * returned untouched.
	 */
	String reformatNumber (String str) {
		if (numericGroupingChar.length() == 0) { 
			return str.replaceAll("\\u00a0|\\u0020",""); 
		}
		else {
			return str;
		}
	}
	
	/**
	 * Loads every export setting from parameters bound against the row rSet, falling back to
	 * defaults parameter by parameter. Returns -1, after logging and setting CORE_RET_MESS and
	 * CORE_STACK_TRACE, when neither SQL_CONNECTION nor the four JDBC settings can be read;
	 * otherwise 0. A failure in a lookup without its own fallback, such as SQL_EXP_FILENAME or the
	 * query file, is logged, stored in CORE_RET_MESS and rethrown as EngineExceptionI.
	 */
	public int getDirectBindedFetchParameters(java.sql.ResultSet rSet)
	  	throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI
	  {  
	    int ret=0;
		  try {
	    	  	// SQL_EXP_FILENAME has no default: a failed lookup goes straight to the outer
	    	  	// catch and aborts the read.
	    	  	fileName = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILENAME");
		    	// prepareSetConnection catches all of its own lookup failures, so only the
		    	// SQL_CONNECTION lookup can send control to the JDBC driver, URL, user and
		    	// password fallback below.
		    	try {
		    		prepareSetConnection(rSet);
		    		connectionName =getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_CONNECTION");
		     	}
		     	catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e1) {
			     		try {
			     			driver = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_DRIVER");
			     			url = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_URL");
			     			user = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_USER");
			     			password = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_PASSWORD");
			     		}
			     		catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
					  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.0")+e.getMessage() ,1,actionLevel,"ERROR");
					  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.1")+e.getMessage(),"String",false);
					  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_STACK_TRACE.getName(),e.getStackTraceString(),"String",false);
					  		// Returning -1 rather than throwing lets executeDirectBindedFetch skip
					  		// the export for this row without an exception.
					  		ret=-1;
					  		return ret;
					  	}
		     		}
	 		// Query precedence: non-empty action text, bound through getFinalBindedCode; else
	 		// SQL_EXP_SQL_QUERY; and if either of those steps throws, the text of
	 		// SQL_EXP_SQL_QUERY_FILE, read and bound the same way.
	 		try {
				if( actionTxtCode!=null && !actionTxtCode.equals("") ){
					query = getFinalBindedCode(rSet,actionTxtCode );
				}
				else {
					query = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_SQL_QUERY");
				}
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
		  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.2")+e.getMessage() ,1,actionLevel,"WARNING");
			  	try {
					queryFile = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_SQL_QUERY_FILE");
					query = getFinalBindedCode(rSet,com.zenriza.engine.actionCodes.utils.Tools.readFileAsString(queryFile,null));
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2) {
		  			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.3")+e2.getMessage() ,1,actionLevel,"ERROR");
			  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.4")+e2.getMessage(),"String",false);
		  			// This rethrow lands in the outer catch of this method, which logs it and
		  			// wraps it once more.
		  			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e2);
				}
				catch (java.io.IOException e2) {
		  			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e2);
				}
			}
			
			try {
				// Only "fixed" selects fixed-width output; "variable", any other text and a failed
				// lookup all give delimited output.
				String _fileFormat = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_FORMAT");
				if (_fileFormat.equals("fixed") || _fileFormat.equals("variable"))
				{
					if (_fileFormat.equals("fixed"))
					{
						fileFormat = FORMAT_POSITIONNAL;
					}
					else
					{
						fileFormat = FORMAT_VARIABLE;
					}
				}
				else
				{
					fileFormat = FORMAT_VARIABLE;
				}
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				fileFormat = FORMAT_VARIABLE;
			}
			
			try {
				fileAppend = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_APPEND");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				fileAppend = false;
			}
			try {
				fileEncoding = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_ENCODING");
				
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				// The default is the JVM's default charset name; the name is only checked when
				// OutputStreamWriter is built for the first file, where an unknown one raises
				// UnsupportedEncodingException.
				fileEncoding = java.nio.charset.Charset.defaultCharset().displayName();
			}
			
			
				// The plain separator wins; if it can't be read, SQL_EXP_XFIELD_SEP is decoded
				// from hex into bytes and made a String with the platform charset, and only when
				// that lookup fails too does ";" apply. A hex parameter read as null leaves
				// fieldSep at its earlier value.
				try{
					fieldSep = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FIELD_SEP");
				}
					catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
					{
						try
						{
							xFieldSep = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XFIELD_SEP");
							if (xFieldSep != null)
							{
								fieldSep = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xFieldSep));
							}
						}
						catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2)
						{
								fieldSep = ";";
								xFieldSep = null;
						}
					}

			
				// Same three-step lookup as the field separator, with the platform line.separator
				// as the last default.
				try{
					rowSep = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP");
				}
					catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
					{
						try
						{
							xRowSep = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XROW_SEP");
							if (xRowSep != null)
							{
								rowSep = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xRowSep));
							}
						}
						catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2)
						{
								rowSep = System.getProperty("line.separator");
								xRowSep = null;
						}
					}
			
			// At its default true, a file opened in append mode that already exists gets a row
			// separator before any new content, so the first new row or header is kept apart from
			// the existing text.
			try {
				beginWithRowSepWhenAppendMode = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				beginWithRowSepWhenAppendMode=true;
			}
			
			// At its default false, each file ends right after its last field, without a trailing
			// row separator.
			try {
				closeLastRowWithRowSep = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP_ON_LAST_ROW");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				closeLastRowWithRowSep=false;
			}
			
			try {
				numericAsAbsolute = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ABSOLUTE_NUMERIC");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				numericAsAbsolute = false;
			}
			
			try {
				// At its default true, boolean and bit values are written as 1 or 0 instead of
				// true or false.
				booleanAsNumeric = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_BOOLEAN_AS_NUMERIC");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {

				booleanAsNumeric = true;
			}
			

			try {
				addRecordNumber = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ADD_RECORD_NUMBER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				addRecordNumber = false;

			}
			
			try {
				generateHeader = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_GENERATE_HEADER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				generateHeader = false;
			}
			
			try {
				generateIfEmpty = getBooleanBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_GENERATE_IF_EMPTY");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				generateIfEmpty = false;
			}
			
			try {
				fetchSize = getIntegerBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FETCH_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			
			
			
			// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which the
			// generic catch treats like a missing parameter by falling back to GLOBAL_DATE_FORMAT.
			try {
				String dateFormatPattern =  getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_DATE_FORMAT");
				dateFormat = new java.text.SimpleDateFormat (dateFormatPattern);       
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				dateFormat = new java.text.SimpleDateFormat (runtimeContext.GLOBAL_DATE_FORMAT);
			}
			catch (Exception e) {
				
				dateFormat = new java.text.SimpleDateFormat (runtimeContext.GLOBAL_DATE_FORMAT);
			}
			
			// Both pad characters default to one space and are used only by fixed-width output.
			try {
				numericPadChar = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_PAD_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				numericPadChar = " ";
			}
			
			try {
				stringPadChar = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_STRING_PAD_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				stringPadChar = " ";
			}
		
			// The delimiter follows the same plain, then hex, lookup as the separators, and falls
			// back to "" so values are left unwrapped.
			try {
				stringDelimiter = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_STRING_DELIMITER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				String xStringDelimiter=null;
				try
				{
					xStringDelimiter = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XSTRING_DELIMITER");
					if( xStringDelimiter !=null)
					{
						stringDelimiter = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xStringDelimiter));
					}
					else
					{
						stringDelimiter = "";
					}
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2) 
				{
					stringDelimiter = "";
				}
			}
			try {
				fileBufferSize = getIntegerBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_BUFFER_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				fileBufferSize = 8192;
			}
			// FILE_BUFFER_SIZE is read second and so overrides SQL_EXP_FILE_BUFFER_SIZE when both
			// exist: 4096 and 65536 give 65536.
			try {
				fileBufferSize = getIntegerBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"FILE_BUFFER_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}
			try{ 
				sMaxFileSize=getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_MAX_FILE_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				// An empty size text turns the file size limit off below.
				sMaxFileSize="";
			}
			
			
			
			try {
				numericGroupingChar = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_GROUPING_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{
				numericGroupingChar="";
			}
			
			try {
				numericSeparatorChar = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			}
			catch(com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{
				numericSeparatorChar=".";
			}
			
			// Only the first character is used; an empty separator text has no first character and
			// makes toCharArray()[0] throw ArrayIndexOutOfBoundsException, which the
			// EngineExceptionI catch of this method does not handle.
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			
			// The formatter is rebuilt from the symbols just set; setParseBigDecimal affects only
			// parsing, not the format calls used when writing values.
			decimalFormat = new java.text.DecimalFormat("",dfs);    
			decimalFormat.setParseBigDecimal(true);
			
			
			// Max file size: a plain number of bytes, or a number followed by K, M or G
			try{
				sMaxFileSize=sMaxFileSize.trim();
				if (sMaxFileSize.equals("")) {
					maxFileSize=-1;
					sMaxFileSize="";
				}
				else
				{
					// Alternatives are tried in order: "10M" matches the first with group 1 =
					// "10", "10K" the second with group 2, "5G" the third with group 3, and
					// anything else the catch-all group 4; the suffix test below then picks the
					// matching group.
					String sPattern="(.*)M|(.*)K|(.*)G|(.*)";
					
					java.util.regex.Pattern pattern =  java.util.regex.Pattern.compile(sPattern);
					java.util.regex.Matcher match = pattern.matcher(sMaxFileSize);
					if (! match.matches())
					{
						maxFileSize=-1;
						sMaxFileSize="";
					}
					else
					{
						if (sMaxFileSize.endsWith("K"))
						{
							// "10K" gives 10 * 1024 = 10240 bytes.
							long fSize = Long.parseLong(match.group(2) );
							maxFileSize=fSize*1024;
						}
						else if (sMaxFileSize.endsWith("M"))
						{
							long fSize = Long.parseLong(match.group(1) );
							// "2M" gives 2 * 1024 * 1024 = 2097152 bytes.
							maxFileSize=fSize*1024*1024;
						}
						else if (sMaxFileSize.endsWith("G"))
						{
							long fSize = Long.parseLong(match.group(3) );
							// "1G" gives 1073741824 bytes; fSize is a long, so the products stay
							// in long arithmetic.
							maxFileSize=fSize*1024*1024*1024;
						}
						else{
							// A plain number such as "500000" is taken as bytes; a lower-case
							// suffix such as "10k" also lands here and fails in parseLong.
							maxFileSize = Long.parseLong(match.group(4) );
						}
					}
						
					
				}
			}
			catch(Exception e) {
				// Any parse failure, such as "abcK" or "10k", turns the limit off instead of
				// failing the action.
				sMaxFileSize="";
				maxFileSize =  -1 ;
				
			}
		
		}
		catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
	  		// Reached by lookups without a fallback and by rethrows from the query-file step; the
	  		// failure is logged, stored in CORE_RET_MESS and wrapped.
	  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.5")+e.getMessage() ,1,actionLevel,"ERROR");
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.6")+e.getMessage(),"String",false);
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
		}
	    return ret; 
	  }
	
	
	/**
	 * Runs one full export for one source row: settings are bound from sourceRSet, then
	 * executeSimpleCode writes the files. Returns -1 without exporting when the connection
	 * settings can't be read, otherwise 0.
	 */
	public int executeDirectBindedFetch(int numRecord, java.sql.ResultSet sourceRSet, java.sql.ResultSetMetaData sourceRSMD)
	  	throws java.lang.InterruptedException,com.semarchy.xdi.engine.common.exceptions.EngineExceptionI, java.sql.SQLException
	  {  
		int ret=0;
		ret = this.getDirectBindedFetchParameters(sourceRSet);
		if (ret == -1) {
			return ret;
		}
		this.executeSimpleCode();

		
	    return ret; 
	  }
	
	
	/**
	 * Null-tolerant close used by the finally block of executeSimpleCode; streams already closed
	 * after the last file are closed again there, which java.io streams allow, and any IOException
	 * is dropped.
	 */
	private void closeStream(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (java.io.IOException e) {
				// A failure here does not replace the outcome of the export.
			}
		}
	}

	/**
	 * Connections obtained by name are left open; jdbcConnection is closed here only when
	 * connectionName is null or empty.
	 */
	int closeConnection () throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
	    int ret = 0;
		// A SQLException here is rethrown; raised from the finally block of executeSimpleCode, it
		// replaces any exception already propagating from the export.
		if (this.connectionName == null || this.connectionName.equals("")) {
			try {
				jdbcConnection.close ();
			}
			catch (java.sql.SQLException e) {
				throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
			}
		}
		return ret;
	}

	/**
	 * Reads the transaction settings from bound parameters of rSet: the name defaults to "T1", the
	 * isolation text is mapped onto a java.sql.Connection constant, and the type defaults to
	 * "AUTOCOMMIT". Every lookup failure is caught here, so no EngineExceptionI from a lookup
	 * leaves this method.
	 */
	public int prepareSetConnection (java.sql.ResultSet rSet)
		throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI
		{
		int ret=0;
			try{
				sqlTransName = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_NAME");
			}
			catch (java.lang.NullPointerException e)
			{sqlTransName = "T1"; }
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{sqlTransName = "T1"; }
			try{
				// -1 is kept when the parameter is missing or names no known level, so
				// "READ_COMMITTED" without the "TRANSACTION_" prefix stays -1.
				sqlTransactionIsolation = -1;
				String pTransIsolation = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_ISOLATION");
				if (pTransIsolation != null) {
					if (pTransIsolation.equals ("TRANSACTION_NONE")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_NONE;}
					else if (pTransIsolation.equals ("TRANSACTION_READ_COMMITTED")) { 
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;}
					else if (pTransIsolation.equals ("TRANSACTION_READ_UNCOMMITTED")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED; }
					else if (pTransIsolation.equals ("TRANSACTION_REPEATABLE_READ")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_REPEATABLE_READ;}
					else if (pTransIsolation.equals ("TRANSACTION_SERIALIZABLE")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_SERIALIZABLE;}
				}
			}
			catch (java.lang.NullPointerException e)
			{}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI i)
			{}
			try
				{
				  sqlTransType = getStringBindedParameter(rSet,runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_TYPE");
				}
				catch (java.lang.NullPointerException e)
					{sqlTransType = "AUTOCOMMIT";}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
					{sqlTransType = "AUTOCOMMIT"; }
			return ret;
		}

	/**
	 * Plain-parameter counterpart of prepareSetConnection(rSet): the type is read first, a missing
	 * name defaults to "" instead of "T1", and the AUTONOMOUS type forces the name below.
	 */
	public int prepareSetConnection () throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
			int ret=0;
			try
			{
			  sqlTransType = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_TYPE");
			}
			catch (java.lang.NullPointerException e)
				{sqlTransType = "AUTOCOMMIT";}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
				{sqlTransType = "AUTOCOMMIT"; }
			try{
				sqlTransactionIsolation = -1;
				String pTransIsolation = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_ISOLATION");
				if (pTransIsolation != null) {
					if (pTransIsolation.equals ("TRANSACTION_NONE")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_NONE;}
					else if (pTransIsolation.equals ("TRANSACTION_READ_COMMITTED")) { 
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;}
					else if (pTransIsolation.equals ("TRANSACTION_READ_UNCOMMITTED")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED; }
					else if (pTransIsolation.equals ("TRANSACTION_REPEATABLE_READ")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_REPEATABLE_READ;}
					else if (pTransIsolation.equals ("TRANSACTION_SERIALIZABLE")) {
						sqlTransactionIsolation = java.sql.Connection.TRANSACTION_SERIALIZABLE;}
				}
			}
			catch (java.lang.NullPointerException e)
			{}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI i)
			{}
			try{
				sqlTransName = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_TRANSACTION_NAME");
			}
			catch (java.lang.NullPointerException e)
			{sqlTransName = "";}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{sqlTransName = "";

				}
			// An AUTONOMOUS transaction always takes the action's own name, overriding whatever
			// SQL_TRANSACTION_NAME gave.
			if( sqlTransType.equals("AUTONOMOUS") )
			{
				sqlTransName = actionName;
			}
			return ret;
		}


	

	/**
	 * Writes one column of the current row at a fixed width and returns the number of characters
	 * written. The width is the column precision from the metadata for text, numbers, TINYINT and
	 * TIME, the length of strDateFormat for DATE and TIMESTAMP, and 5 for textual booleans.
	 * Numbers are left-padded with numericPadChar, other values right-padded with stringPadChar,
	 * and SQL NULL becomes an empty value padded to the same width. Failures are stored in
	 * CORE_RET_MESS with the column name and rethrown as EngineExceptionI.
	 */
	int writeFixedValue(final 	java.io.OutputStreamWriter out, final java.sql.ResultSet sourceRSet,final java.sql.ResultSetMetaData sourceRSMD, int colNum)
	  	throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
	  	int ret = 0;
	  	Object val;
	  	java.sql.Date dt;
	  	java.sql.Time t;
	  	java.sql.Timestamp ts;
	  	String tmpStr="";
	  	String colName = "";
		try {
			try {
				colName = sourceRSMD.getColumnName(colNum);
				int colType = sourceRSMD.getColumnType (colNum);
				switch (colType) {
					case java.sql.Types.BIT :
					case java.sql.Types.BOOLEAN :
						// getObject followed by wasNull finds a NULL before getBoolean is called,
						// since getBoolean would read NULL as false.
						val = sourceRSet.getObject(colNum);
						if ((sourceRSet.wasNull())||(val == null)) {
							tmpStr="";
							}
						else {
							// Numeric booleans are written as a single unpadded "1" or "0";
							// textual ones are right-padded to 5, the length of "false", so "true"
							// gets one pad character.
							if (booleanAsNumeric) {
								if (sourceRSet.getBoolean(colNum)) {tmpStr="1";} else {tmpStr="0";}
							}
							else {
								tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad(Boolean.toString (sourceRSet.getBoolean(colNum)), stringPadChar, 5);
							}
						}
				                out.write(tmpStr);
						break;
					case java.sql.Types.TINYINT:
						val = sourceRSet.getObject(colNum);
						if ((sourceRSet.wasNull())||(val == null)) {
							tmpStr="";}
						else {
							tmpStr = Byte.toString(sourceRSet.getByte(colNum));
						}
						// A NULL TINYINT becomes an empty string padded to the full precision, so
						// the record keeps its layout.
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad (tmpStr, numericPadChar,sourceRSMD.getPrecision(colNum));
					    out.write(tmpStr);
					    break;
					case java.sql.Types.LONGNVARCHAR:
					case java.sql.Types.NCHAR:
					case java.sql.Types.NVARCHAR:
					case java.sql.Types.LONGVARCHAR:
					case java.sql.Types.CHAR :
					case java.sql.Types.VARCHAR :
						val = sourceRSet.getObject (colNum);
						if ((sourceRSet.wasNull()) || (val == null)) {
							tmpStr="";}
						else {
							// Values are padded to the precision from the metadata; a value longer
							// than that width is passed to rightPad as is.
							tmpStr = sourceRSet.getString(colNum);
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad (tmpStr,stringPadChar,sourceRSMD.getPrecision(colNum));
					    out.write(tmpStr);
					    break;
						
					case java.sql.Types.DOUBLE :
					case java.sql.Types.REAL :		
					case java.sql.Types.FLOAT :
						// getObject is called only so wasNull reports NULL; the value is then
						// fetched as double or float, formatted by decimalFormat and cleaned by
						// reformatNumber.
						sourceRSet.getObject(colNum);
						if (sourceRSet.wasNull()) {
							tmpStr="";
							}
						else {
							if ( colType == java.sql.Types.DOUBLE ) {
								tmpStr = reformatNumber(decimalFormat.format (sourceRSet.getDouble(colNum)));
							}
							else {
								tmpStr = reformatNumber(decimalFormat.format (sourceRSet.getFloat(colNum)));
							}
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad ( tmpStr, numericPadChar,sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case java.sql.Types.BIGINT    :	
					case java.sql.Types.INTEGER :	
						val = sourceRSet.getObject(colNum);
						if ((sourceRSet.wasNull())||(val == null)) {
							tmpStr="";}
						else {
							// INTEGER is read with getInt and BIGINT with getLong, so a BIGINT
							// value beyond the int range keeps all its digits.
							if (colType == java.sql.Types.INTEGER) {
								tmpStr = Integer.toString(sourceRSet.getInt(colNum));
							}
							else {
								tmpStr = Long.toString(sourceRSet.getLong(colNum));
							}
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad (tmpStr,numericPadChar,sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					case java.sql.Types.SMALLINT  :	
						val = sourceRSet.getObject(colNum);
						if ((sourceRSet.wasNull())||(val == null)) {
							tmpStr="";}
						else {
							tmpStr = Short.toString(sourceRSet.getShort(colNum));
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad (tmpStr,numericPadChar,sourceRSMD.getPrecision(colNum));
						
						
						
						out.write(tmpStr);
						break;

					case java.sql.Types.DECIMAL   :
					case java.sql.Types.NUMERIC   :
			                    	// getObject again serves only the wasNull test; getBigDecimal
			                    	// then hands the exact decimal value to decimalFormat.
			                    	sourceRSet.getObject(colNum);
			                    	if (sourceRSet.wasNull()) {
			                    		tmpStr="";
			                    		}
						else {
							tmpStr=reformatNumber(decimalFormat.format (sourceRSet.getBigDecimal(colNum)));
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad ( tmpStr, numericPadChar,sourceRSMD.getPrecision(colNum));
						out.write(tmpStr);
						break;
					
					case java.sql.Types.DATE :
					// A NULL date becomes strDateFormat.length() pad characters, the same width as
					// a formatted date, so "yyyy-MM-dd" gives ten pad characters.
					dt=sourceRSet.getDate(colNum);
					if ((sourceRSet.wasNull()) || (dt == null)) {
						 tmpStr="";
						 tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad ( tmpStr, stringPadChar,strDateFormat.length());
					}
					else {
					    tmpStr = dateFormat.format(dt);
					tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad ( tmpStr, stringPadChar,strDateFormat.length());
					}
				    out.write(tmpStr);
					break;
					case java.sql.Types.TIME :

						t = sourceRSet.getTime(colNum);
							if ((sourceRSet.wasNull()) || (t == null)) {
								tmpStr="";
								}
							else {
								// TIME is written with Time.toString, in hh:mm:ss form, and does
								// not use dateFormat.
								tmpStr = t.toString();
							}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad ( tmpStr, stringPadChar, sourceRSMD.getPrecision(colNum));
				    	out.write(tmpStr);
						break;
					case java.sql.Types.TIMESTAMP :
						ts = sourceRSet.getTimestamp(colNum);
						
						if ((sourceRSet.wasNull()) || (ts == null)) {
							tmpStr="";
						}
						else {
							// The timestamp is reduced to its milliseconds and formatted with
							// dateFormat, so the time of day appears only when the pattern asks
							// for it.
							tmpStr= dateFormat.format(new Date (ts.getTime()));
						}
						tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.rightPad ( tmpStr, stringPadChar, strDateFormat.length());
						out.write(tmpStr);
						break;

					// A column of any other SQL type writes nothing and adds 0 to the size, so the
					// fixed record is shorter by that column.
					default :
						break;
				}
			}

			catch (java.lang.NullPointerException e)
			{
				// A NullPointerException raised while building the value makes the column an empty
				// string padded with stringPadChar to the column precision.
				tmpStr="";
				tmpStr = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad ( tmpStr, stringPadChar,sourceRSMD.getPrecision(colNum));
		  		out.write(tmpStr);
			}
		}
		catch (java.sql.SQLException e) {
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.7")+ colName+"' - "+e.getMessage(),"String",false);
	  		ret=-1;
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (Messages.getString("SqlFileExportActionCodeV2I.8")+ colName,e);
		}
		catch (java.io.IOException e) {
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.9")+ colName+"' - "+e.getMessage(),"String",false);
	  		ret=-1;
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (Messages.getString("SqlFileExportActionCodeV2I.10")+ colName,e);
		}
		catch (java.lang.Exception e) {
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.11")+ colName+"' - "+e.getMessage(),"String",false);
	  		ret=-1;
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (Messages.getString("SqlFileExportActionCodeV2I.12")+ colName,e);
		}
		// Every error path above throws, so only a written column reaches here; the character
		// count is what executeSimpleCode adds to the file size.
		ret = ret + tmpStr.length();
	    return ret;
	}
	
	
	
	
	
	
	/**
	 * Fixed-format headers use the delimited layout, with column labels joined by fieldSep and no
	 * padding to the column widths.
	 */
	int generateFixedHeader( final java.io.OutputStreamWriter out,  final java.sql.ResultSetMetaData sourceRSMD  )
	throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
		return generateVariableHeader (out,sourceRSMD);
	}
	
	
	/**
	 * Writes every column of the current row with no separator between fields and returns the
	 * total character count; it relies on columnCount having been set by executeSimpleCode before
	 * the row loop.
	 */
	int writeFixedDataFile(final 	java.io.OutputStreamWriter out, final int numRecord,  final java.sql.ResultSet sourceRSet, final java.sql.ResultSetMetaData sourceRSMD )
	  	throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
	  	int ret = 0;
		try {
			for (int i = 1 ; i <= columnCount; i = i+1) {
					ret = ret + this.writeFixedValue(out,sourceRSet,sourceRSMD,i);
			}
	    }
	catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
	  		write(sessionName,"SqlFileExportActionCodeI=>writeVariableDataFile",actionName+" : EngineExceptionI : "+e.getMessage(),1,actionLevel,"ERROR");
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);
	  			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
	  		}
	    return ret;
	}
	/**
	 * Wraps a non-null value in stringDelimiter, so abc with the delimiter " becomes "abc". NULL
	 * gives an empty field without delimiters, so NULL and an empty string differ in the output
	 * only when a delimiter is set.
	 */
	final class StringMethod implements Method {
    
    public String transform() throws SQLException {
       String val = currentResultSet.getString(currentIndex);
       if(val != null) 
         return  stringDelimiter + val + stringDelimiter; 
     else 
       return "";
    }    
  }
  
  /**
   * Each of these shared instances is stateless: every FieldInfo of a type points at the same
   * object, which reads the outer cursor fields at call time.
   */
  final Method STRING_METHOD = new StringMethod();
  
  final class IntegerMethod implements Method {
    
    public String transform() throws SQLException {
       // The text is the toString of whatever Java object the driver returns for the column, so
       // its digits follow the driver's type mapping.
       Object val = currentResultSet.getObject(currentIndex);
       if(val != null) 
         return val.toString();
     else 
       return "";
    }    
  }
  
  final Method INTEGER_METHOD = new IntegerMethod();
  
  final class TimeMethod implements Method {
    
    public String transform() throws SQLException {
       // The driver's own string form of the column is written, unaffected by dateFormat.
       String val = currentResultSet.getString(currentIndex);
       if(val != null) {
         return val.toString();
       }
     else 
       return "";
    }
  }
  
  final Method TIME_METHOD = new TimeMethod();
  
  final class TimeStampMethod implements Method {
    
    public String transform() throws SQLException {
       // Reduces the timestamp to milliseconds and formats it with dateFormat, as writeFixedValue
       // does for TIMESTAMP, but without padding.
       Timestamp val = currentResultSet.getTimestamp(currentIndex);
       if(val != null) {
         return dateFormat.format(new Date(val.getTime()));
       }
     else 
       return "";
    }
  }
  
  final Method TIMESTAMP_METHOD = new TimeStampMethod();
  
  final class DateMethod implements Method {
    
    public String transform() throws SQLException {
       // DATE values are formatted with the same dateFormat as timestamps, so both follow
       // SQL_EXP_DATE_FORMAT or GLOBAL_DATE_FORMAT.
       Date val = currentResultSet.getDate(currentIndex);
       if(val != null) {
         return dateFormat.format(val);
       }
     else 
       return "";
    }
  }    
  
  final Method DATE_METHOD = new DateMethod();
  
  /**
   * getBoolean returns false for SQL NULL, so wasNull is checked and a NULL column is written as
   * an empty field.
   */
  final class BooleanMethod implements Method {
    
    public String transform() throws SQLException {
       Boolean val = currentResultSet.getBoolean(currentIndex);
       if(!currentResultSet.wasNull()) {
         // With booleanAsNumeric true the value prints as 1 or 0; otherwise Boolean.toString
         // prints true or false.
         if(booleanAsNumeric) {
           return val.booleanValue() ? "1" : "0";
         } 
         else
           return val.toString();
       }
     else
       return "";
    }
  }
  
  final Method BOOLEAN_METHOD = new BooleanMethod();
  
  final class NumericMethod implements Method {
    
   public String transform() throws SQLException {
       Object val = currentResultSet.getObject(currentIndex);
       if(val != null) {
         // DecimalFormat.format(Object) accepts Number objects, so the driver must return a Number
         // for these column types; the symbols set by the parameter readers choose the separators.
         return decimalFormat.format(val);
       }
     else
       return "";
    }  
  }
  
  final Method NUMERIC_METHOD = new NumericMethod();
  
  static final int STING_TYPE = 0;
  static final  int BOOLEAN_TYPE = 1;
  static final  int NUMERIC_TYPE = 2;
  static final  int TIMESTAMP_TYPE = 3;
  static final int DATE_TYPE = 4;
  static final int TIME_TYPE = 5;
  static final int INTEGER_TYPE = 6;
  
  /**
   * Entry i describes JDBC column i + 1; the array is rebuilt from the metadata by each
   * executeSimpleCode run before the first row is read.
   */
  FieldInfo[] fieldInfos;
  /**
   * Set from the metadata in executeSimpleCode and used by the header, fixed and delimited writers
   * as the last column index.
   */
  private int columnCount;
  /**
   * Writer of the current output file; executeSimpleCode replaces it at each rollover and closes
   * it at the end.
   */
  private java.io.OutputStreamWriter out;
  
  /**
   * Chooses the Method for one column from its JDBC type when executeSimpleCode builds fieldInfos;
   * a type outside the listed cases leaves method null.
   */
  class FieldInfo {
    public int index;
    int superType;
    String name;
    Method method;
    
    public FieldInfo(String columnName, int colType, int index)
    {
      this.index = index;
      name = columnName;
      switch(colType)
      {
          case java.sql.Types.CHAR:
          case java.sql.Types.VARCHAR:
          case java.sql.Types.LONGVARCHAR:
          case java.sql.Types.NCHAR:
          case java.sql.Types.NVARCHAR:
          case java.sql.Types.LONGNVARCHAR:
          superType = STING_TYPE;
          method = STRING_METHOD;
          break;
          
          // All floating and decimal types share NUMERIC_METHOD and so go through decimalFormat
          // with the configured separators.
          case java.sql.Types.NUMERIC:
          case java.sql.Types.DECIMAL:
          case java.sql.Types.DOUBLE:
          case java.sql.Types.FLOAT:
          case java.sql.Types.REAL:
            superType = NUMERIC_TYPE;
            method = NUMERIC_METHOD;
          break;
          
          case java.sql.Types.INTEGER:
          case java.sql.Types.SMALLINT:
          case java.sql.Types.TINYINT:
          case java.sql.Types.BIGINT:
            superType = INTEGER_TYPE;
            method = INTEGER_METHOD;
            case java.sql.Types.TIME:
                superType = TIME_TYPE;
            method = TIME_METHOD;
          break;
          case java.sql.Types.TIMESTAMP:
              superType = TIMESTAMP_TYPE;
              method = TIMESTAMP_METHOD;
              break;
          case java.sql.Types.DATE: 
              superType = DATE_TYPE;
              method = DATE_METHOD;
          break;
          // BIT is treated as BOOLEAN, so a bit column prints 1 or 0, or true or false, under
          // booleanAsNumeric.
          case java.sql.Types.BOOLEAN:
          case java.sql.Types.BIT:
              superType = BOOLEAN_TYPE;
              method = BOOLEAN_METHOD;
              break;
      }
    }
  }
  
  /**
   * Turns the value at index of rs into delimited text, taking the cursor as arguments instead of
   * reading the shared fields; NULL gives "" and other values are wrapped in stringDelimiter.
   */
  private String stringTransform(ResultSet rs, int index) throws SQLException
  {
    String val = rs.getString(index);
     if(val == null)
       return "";
     else 
       return stringDelimiter + val + stringDelimiter;
  }
  
   /**
    * Prints the boolean as 1 or 0 when booleanAsNumeric is set, otherwise as true or false.
    */
   private String booleanTransform(ResultSet rs, int index) throws SQLException
  {
    Boolean val = rs.getBoolean(index);
     if(val != null) {
       if(booleanAsNumeric) {
         return val.booleanValue() ? "1" : "0";
       }
         else
           return val.toString();       
     }
     else 
       return "";
  }
  
   private String timeStampTransform(ResultSet rs, int index) throws SQLException
  {
    Timestamp val = rs.getTimestamp(index);
     if(val == null) {
       return "";
     }
     else 
       return dateFormat.format(new Date(val.getTime()));
  }
  
   /**
    * Unlike NumericMethod, passes the formatted number through reformatNumber, so spaces are
    * removed when no grouping character is configured.
    */
   private String numericTransform(ResultSet rs, int index) throws SQLException
  {
    Object val = rs.getObject(index);
     if(val == null)
           return "";
     else 
           return reformatNumber(decimalFormat.format(val));

  }
  
   private String dateTransform(ResultSet rs, int index) throws SQLException
  {
    Date val = rs.getDate(index);
     if(val == null) {
           return "";
     }
     else 
       return dateFormat.format(val);
  }
  
   /**
    * Uses the driver's getString text for the number instead of decimalFormat.
    */
   private String integerTransform(ResultSet rs, int index) throws SQLException
  {
    String val = rs.getString(index);
     if(val == null) {
           return "";
     }
     else 
           return val.toString();  
  }
  
  private String timeTransform(ResultSet rs, int index) throws SQLException
  {
    String val = rs.getString(index);
     if(val == null) {
           return "";
     }
     else 
           return val.toString();
  }
 
   
   /**
    * Writes the column at currentIndex as its raw getString text followed by endField and returns
    * that length; NULL writes only endField. The error path takes the column name from fieldInfos,
    * so fieldInfos must already be built.
    */
   int writeVariableValue(String endField) throws EngineExceptionI
   {
      int ret = 0;
      String tmpStr="";
        try {        
          String val = currentResultSet.getString(currentIndex);
          tmpStr = val != null ? val : "";
          out.write(tmpStr + endField);
          ret = (tmpStr + endField).length();
        }
        catch (Exception e) {
          String colName = fieldInfos[currentIndex - 1].name;
          addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.13")+colName+"' - "+e.getMessage(),"String",false);
          ret=-1;
          throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (Messages.getString("SqlFileExportActionCodeV2I.14")+colName,e);
        }
      
      return ret;
   }
   
  /**
   * Writes every column of the current row through writeVariableValue, with fieldSep between
   * values and nothing after the last, so a, b and c with ";" give "a;b;c", 5 characters. Values
   * are raw getString text, with no delimiter or formatting, and currentIndex is moved through
   * every column.
   */
  int writeVariableDataFile(final 	java.io.OutputStreamWriter out, final int numRecord,  final java.sql.ResultSet sourceRSet, final java.sql.ResultSetMetaData sourceRSMD )
      throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
     int ret = 0;
    
      
    try {
          currentIndex = 1;
          while(currentIndex <= columnCount) {
            
            if (currentIndex != columnCount) {
                 ret = ret + writeVariableValue(this.fieldSep);      
            }
            else
               ret = ret + writeVariableValue("");
               
            currentIndex += 1;        
         }    
      
    }
    catch (EngineExceptionI e) {
    	write(sessionName,"SqlFileExportActionCodeI=>writeVariableDataFile",this.actionName+" : EngineExceptionI : "+e.getMessage(),1,this.actionLevel,"ERROR");
    	addVariableWithULog(runtimeContext.VAR_PREFIXE+this.actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);
        throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
    }
    return ret;
  }
   
  
	/**
	 * Writes the column labels joined by fieldSep and ended by rowSep, and returns the characters
	 * written. Labels ID and NAME with ";" and "\n" give "ID;NAME\n", 8 characters, or
	 * "0;ID;NAME\n", 10, with record numbers on.
	 */
	int generateVariableHeader( final java.io.OutputStreamWriter out,  final java.sql.ResultSetMetaData sourceRSMD  )
		throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI
		{
		int ret = 0;
		
		
		try {
			if(this.addRecordNumber) { 
				// The header carries "0" in the record-number column, while data rows are numbered
				// from 1.
				out.write("0"+this.fieldSep);
				ret = ret +1 + this.fieldSep.length();
			}
			for (int i = 1; i<=this.columnCount; i=i+1) {      
				ret = ret + sourceRSMD.getColumnLabel(i).length();
				out.write(sourceRSMD.getColumnLabel(i));
				if (i != this.columnCount) {
					out.write(this.fieldSep);
					ret = ret + fieldSep.length();
				}
				else {
					// The header ends with rowSep, unlike data rows, so the first data row after
					// it is written without a leading separator.
					out.write(this.rowSep);
					ret = ret + this.rowSep.length();
				}
			}
		}
		catch (java.io.IOException e) {
	  		write(sessionName,"SqlFileExportActionCodeI=>writeVariableDataFile",this.actionName+" : IOException : "+e.getMessage(),1,this.actionLevel,"ERROR");
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+this.actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"IOException : "+e.getMessage(),"String",false);
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
		}
		catch (java.sql.SQLException e) {
	  		write(sessionName,"SqlFileExportActionCodeI=>writeVariableDataFile",this.actionName+" : SQLException : "+e.getMessage(),1,this.actionLevel,"ERROR");
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+this.actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"SQLException : "+e.getMessage(),"String",false);
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
		}
		return ret;
	}
	
  
  
  
	/**
	 * Loads the same settings as getDirectBindedFetchParameters from plain parameters, with three
	 * differences: the action text is used as the query without binding, a failure to read the
	 * connection settings throws instead of returning -1, and strDateFormat is set along with
	 * dateFormat. Returns 0 when it doesn't throw.
	 */
	public int prepareSimpleExecuteCode () 
		throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI
	  {  
	  
		  int ret =0 ;
		  try {
				fileName = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILENAME");
				try {
					prepareSetConnection();
		    		connectionName =getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_CONNECTION");
		     	}
		     	catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e1) {
			     		try {
			     			driver = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_DRIVER");
			     			url = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_URL");
			     			user = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_USER");
			     			password = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_JAVA_PASSWORD");
			     		}
			     		catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
					  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.15")+e.getMessage() ,1,actionLevel,"ERROR");
					  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.16")+e.getMessage(),"String",false);
					  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
					  	}
		     		}
	  		try {
				if( actionTxtCode!=null && !actionTxtCode.equals("") ){
					// The action text is taken verbatim here, with no getFinalBindedCode step.
					query = actionTxtCode ;
				}
				else {
					query = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_SQL_QUERY");
				}
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
		  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.17")+e.getMessage() ,1,actionLevel,"WARNING");
			  	try {
					queryFile = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_SQL_QUERY_FILE");
					// The query file text is also used without binding, unlike the bound-parameter
					// reader.
					query = com.zenriza.engine.actionCodes.utils.Tools.readFileAsString(queryFile,null);
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2) {
		  			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.18")+e2.getMessage() ,1,actionLevel,"ERROR");
			  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.19")+e2.getMessage(),"String",false);
		  			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e2);
				}
				catch (java.io.IOException e2) {
		  			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e2);
				}
			}
			
			try {
				String _fileFormat = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_FORMAT");
				if (_fileFormat.equals("fixed") || _fileFormat.equals("variable") )
				{
					if (_fileFormat.equals("fixed"))
					{
						fileFormat = FORMAT_POSITIONNAL;
					}
					else
					{
						fileFormat = FORMAT_VARIABLE;
					}
				}
				else
				{
					fileFormat = FORMAT_VARIABLE;
				}
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				fileFormat = FORMAT_VARIABLE;
			}
			
			try {
				fileAppend = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_APPEND");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				fileAppend = false;
			}
			try {
				fileEncoding = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_ENCODING");
				
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				fileEncoding = java.nio.charset.Charset.defaultCharset().displayName();
			}
			
			try {
				fieldSep = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FIELD_SEP");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{
				try
				{
						xFieldSep = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XFIELD_SEP");
						if (xFieldSep != null)
						{
							fieldSep = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xFieldSep));
						}
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2)
				{
						fieldSep = ";";
						xFieldSep = null;
				}
			}

			
			try{
				rowSep = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP");
			}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
				{
					try
					{
						xRowSep = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XROW_SEP");
						if (xRowSep != null)
						{
							rowSep = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xRowSep));
						}
					}
					catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2)
					{
							rowSep = System.getProperty("line.separator");
							xRowSep = null;
					}
				}
			
			try {
				beginWithRowSepWhenAppendMode = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				beginWithRowSepWhenAppendMode=true;
			}
			
			try {
				closeLastRowWithRowSep = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ROW_SEP_ON_LAST_ROW");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				closeLastRowWithRowSep=false;
			}
			
			try {
				numericAsAbsolute = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ABSOLUTE_NUMERIC");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				numericAsAbsolute = false;
			}
			
			try {
				booleanAsNumeric = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_BOOLEAN_AS_NUMERIC");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				booleanAsNumeric = true;
			}
			

			try {
				addRecordNumber = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_ADD_RECORD_NUMBER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				addRecordNumber = false;
			}
			
			try {
				generateHeader = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_GENERATE_HEADER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				generateHeader = false;
			}
			try {
				generateIfEmpty = getBooleanParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_GENERATE_IF_EMPTY");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				generateIfEmpty = false;
			}
			
			try {
				fetchSize = getIntegerParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FETCH_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
			}
			
			try {
				// strDateFormat is kept next to dateFormat because fixed-format DATE and TIMESTAMP
				// widths come from its length.
				strDateFormat =  getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_DATE_FORMAT");
				dateFormat = new java.text.SimpleDateFormat (strDateFormat);
				
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				strDateFormat = runtimeContext.GLOBAL_DATE_FORMAT;
				dateFormat = new java.text.SimpleDateFormat (runtimeContext.GLOBAL_DATE_FORMAT);
			}
			catch (Exception e) {
				// An invalid pattern falls back to GLOBAL_DATE_FORMAT for the formatter only;
				// strDateFormat keeps the text that was read.
				dateFormat = new java.text.SimpleDateFormat (runtimeContext.GLOBAL_DATE_FORMAT);
			}
			
			try {
				numericPadChar = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_PAD_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				numericPadChar = " ";
			}
			try {
				stringPadChar = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_STRING_PAD_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				stringPadChar = " ";
			}
		
			try {
				stringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_STRING_DELIMITER");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				String xStringDelimiter=null;
				try
				{
					xStringDelimiter = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_XSTRING_DELIMITER");
					if( xStringDelimiter !=null)
					{
						stringDelimiter = new String (com.zenriza.engine.core.objects.data.baseobjects.StringOperations.hexStringToArrayByte(xStringDelimiter));
					}
					else
					{
						stringDelimiter = "";
					}
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e2) 
				{
					stringDelimiter = "";
				}
			}
			try {
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_FILE_BUFFER_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				fileBufferSize = 8192;
			}
			try {
				// As in the bound reader, FILE_BUFFER_SIZE overrides SQL_EXP_FILE_BUFFER_SIZE when
				// both are present.
				fileBufferSize = getIntegerParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"FILE_BUFFER_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
				
				// Without FILE_BUFFER_SIZE, the size read above is kept.
			}
			try{ 
				sMaxFileSize=getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_MAX_FILE_SIZE");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) 
			{
				sMaxFileSize="";
			}
			
			
			
		
			
			// The symbols and decimalFormat here are built from the field values held at this
			// point, before SQL_EXP_NUMERIC_GROUPING_CHAR and SQL_EXP_NUMERIC_SEPARATOR_CHAR are
			// read below, and the symbols are applied again once they are read.
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			
			decimalFormat = new java.text.DecimalFormat("",dfs);    
			decimalFormat.setParseBigDecimal(true);
			
			
			
			try {
				numericGroupingChar = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_GROUPING_CHAR");
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{
				// A missing grouping parameter also switches grouping off on decimalFormat, so
				// formatted numbers carry no grouping separator at all.
				decimalFormat.setGroupingUsed(false);
				numericGroupingChar="";
			}
			
			try {
				numericSeparatorChar = getStringParameter(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NUMERIC_SEPARATOR_CHAR");
			}
			catch(com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e)
			{
				numericSeparatorChar=".";
			}
			// Second pass with the values just read: the first character of each text becomes the
			// separator, and an empty separator text throws ArrayIndexOutOfBoundsException here.
			dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
			if (numericGroupingChar.length() > 0) {
				dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
			}
			// Hands the updated symbols to decimalFormat so the separators read above govern every
			// number written.
			decimalFormat.setDecimalFormatSymbols(dfs);
			
			
			// Max file size: a plain number of bytes, or a number followed by K, M or G
			try{
				sMaxFileSize=sMaxFileSize.trim();
				if (sMaxFileSize.equals("")) {
					maxFileSize=-1;
					sMaxFileSize="";
				}
				else
				{
					// Same size grammar as in the bound reader: "10K" gives 10240 bytes, "2M"
					// 2097152, "1G" 1073741824, and a bare number is taken as bytes.
					String sPattern="(.*)M|(.*)K|(.*)G|(.*)";
					
					java.util.regex.Pattern pattern =  java.util.regex.Pattern.compile(sPattern);
					java.util.regex.Matcher match = pattern.matcher(sMaxFileSize);
					if (! match.matches())
					{
						maxFileSize=-1;
						sMaxFileSize="";
					}
					else
					{
						if (sMaxFileSize.endsWith("K"))
						{
							long fSize = Long.parseLong(match.group(2) );
							maxFileSize=fSize*1024;
						}
						else if (sMaxFileSize.endsWith("M"))
						{
							long fSize = Long.parseLong(match.group(1) );
							maxFileSize=fSize*1024*1024;
						}
						else if (sMaxFileSize.endsWith("G"))
						{
							long fSize = Long.parseLong(match.group(3) );
							maxFileSize=fSize*1024*1024*1024;
						}
						else{
							maxFileSize = Long.parseLong(match.group(4) );
						}
					}
						
					
				}
			}
			catch(Exception e) {
				// An unparsable size such as "10k" or "abc" turns the limit off instead of failing
				// the action.
				sMaxFileSize="";
				maxFileSize =  -1 ;
				
			}
		
		
		}
		catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
	  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.20")+e.getMessage() ,1,actionLevel,"ERROR");
	  		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.21")+e.getMessage(),"String",false);
	  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
		}
	    return ret; 
	  }
  

  
  
  
  
  /**
   * Contract of the column formatters: return the text of column currentIndex of currentResultSet,
   * or "" for SQL NULL.
   */
  interface Method {
    
    public abstract String transform() throws SQLException;
  }
   
	/**
	 * Opens the connection, runs the query and streams every row into one file, or into numbered
	 * files when maxFileSize is set, then publishes SQL_NB_ROWS and SQL_EXP_NB_FILES. Returns 0,
	 * or -1 when query is null. Errors are logged, stored in CORE_RET_MESS and rethrown as
	 * EngineExceptionI, and the finally block closes the streams, the statement and, when opened
	 * through DriverManager, the connection.
	 */
	public int executeSimpleCode ()
	  	throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI  {
	    int ret = 0,numRecord=0, currentFileSize=0,nbFiles=0,currentFileId=1;
		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.22"),1,actionLevel,"DEBUG");
		if (ret == 0) {
		    String currentFileName;
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.23"),1,actionLevel,"DEBUG");

			try {

		  		// A named connection is opened through the engine; otherwise a connection is opened
		  		// from the JDBC driver, URL, user and password settings.
		  		if ((connectionName != null) && (! connectionName.equals (""))) 
		  		 {
					write (sessionName,actionClassName+"=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.24")+this.connectionName,3,actionLevel,"DEBUG");
					jdbcConnection = setConnection(this.connectionName,this.sqlTransName,this.sqlTransType);
					// isRdbmsLinked marks that the connection came from the engine;
					// closeConnection leaves such a connection open.
					isRdbmsLinked = true;
		  		}
		  		else
		  		{
					Class.forName(driver);
					jdbcConnection = java.sql.DriverManager.getConnection(url, user, password);
		  		}
		  			
	    	}
			catch (java.lang.ClassNotFoundException e) {
		  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : ClassNotFoundException : "+e.getMessage(),1,actionLevel,"ERROR");
		  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
			}
			catch (java.sql.SQLException e) {
		  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : SQLException : "+e.getMessage(),1,actionLevel,"ERROR");
		  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
			}
			catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
		  		write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : Engine Exception : "+e.getMessage(),1,actionLevel,"ERROR");
		  		throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 
			}
			
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.25"),1,actionLevel,"DEBUG");
	    	try {
      	// The streams are declared before the inner try so its finally block can close whichever
      	// of them were opened.
      	java.io.FileOutputStream fout = null;
      	java.io.OutputStream bout = null;
      	java.sql.Statement stmtSelect = null;

      	// Reset so the finally block doesn't close a writer left from an earlier call when this
      	// run opens no file.
      	out = null;
     	Boolean fileCreated =false;
			try {
				 
				stmtSelect = this.createResultSetStatement(jdbcConnection);
				// The fetch size is only a hint to the driver for how many rows each round trip
				// brings back.
				stmtSelect.setFetchSize(fetchSize);
				write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : Statement Created",1,actionLevel,"DEBUG");
				if (query==null)
				{
					// Returning here still runs the finally block, which closes the statement and
					// the connection; nothing has been written.
					return -1;
				}
				currentResultSet=stmtSelect.executeQuery(query);
				ResultSetMetaData sourceRSMD = currentResultSet.getMetaData();
				write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.26"),1,actionLevel,"DEBUG");
				currentFileSize=0;
                currentFileId=1;
                currentFileName=fileName;
                Boolean debFile=true;
                boolean addRowToDeb=false;
                java.io.File f = null;
                // fieldInfos is built once from the metadata before the first next(), so the
                // per-row loop only calls each column's Method.
                columnCount = sourceRSMD.getColumnCount();
                fieldInfos = new FieldInfo[columnCount];

                for (int i=0; i < columnCount; i++) {
                    fieldInfos[i] = new FieldInfo(sourceRSMD.getColumnName(i + 1), sourceRSMD.getColumnType(i + 1), i+1);
                }
                while (currentResultSet.next() && (ret == 0)) {
      		// Thread.interrupted clears the interrupt flag; the interruption then leaves the
      		// method as an EngineExceptionI through the InterruptedException catch.
      		if (Thread.interrupted()) {
      					write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.27"),3,actionLevel,"DEBUG");
      					throw new InterruptedException();
      		}
               // Rows after the first in a file are preceded by the row separator rather than
               // followed by it, so a file never ends with one unless closeLastRowWithRowSep is
               // set. While debFile is true, the row takes the branch that starts a file, opening it
               // unless a rollover already has, instead of writing a separator.
               if ( ((++numRecord) != 1) && !debFile)
                {
                  out.write(rowSep);
                  currentFileSize += rowSep.length()  ;
                  debFile=false;
                
                }
              else

              {
                    
                     if (!fileCreated) {
                     if (maxFileSize != -1){
                                                                                // With a size limit, even the first file gets a
                                                                                // numbered name: fileName followed by the id padded
                                                                                // with "0" to three places, so out.txt becomes
                                                                                // out.txt001.
                                                                                currentFileName = fileName + com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
                                                                            }
                       f=new java.io.File(currentFileName);
                       // Existence is tested before FileOutputStream creates the file, so
                       // addRowToDeb is true only when appending to a file that already existed.
                       if (f.exists() && fileAppend)
                                                   {
                                             addRowToDeb=true;
                                                   }
                                                   else
                                                   {
                                             addRowToDeb=false;
                                                   }
                       fout=new java.io.FileOutputStream(currentFileName,this.fileAppend);
                          bout = new java.io.BufferedOutputStream (fout, fileBufferSize);
                           out = new java.io.OutputStreamWriter(bout, fileEncoding);
                           if( (addRowToDeb)&& (beginWithRowSepWhenAppendMode))
                          {
                                  out.write(rowSep);
                                  currentFileSize += rowSep.length()  ;
                          }
                           nbFiles++;
                           // The file count is published each time a file is opened, and once more
                           // with its final value at the end.
                           addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NB_FILES",String.valueOf(nbFiles),"Integer",false);
                          fileCreated = true;
                     }
                if (this.generateHeader)
                {
                        // With copyHeaderWhenAppend at its default false, this comes down to:
                        // append mode off, or append mode on and the file is new.
                        if ( (fileAppend && copyHeaderWhenAppend  && addRowToDeb )
                                        || (fileAppend && !addRowToDeb)
                                    || (!fileAppend) )
                        {
                                if (fileFormat == FORMAT_VARIABLE) {
					currentFileSize += this.generateVariableHeader(out,sourceRSMD);
                                }
				else if (fileFormat == FORMAT_POSITIONNAL) {
					currentFileSize += this.generateFixedHeader(out,sourceRSMD);
				}
                        }
                }
            // From here on, every later row of this file takes the separator branch above.
            debFile=false;
            }

				if (fileFormat == FORMAT_VARIABLE)
				{
					if (this.addRecordNumber) {
                                            // With record numbers on and ";" as fieldSep, the
                                            // third row with values a and b is written as "3;a;b",
                                            // 5 characters.
                                            String s = String.valueOf(numRecord)+this.fieldSep;
                                                    out.write(s);
                                                    currentFileSize += s.length();
					}
                currentIndex=1;
                while(currentIndex <= columnCount) {
                // Each column's Method reads the shared cursor, so currentIndex must be set before
                // transform is called.
                String val = fieldInfos[currentIndex - 1].method.transform();
                if (currentIndex != columnCount) {
                val =  val + this.fieldSep;
                }
                out.write(val);
                currentFileSize += val.length() ; 
                currentIndex += 1;        
                }    
				}
				else if (fileFormat == FORMAT_POSITIONNAL) {
					if (this.addRecordNumber) {
						// Fixed rows carry a 10-character record number, so row 42 starts with
						// "0000000042".
						String s = com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad(String.valueOf(numRecord),"0",10);
	                    out.write(s);
	                    currentFileSize += s.length();
					}
					currentFileSize += this.writeFixedDataFile(out, numRecord, currentResultSet, sourceRSMD);
				}
			
				// With fetchSize 500, SQL_NB_ROWS is updated at rows 500, 1000, 1500 and so on,
				// and once more after the loop with the final count.
				if( fetchSize != 0 && numRecord % fetchSize == 0 )
				{
				 addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_NB_ROWS",String.valueOf(numRecord),"Integer",false);
				}
                 // Size limit reached: close the current file and open the next numbered one
                 if ( (maxFileSize != -1) &&(currentFileSize >= maxFileSize) &&  fileCreated)
                 {
                                // The limit is checked only after a whole row is written, so a
                                // file can pass it by up to one row: with a limit of 1000, a file
                                // at 990 characters that takes a 50-character row ends at 1040
                                // before the switch.
                                if (closeLastRowWithRowSep)
                                    {
                                            out.write(rowSep);
                                            currentFileSize += rowSep.length()  ;
                                    }
                                    out.flush();
                                    out.close();
                                    bout.close();
                                    fout.close();
                        // The next file takes the next id, so out.txt001 is followed by
                        // out.txt002, and its size count restarts at 0.
                        currentFileId++;
                        currentFileSize=0;
                        currentFileName = fileName +
                                 com.zenriza.engine.core.objects.data.baseobjects.StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
                       java.io.File f_aux = new java.io.File(currentFileName);
                       f=f_aux;
                       if (f.exists() && fileAppend)
                                                   {
                                             addRowToDeb=true;
                                                   }
                                            else
                                                {
                                            addRowToDeb=false;
                                                   }
                       fout = new java.io.FileOutputStream (currentFileName, this.fileAppend);
                          bout = new java.io.BufferedOutputStream (fout, fileBufferSize);
                           out = new java.io.OutputStreamWriter (bout	, fileEncoding);
                           if (  (beginWithRowSepWhenAppendMode)&& (addRowToDeb) ) 
                          {
                                  out.write(rowSep);
                                  currentFileSize += rowSep.length()  ;
                          }
                           fileCreated=true;
                           nbFiles++;
                           addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NB_FILES",String.valueOf(nbFiles),"Integer",false);
                          
                           // debFile true sends the next row through the start-of-file branch,
                           // which writes no leading separator and may write a header; since
                           // fileCreated stays true, that branch does not open the file again.
                           debFile=true;

                 }
		}
          
		
		// fileCreated is true once any row has been read, so this closes the last file, ending it
		// with rowSep when closeLastRowWithRowSep is set.
		if (fileCreated)
		     	                {
		     	                        if (closeLastRowWithRowSep)
            {
                out.write(rowSep);
                currentFileSize += rowSep.length()  ;

                }
            out.flush();
            out.close();
            bout.close();
            fout.close();

		     	                }
		     	                else if ((currentFileSize == 0) && (generateIfEmpty) )
		     			{
                                 // With no rows and generateIfEmpty set, the plain fileName is
                                 // used, without a numbered suffix, even when a size limit is set.
                                 f=new java.io.File(fileName);
                                 if (f.exists() && fileAppend)
                                                   {
                                             addRowToDeb=true;
                                                   }
                                            else
                                                {
                                            addRowToDeb=false;
                                                   }
                       fout = new java.io.FileOutputStream (fileName, this.fileAppend);
                          bout = new java.io.BufferedOutputStream (fout, fileBufferSize);
                           out = new java.io.OutputStreamWriter (bout, fileEncoding);
                       nbFiles++;
                       addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NB_FILES",String.valueOf(nbFiles),"Integer",false);
                           if ( (beginWithRowSepWhenAppendMode ) && (addRowToDeb ))
                          {
                                  out.write(rowSep);

                          currentFileSize += rowSep.length()  ;
                          }
                          // This header follows the row path's rules: appending an empty result to
                          // an existing file adds a header only with copyHeaderWhenAppend.
                          if (this.generateHeader && ((fileAppend && copyHeaderWhenAppend && addRowToDeb) || (fileAppend && !addRowToDeb) || (!fileAppend)))
                                    {
                                            if (fileFormat == FORMAT_VARIABLE) {
                                                            currentFileSize += this.generateVariableHeader(out,sourceRSMD);
                                            }
                                            else if (fileFormat == FORMAT_POSITIONNAL) {
                                                            currentFileSize += this.generateFixedHeader(out,sourceRSMD);
                                            }
                                    }
                          out.flush();
            out.close();
            bout.close();
            fout.close();

		     	        }
		     	        
                // The final count is published even when it is 0.
                addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_NB_ROWS",String.valueOf(numRecord),"Integer",false);
			}
				catch (java.sql.SQLException e) {
					write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : SQLException : "+e.getMessage(),1,actionLevel,"ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"SQLException : "+e.getMessage(),"String",false);
					throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 
				}
				catch (java.lang.InterruptedException e) {
					write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.28")+e.getMessage(),1,actionLevel,"ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeV2I.29")+e.getMessage(),"String",false);
					throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e);
				}
				catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
					write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : EngineExceptionI : "+e.getMessage(),1,actionLevel,"ERROR");
					addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);
					throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 
				}
				finally {
					// These streams may already be closed by the end-of-export code; closing them
					// again has no effect, and closeStream drops any IOException.
					closeStream(out);
					closeStream(bout);
					closeStream(fout);
					if (stmtSelect != null) {
						try {
							stmtSelect.close();
						}
						catch (java.sql.SQLException e) {
							write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : SQLException : "+e.getMessage(),1,actionLevel,"WARNING");
						}
					}
					// closeConnection closes only a DriverManager connection; a SQLException it
					// raises replaces any exception already leaving the try block.
					closeConnection();
				}
			}
			
			
		catch (java.io.FileNotFoundException e) {
			// Raised when an output file can't be created or opened, for example when its
			// directory does not exist.
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+Messages.getString("SqlFileExportActionCodeV2I.30")+e.getMessage(),1,actionLevel,"ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"FileNotFoundException : "+e.getMessage(),"String",false);
			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 

		}
		catch (java.io.UnsupportedEncodingException e) {
			// Raised by the OutputStreamWriter constructor when fileEncoding names no supported
			// charset.
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : UnsupportedEncodingException : "+e.getMessage(),1,actionLevel,"ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"UnsupportedEncodingException : "+e.getMessage(),"String",false);
			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 

		}
		catch (java.io.IOException e) {
			// Any other write or close failure on the output streams ends up here.
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : IOException : "+e.getMessage(),1,actionLevel,"ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"IOException : "+e.getMessage(),"String",false);
			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 

		}
		catch (com.semarchy.xdi.engine.common.exceptions.EngineExceptionI e) {
			write(sessionName,"SqlFileExportActionCodeI=>executeSimpleCode",actionName+" : EngineExceptionI : "+e.getMessage(),1,actionLevel,"ERROR");
			addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+com.zenriza.engine.core.common.VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);
			throw new com.semarchy.xdi.engine.common.exceptions.EngineExceptionI (e); 

		}
    } 
		
		
		// The final file count, 0 when the query returned no row and generateIfEmpty was off.
		addVariableWithULog(runtimeContext.VAR_PREFIXE+actionName+runtimeContext.VARIABLE_PATH_SUFFIXE+"SQL_EXP_NB_FILES",String.valueOf(nbFiles),"Integer",false);
					
	    return ret; 
	}


}
