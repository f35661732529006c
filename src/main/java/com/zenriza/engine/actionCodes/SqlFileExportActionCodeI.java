/*
 * Exports rows into a delimited or fixed-width text file, optionally gzip-compressed and split
 * into numbered files by size; the rows come from a SQL query or from a result set taken from a
 * named object, and the output can also be streamed into another named result set instead of a
 * file. prepare reads every binded parameter into fields and builds the FileWriter (VariableWriter
 * or FixedWriter) with its number and date formatting. executeSimpleCode then opens the
 * connection, runs the query and loops over the rows, opening outputs and writing headers,
 * separators and rows through the shared bufferedWriter. prepare must run before
 * executeSimpleCode, because fileWriter, query and the separators are only set there.
 * newOutputStreamWriter builds the output stream chain and closeOutputStreamWriter tears it down,
 * while statistics for rows, files and size are published during and after the loop.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.file.jdbc.FileWriter;
import com.zenriza.engine.actionCodes.file.jdbc.FixedWriter;
import com.zenriza.engine.actionCodes.file.jdbc.VariableWriter;
import com.zenriza.engine.actionCodes.utils.Tools;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class SqlFileExportActionCodeI extends ActionCodeTypeI
{
  /**
   * Base output path; when maxFileSize is set, a three-digit file counter is appended to it for
   * each split file.
   */
  String fileName=null;

  String driver=null;
  String url=null;
  String user=null;
  String password=null;
  /**
   * Raw size text parsed at the end of prepare into maxFileSize, which is -1 when files are not
   * split.
   */
  String sMaxFileSize="";
  long maxFileSize = -1;
  /**
   * Opened in executeSimpleCode from a named connection or from driver, URL and credentials, and
   * left null when rows come from a named object.
   */
  Connection localJdbcConnection;
  /**
   * Byte buffer size of the BufferedOutputStream in newOutputStreamWriter; prepare resets it from
   * the parameters.
   */
  int fileBufferSize = 8192;

  String fileEncoding=null;
  boolean fileAppend=false;
  /**
   * Stays -1 until prepare sets FORMAT_VARIABLE or FORMAT_POSITIONNAL, which picks both the writer
   * and the header method.
   */
  int fileFormat = -1;
  static final int FORMAT_VARIABLE=0;
  static final int FORMAT_POSITIONNAL=1;

  private static final int ZIP_MODE_NONE = 0;
  private static final int ZIP_MODE_GZIP = 1;

  /**
   * Each separator can come as escaped text (SQL_EXP_FIELD_SEP, SQL_EXP_ROW_SEP) or as a hex
   * string (the x-prefixed field); the hex form is read only when the text parameter cannot be
   * read.
   */
  String fieldSep=null;
  String xFieldSep=null;
  String rowSep=null;
  String xRowSep=null;
  /**
   * Read only by shouldGenerateHeader; when true, an appended file that already exists also gets a
   * header.
   */
  boolean copyHeaderWhenAppend=false;
  boolean addRecordNumber=false;
  boolean generateIfEmpty=false;
  /**
   * Holds "false", "true" or "always"; shouldGenerateHeader tells "true" and "always" apart when
   * appending.
   */
  String generateHeader="false";
  boolean isGenerateHeader;
  /**
   * Used both as the JDBC fetch size and as the row interval for interim statistics and flushes.
   */
  int fetchSize;
  String query=null;
  String queryFile=null;
  String queryFileEncoding=null;
  boolean closeLastRowWithRowSep = false;
  boolean beginWithRowSepWhenAppendMode = true;

  int numRecord = 0;
  int previousNumRecord = 0;
  private int columnCount;
  private int zipMode;
  /**
   * Text written in place of SQL nulls, passed only to the VariableWriter.
   */
  private String nullValueSubstitution;
  /**
   * When set, output goes through a pipe into this named result set instead of a file on disk.
   */
  private String resultSetName;
  /**
   * When set, rows are read from this named object and no query or connection is used.
   */
  private String sourceNamedObject;

  FileWriter fileWriter;

  /**
   * Constructor sets name in action code name in logs.
   */
  public SqlFileExportActionCodeI(){
    // Label used in this action's log messages.
    actionCodeName="Sql File Export Class";
    bNullCodeAllowed=true;
  }

  /**
   * Closes the local connection only when no connection name was configured, that is when it was
   * opened from driver and URL; a connection obtained by name is left open here. Returns 0, and an
   * SQLException is wrapped.
   */
  int closeConnection()  throws EngineExceptionI
  {
    int ret = 0;

    if (connectionName == null || connectionName.equals(""))
    {
      if (localJdbcConnection!=null)
        try
        {
          localJdbcConnection.close();
        }
        catch (SQLException e)
        {
          throw new EngineExceptionI(e);
        }
    }
    return ret;
  }


  /**
   * Reads the transaction type, isolation and name; an isolation text other than the five JDBC
   * constants, or a failed read, leaves sqlTransactionIsolation at -1, and only the debug log
   * records the failure.
   */
  public int prepareSetConnection(ResultSet rSet)throws EngineExceptionI
  {
    int ret = 0;

    setTransactionAndCommit(getLocalStringParameter("SQL_TRANSACTION_TYPE", null), true);
    try
    {
      sqlTransactionIsolation = -1;
      String pTransIsolation = getLocalStringBindedParameter(rSet,"SQL_TRANSACTION_ISOLATION");
      if (pTransIsolation!=null)
      {
        if (pTransIsolation.equals("TRANSACTION_NONE"))
          sqlTransactionIsolation=Connection.TRANSACTION_NONE;
        else if (pTransIsolation.equals("TRANSACTION_READ_COMMITTED"))
          sqlTransactionIsolation=Connection.TRANSACTION_READ_COMMITTED;
        else if (pTransIsolation.equals("TRANSACTION_READ_UNCOMMITTED"))
          sqlTransactionIsolation=Connection.TRANSACTION_READ_UNCOMMITTED;
        else if (pTransIsolation.equals("TRANSACTION_REPEATABLE_READ"))
          sqlTransactionIsolation=Connection.TRANSACTION_REPEATABLE_READ;
        else if (pTransIsolation.equals("TRANSACTION_SERIALIZABLE"))
          sqlTransactionIsolation=Connection.TRANSACTION_SERIALIZABLE;
      }
    }
    catch (Exception e)
    {
      logger.debug("error while reading parameter", e);
    }

    try
    {
      sqlTransName=getLocalStringBindedParameter(rSet,"SQL_TRANSACTION_NAME");
    }
    catch (Exception e )
    {
      // When the name cannot be read, "T1" is used.
      sqlTransName="T1";
    }
    return ret;
  }





 /**
  * The fixed-width header is the same as the variable one: column labels joined by fieldSep, not
  * padded to column widths.
  */
 int generateFixedHeader(BufferedWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI
 {
   return generateVariableHeader(out, sourceRSMD);
 }

  /**
   * Snapshot of one column's metadata, built once per export before the row loop; index is the
   * 1-based JDBC column number.
   */
  public static final class FieldInfo {
    public int index;
    public int colType;
    public String name;

    public int precision;
    public int columnDisplaySize;
    public int scale;

    public FieldInfo(String fieldName, int colType, int index, int precision, int columnDisplaySize, int scale) {
      super();
      this.index = index;
      this.name = fieldName;
      this.colType = colType;
      this.precision = precision;
      this.columnDisplaySize = columnDisplaySize;
      this.scale = scale;
    }
  }


  /**
   * Writes the column labels joined by fieldSep and ended by rowSep, and returns the number of
   * characters written so the caller can add it to currentFileSize. Example: with addRecordNumber,
   * fieldSep ";", rowSep "\n" and labels ID and NAME, it writes "0;ID;NAME\n" and returns
   * 2+2+1+4+1 = 10. With zero columns, no rowSep is written.
   */
  int generateVariableHeader(BufferedWriter out, ResultSetMetaData sourceRSMD) throws EngineExceptionI
  {
    int ret = 0;
    try
    {
      if (addRecordNumber)
      {
        out.write("0"+fieldSep);
        ret+=1+fieldSep.length();
      }
      for (int i=1;i<=sourceRSMD.getColumnCount();i++)
      {
        // Uses getColumnLabel, so SQL aliases appear in the header, while FieldInfo keeps
        // getColumnName.
        ret+=sourceRSMD.getColumnLabel(i).length();
        out.write(sourceRSMD.getColumnLabel(i));

        if (i!=sourceRSMD.getColumnCount())
        {
          out.write(fieldSep);
          ret+=fieldSep.length();
        }
        else
        {
          out.write(rowSep);
          ret+=rowSep.length();
        }
      }
    }
    catch (IOException e)
    {
      debugLog("generateVariableHeader","IOException : "+e.getMessage(),1,"ERROR");
      publishVariable(VariableType.CORE_RET_MESS.getName(),"IOException : "+e.getMessage(),"String",false);
      throw new EngineExceptionI(e);
    }
    catch (SQLException e)
    {
      debugLog("generateVariableHeader","SQLException : "+e.getMessage(),1,"ERROR");
      publishVariable(VariableType.CORE_RET_MESS.getName(),"SQLException : "+e.getMessage(),"String",false);
      throw new EngineExceptionI(e);
    }
    return ret;
  }

  /**
   * Reads every parameter of the export into fields and builds fileWriter; rSet supplies the
   * values for binding and is null when called from prepareSimpleExecuteCode. A missing file name,
   * a missing query file, an unreadable query or an invalid date, time or timestamp pattern
   * throws; most other parameters fall back to defaults.
   */
  public int prepare(ResultSet rSet) throws EngineExceptionI
  {
    int ret = 0;
    
    sourceNamedObject = getLocalStringBindedParameter(rSet,"SQL_EXP_NAMED_OBJECT",  null);
    fileName = getLocalStringBindedParameter(rSet,"SQL_EXP_FILENAME",  null);
    if (fileName==null)
    {
      debugLog("prepare", Messages.getString("SqlFileExportActionCodeI.0"),1,"ERROR");
      publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeI.1"),"String",false);
      throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.2"));
    }



    // determine la connection reelle a utiliser
    if (sourceNamedObject == null)
      try
      {
        // If SQL_CONNECTION cannot be read, the catch switches to the driver, URL, user and
        // password parameters, and failing to read those is fatal.
        prepareSetConnection(rSet);

        connectionName = getLocalStringBindedParameter(rSet,"SQL_CONNECTION");
      }
      catch (EngineExceptionI e1)
      {
        try
        {
          driver = getLocalStringBindedParameter(rSet,"SQL_EXP_JAVA_DRIVER");
          url = getLocalStringBindedParameter(rSet,"SQL_EXP_JAVA_URL");
          user = getLocalStringBindedParameter(rSet,"SQL_EXP_JAVA_USER");
          password = getLocalPasswordParameter(rSet, "SQL_EXP_JAVA_PASSWORD", "SQL_EXP_UNCRYPTED_JAVA_PASSWORD");
        }
        catch (EngineExceptionI e)
        {
          debugLog("prepare", Messages.getString("SqlFileExportActionCodeI.3")+e.getMessage(),1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeI.4")+e.getMessage(),"String",false);
          throw new EngineExceptionI(e);

        }
      }

    //On essaie de recuperer le code si besoin
    String txt = (actionTxtCode == null || actionTxtCode.equals("")) ? null : actionTxtCode;
    // The SQL text is chosen in this order: the action's own code text, then the content of
    // SQL_EXP_SQL_QUERY_FILE, then the SQL_EXP_SQL_QUERY parameter.
    if (txt == null)
    {
      queryFile = getLocalStringBindedParameter(rSet,"SQL_EXP_SQL_QUERY_FILE",  null);
      queryFileEncoding = getLocalStringBindedParameter(rSet,"SQL_EXP_SQL_QUERY_FILE_ENCODING",  Charset.defaultCharset().displayName());

      if (queryFile!=null)
      {
        File file = new File(queryFile);
        // A configured query file that does not exist is an error rather than a fall-through to
        // SQL_EXP_SQL_QUERY.
        if (!file.exists())
        {
          debugLog("prepare", Messages.getString("SqlFileExportActionCodeI.5")+queryFile,1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeI.6"),"String",false);
          throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.7"));
        }

        try
        {
          if (queryFileEncoding != null)
            txt = Tools.readFileAsString(queryFile, queryFileEncoding);
          else
            txt = Tools.readFileAsString(queryFile, null);
        }
        catch (IOException e)
        {
          String msg = Messages.getString("SqlFileExportActionCodeI.8")+queryFile;
          debugLog("prepare", msg,1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(), msg,"String",false);
          throw new EngineExceptionI(msg);
        }
      }
    }
    if (txt != null && !txt.isEmpty())
    {
      // With a result set, the text goes through getFinalBindedCode for binding; without one, it
      // is used as it stands.
      if (rSet != null)
        try
        {
          query = getFinalBindedCode(rSet, txt);
        }
        catch (Exception e)
        {
          debugLog("prepare","Exception : "+e.getMessage(),1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(),"Exception : "+e.getMessage(),"String",false);
          throw new EngineExceptionI(e);
        }
      else
        query = txt;

    }
    else
    {
      query =  getLocalStringBindedParameter(rSet, "SQL_EXP_SQL_QUERY",  null);
    }

    // A null query is accepted only when rows come from a named object.
    if (query==null && sourceNamedObject == null)
    {
      debugLog("prepare", Messages.getString("SqlFileExportActionCodeI.9"),1,"ERROR");
      publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeI.10"),"String",false);
      throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.11"));
    }

    String tempFileFormat = getLocalStringBindedParameter(rSet, "SQL_EXP_FILE_FORMAT", "variable");
    // Only "fixed" or "positional" select the fixed-width writer; any other value, including a
    // typo, gives the variable format.
    if (tempFileFormat.equals("fixed") || tempFileFormat.equals("positional"))
    {
      fileFormat = FORMAT_POSITIONNAL;

    }
    else
    {
      fileFormat = FORMAT_VARIABLE;
    }

    String tempZipMode = getLocalStringBindedParameter(rSet, "SQL_EXP_FILE_ZIP_MODE", "zip");
    // Only "gzip", in any case, compresses; the default "zip" and every other value write plain
    // output.
    if (tempZipMode.equalsIgnoreCase("gzip"))
      zipMode = ZIP_MODE_GZIP;
    else
      zipMode = ZIP_MODE_NONE;

    fileAppend = getLocalBooleanBindedParameter(rSet, "SQL_EXP_FILE_APPEND", Boolean.valueOf(false));

    fileEncoding = getLocalStringBindedParameter(rSet, "SQL_EXP_FILE_ENCODING", Charset.defaultCharset().displayName());

    nullValueSubstitution = getLocalStringBindedParameter(rSet, "SQL_EXP_NULL_VALUE_REPLACEMENT",  null);

    String stringDelimiterReplacment = getLocalStringBindedParameter(rSet, "SQL_EXP_STRING_DELIMITER_REPLACEMENT",  null);
    try
    {
      fieldSep = getLocalStringBindedParameter(rSet,"SQL_EXP_FIELD_SEP");
      // Escape sequences are turned into real characters, for example the two characters backslash
      // and t become a tab.
      fieldSep=decodeSpecialChar(fieldSep);
    }
    catch (EngineExceptionI e)
    {
      try
      {
        xFieldSep = getLocalStringBindedParameter(rSet,"SQL_EXP_XFIELD_SEP");
        if (xFieldSep!=null)
          fieldSep = new String(StringOperations.hexStringToArrayByte(xFieldSep));
      }
      catch (EngineExceptionI e2)
      {
        // Without either form, the field separator is ";".
        fieldSep = ";";
        xFieldSep = null;
      }
    }
    try
    {
      rowSep = getLocalStringBindedParameter(rSet,"SQL_EXP_ROW_SEP");
      rowSep=decodeSpecialChar(rowSep);
    }
    catch (EngineExceptionI e)
    {
      try
      {
        xRowSep = getLocalStringBindedParameter(rSet,"SQL_EXP_XROW_SEP");
        if (xRowSep!=null)
          rowSep = new String(StringOperations.hexStringToArrayByte(xRowSep));
      }
      catch (EngineExceptionI e2)
      {
        // Without either form, rows are separated by the platform line separator.
        rowSep = System.getProperty("line.separator");
        xRowSep = null;
      }
    }
    try
    {
      beginWithRowSepWhenAppendMode = getLocalBooleanBindedParameter(rSet,"SQL_EXP_ROW_SEP_ON_FIRST_ROW_WHEN_APPEND");
    }
    catch (EngineExceptionI e)
    {
      beginWithRowSepWhenAppendMode = true;
    }

    try
    {
      closeLastRowWithRowSep = getLocalBooleanBindedParameter(rSet,"SQL_EXP_ROW_SEP_ON_LAST_ROW");
    }
    catch (EngineExceptionI e)
    {
      closeLastRowWithRowSep = false;
    }

    Boolean booleanAsNumeric = true;
    try
    {
      booleanAsNumeric = getLocalBooleanBindedParameter(rSet,"SQL_EXP_BOOLEAN_AS_NUMERIC");
    }
    catch (EngineExceptionI e)
    {
      booleanAsNumeric = true;
    }

    try
    {
      addRecordNumber = getLocalBooleanBindedParameter(rSet,"SQL_EXP_ADD_RECORD_NUMBER");
    }
    catch (EngineExceptionI e)
    {
      addRecordNumber = false;
    }


    try
    {
      generateHeader = getLocalStringBindedParameter(rSet,"SQL_EXP_GENERATE_HEADER");
      // Newlines are stripped before comparing, so a value such as "always" followed by a newline
      // still matches; only "true" and "always" enable headers.
      if (generateHeader != null)
       generateHeader = generateHeader.replace("\n", "");
      isGenerateHeader = generateHeader != null && ("always".equals(generateHeader) || "true".equals(generateHeader));
    }
    catch (EngineExceptionI e)
    {
      isGenerateHeader = false;
    }


    try
    {
      generateIfEmpty = getLocalBooleanBindedParameter(rSet,"SQL_EXP_GENERATE_IF_EMPTY");
    }
    catch (EngineExceptionI e)
    {
      generateIfEmpty = false;
    }


    try
    {
      fetchSize = getLocalIntegerBindedParameter(rSet,"SQL_EXP_FETCH_SIZE");
    }
    catch (EngineExceptionI e)
    {
      // Without SQL_EXP_FETCH_SIZE, the runtime default is used.
      fetchSize = runtimeContext.DEFAULT_FETCH_SIZE;
    }

    // the formats are parsed here only to validate them
    String strTimeStampFormat = null;
    try
    {
      // The timestamp pattern falls back to SQL_EXP_DATE_FORMAT and then to the global date
      // format.
      strTimeStampFormat = getLocalStringBindedParameter(rSet,"SQL_EXP_TIMESTAMP_FORMAT",null);
      if (strTimeStampFormat==null)
        strTimeStampFormat = getLocalStringBindedParameter(rSet,"SQL_EXP_DATE_FORMAT",runtimeContext.GLOBAL_DATE_FORMAT);
      DateTimeFormatter.ofPattern(strTimeStampFormat);
    }
    catch (Exception e)
    {
      throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.12")+strTimeStampFormat,e);
    }
    String strDateFormat = null;
    try
    {
      // The short date pattern defaults to the timestamp pattern.
      strDateFormat = getLocalStringBindedParameter(rSet,"SQL_EXP_SHORT_DATE_FORMAT",strTimeStampFormat);
      DateTimeFormatter.ofPattern(strDateFormat);
    }
    catch (Exception e)
    {
      throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.13")+strDateFormat,e);
    }
    String strTimeFormat = null;
    try
    {
      strTimeFormat = getLocalStringBindedParameter(rSet,"SQL_EXP_TIME_FORMAT",null);
      // An empty time pattern is treated as absent and passed to the writer as null.
      if (strTimeFormat!=null && strTimeFormat.isEmpty())
        strTimeFormat = null;
      if (strTimeFormat!=null)
        DateTimeFormatter.ofPattern(strTimeFormat);
    }
    catch (Exception e)
    {
      throw new EngineExceptionI(Messages.getString("SqlFileExportActionCodeI.14")+strTimeFormat,e);
    }


    String numericPadChar;
    try
    {
      numericPadChar = getLocalStringBindedParameter(rSet,"SQL_EXP_NUMERIC_PAD_CHAR");
    }
    catch (EngineExceptionI e)
    {
      // Pad characters default to a space and are used only by the FixedWriter.
      numericPadChar = " ";
    }

    String stringPadChar;
    try
    {
      stringPadChar = getLocalStringBindedParameter(rSet,"SQL_EXP_STRING_PAD_CHAR");
    }
    catch (EngineExceptionI e)
    {
      stringPadChar = " ";
    }




    String stringDelimiter;
    try
    {
      // The string delimiter can come as text or as hex, and without either it is empty, so
      // strings are not enclosed.
      stringDelimiter = getLocalStringBindedParameter(rSet,"SQL_EXP_STRING_DELIMITER");
    }
    catch (EngineExceptionI e)
    {
      String xStringDelimiter = null;

      try
      {
        xStringDelimiter = getLocalStringBindedParameter(rSet,"SQL_EXP_XSTRING_DELIMITER");
        if (xStringDelimiter!=null)
          stringDelimiter = new String(StringOperations.hexStringToArrayByte(xStringDelimiter));
        else
          stringDelimiter = "";
      }
      catch (EngineExceptionI e2)
      {
        stringDelimiter = "";
      }

    }

    try
    {
      fileBufferSize = getLocalIntegerBindedParameter(rSet,"SQL_EXP_FILE_BUFFER_SIZE");
    }
    catch (EngineExceptionI e)
    {
      // FILE_BUFFER_SIZE is read only when SQL_EXP_FILE_BUFFER_SIZE is absent. Without either the
      // size is 8192.
      try
      {
        fileBufferSize = getLocalIntegerBindedParameter(rSet,"FILE_BUFFER_SIZE");
      }
      catch (EngineExceptionI e2)
      {
        fileBufferSize=8192;
      }
    }



    try
    {
      // The value is only stored here; it is parsed further down, after the number format is
      // built.
      sMaxFileSize = getLocalStringBindedParameter(rSet,"SQL_EXP_MAX_FILE_SIZE");

    }
    catch (EngineExceptionI e)
    {
      sMaxFileSize = "";
    }

    String numericFormat;
    numericFormat = getLocalStringBindedParameter(rSet,"SQL_EXP_NUMERIC_FORMAT", "");
    String localeLanguage = null;
    try
    {
      localeLanguage = getLocalStringBindedParameter(rSet,"SQL_EXP_LOCALE_LANGUAGE");
    }
    catch (EngineExceptionI e){
      logger.debug("Error while reading parameter", e);
    }

    DecimalFormatSymbols dfs;
    if (localeLanguage != null)
      try
      {
        // A locale that fails to build falls back to the default-locale symbols.
        dfs =  new DecimalFormatSymbols(new Locale(localeLanguage));
      }
      catch (Exception e)
      {
        dfs = new DecimalFormatSymbols();
      }
    else
      dfs = new DecimalFormatSymbols();

    String numericGroupingChar;
    try
    {
      numericGroupingChar = getLocalStringBindedParameter(rSet,"SQL_EXP_NUMERIC_GROUPING_CHAR");
    }
    catch (EngineExceptionI e)
    {
      numericGroupingChar = "";
    }

    String numericSeparatorChar = null;
    try
    {
      numericSeparatorChar = getLocalStringBindedParameter(rSet,"SQL_EXP_NUMERIC_SEPARATOR_CHAR");
    }
    catch (EngineExceptionI e)
    {
      logger.debug("Error while reading parameter", e);
    }

    boolean useGroupingChar = false;
    try
    {
      useGroupingChar = getLocalBooleanBindedParameter(rSet,"SQL_EXP_USE_NUMERIC_GROUPING_CHAR");
    }
    catch (EngineExceptionI e)
    {
      logger.debug("Error while reading parameter", e);
    }


    DecimalFormat decimalFormat;
    // Only the first character of the separator and grouping parameters is used; an empty grouping
    // text keeps the locale's grouping character.
    if (numericSeparatorChar != null)
      dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0] );
    if (useGroupingChar)
    {
      if (numericGroupingChar.length() > 0)
        dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
      decimalFormat = new DecimalFormat(numericFormat,dfs);
      decimalFormat.setGroupingUsed(true);
    }
    else
    {

      decimalFormat = new DecimalFormat(numericFormat,dfs);
      decimalFormat.setGroupingUsed(false);
    }
    // Makes the format parse into BigDecimal, keeping the full precision of decimal values.
    decimalFormat.setParseBigDecimal(true);
    if(numericFormat.isEmpty()){
      // With no pattern, at least one integer digit is forced so that the integer part is never
      // left empty.
      decimalFormat.setMinimumIntegerDigits(1);
    }

    boolean addStringDelimiterOnAllField = getLocalBooleanBindedParameter(rSet,"SQL_EXP_ENCLOSE_ALL_FIELDS",Boolean.valueOf(false));


    try
    {
      // Parses a number with an optional unit letter, O for bytes or K, M, G for powers of 1024,
      // in any case. Examples: "10M" gives 10*1024*1024 = 10485760, "2k" gives 2048, and "500" or
      // "500O" give 500. Text that does not match, such as "10MB", disables splitting, and so does
      // a letter without digits such as "K", because parseLong("") throws into the catch.
      sMaxFileSize = sMaxFileSize.trim();
      if (sMaxFileSize.equals(""))
      {
        maxFileSize = -1;
        sMaxFileSize = "";
      }
      else
      {
        String sPattern = "([0-9]*)([OMKGomkg]?)";
        Pattern pattern = Pattern.compile(sPattern);
        Matcher match = pattern.matcher(sMaxFileSize);

        if (match.matches())
        {
          long fSize = Long.parseLong (match.group(1));

          if (match.group(2)!= null && match.group(2).equalsIgnoreCase("O"))
          {
            maxFileSize = fSize;
          }
          else if (match.group(2)!= null && match.group(2).equalsIgnoreCase("K"))
          {
            maxFileSize = fSize * 1024;
          }
          else if (match.group(2)!= null && match.group(2).equalsIgnoreCase("M"))
          {
            maxFileSize = fSize * 1024 * 1024;
          }
          else if (match.group(2)!= null && match.group(2).equalsIgnoreCase("G"))
          {
            maxFileSize = fSize * 1024 * 1024 * 1024;
          }
          else
          {
            maxFileSize = fSize;
          }
        }
        else
        {
          maxFileSize = -1;
          sMaxFileSize = "";
        }
      }
    }
    catch (Exception e)
    {
      sMaxFileSize = "";
      maxFileSize = -1;
    }

    // The fixed writer takes the pad characters, and the variable writer takes the separators,
    // delimiter and null substitution; the other options go to both.
    if(fileFormat == FORMAT_POSITIONNAL)
      fileWriter = new FixedWriter(runtimeContext, decimalFormat, numericPadChar, stringPadChar, strTimeStampFormat, strDateFormat, strTimeFormat, booleanAsNumeric, addRecordNumber);
    else if(fileFormat == FORMAT_VARIABLE){
      fileWriter = new VariableWriter(runtimeContext, booleanAsNumeric, strTimeStampFormat, strDateFormat, strTimeFormat, decimalFormat, stringDelimiter, addRecordNumber,
              fieldSep, nullValueSubstitution, stringDelimiterReplacment, rowSep, addStringDelimiterOnAllField, null, null);

    }

    // Read last, and when non-null it sends the output through newOutputResultSetOutputStream
    // instead of to a file.
    resultSetName = getLocalStringBindedParameter(rSet, "OUT_NAMED_RESULTSET", null);

    return ret;
  }

  public int prepareSimpleExecuteCode() throws EngineExceptionI
  {
    // Prepares without a binding result set, so the code text is used without binding.
    return prepare(null);
  }


  /**
   * Runs prepare with the given result set for binding and then a whole export through
   * executeSimpleCode; it returns 0.
   */
  public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
    throws InterruptedException, EngineExceptionI, SQLException
  {
    int ret = 0;
    prepare(sourceRSet);

    executeSimpleCode();

    return ret;
  }



  /**
   * Counts characters written to the current file, not bytes, so with a multibyte encoding or gzip
   * it differs from the size on disk; the split threshold and OUT_FILE_SIZE both use it.
   */
  long currentFileSize = 0;
  long previousCurrentFileSize = 0;
  int nbFiles = 0;
  int previousNbFiles = 0;
  /**
   * The output chain is built by newOutputStreamWriter, and only one chain is open at a time.
   */
  private OutputStream fileOutputStream;
  private BufferedOutputStream bufferedOutputStream;
  private GZIPOutputStream gzipOutputStream;
  private OutputStreamWriter outputStreamWriter;
  private BufferedWriter bufferedWriter;
  /**
   * Set by newOutputResultSetOutputStream when the output goes to a named result set, and ended
   * after the row loop.
   */
  JdbcPreparedStatementToResultSet jpstr;

  /**
   * Runs the export: it gets a connection or a named source, reads every row into one or more
   * outputs, and then closes the source, statement, connection and output in a finally block
   * before rethrowing the first error. Final statistics are published with last=true only when no
   * error occurred.
   */
  public int executeSimpleCode() throws EngineExceptionI
  {
    int ret = 0;
    int currentFileId = 1;
    numRecord = 0;
    debugLog("executeSimpleCode", "starting", 1, "DEBUG");

    if (ret==0)
    {
      try
      {
        // A named connection is taken from the runtime and counts as RDBMS-linked; otherwise a
        // direct connection is opened, unless rows come from a named object.
        if (connectionName != null && !connectionName.equals(""))
        {
          debugLog("executeSimpleCode",Messages.getString("SqlFileExportActionCodeI.15")+connectionName,3,"DEBUG");
          localJdbcConnection = setConnection(connectionName, sqlTransName ,sqlTransType);
          try{
            ActionCodeTypeI.setAutoCommit(localJdbcConnection,isAutoCommit());
          }
          catch(Exception e){logger.warn("unexpected", e);}
          isRdbmsLinked = true;

        }
        else if (sourceNamedObject == null)
        {
          localJdbcConnection = openConnection(driver, url, user, password);
        }
      }
      catch (EngineExceptionI e)
      {
        debugLog("executeSimpleCode",Messages.getString("SqlFileExportActionCodeI.16")+e.getMessage(),1,"ERROR");
        throw new EngineExceptionI(e);
      }
      fileWriter.setGetDateAsTimeStamp(getDateAsTimestamp);
      debugLog("executeSimpleCode",Messages.getString("SqlFileExportActionCodeI.17"),1,"DEBUG");
      boolean fileCreated = false;
      //On recupere le result set
      Statement stmtSelect = null;
      EngineExceptionI exceptionToTrow = null;
      try
      {
        //On execute la requete
        try
        {
          if (sourceNamedObject == null) {
            stmtSelect = createResultSetStatement(localJdbcConnection);
            try
            {
              // A driver that rejects the fetch size only produces a warning and a CORE_WARNING
              // variable.
              stmtSelect.setFetchSize(fetchSize);
            }
            catch (SQLException e)
            {
              write(sessionName, "SqlFileExportActionCodeI=>executesimpleCode",actionName+Messages.getString("SqlFileExportActionCodeI.18")+e.getMessage(), 3, actionLevel,"WARNING");
              addVariableWithULog(runtimeContext.VAR_PREFIXE+this.actionName+runtimeContext.VARIABLE_PATH_SUFFIXE
                  +VariableType.CORE_WARNING.getName(),Messages.getString("SqlFileExportActionCodeI.19")+e.getMessage(),"String",false);
            }
          }
          debugLog("executeSimpleCode","Statement Created",1,"DEBUG");
          if (query == null && sourceNamedObject == null) {
            // Returning here still runs the finally blocks below, so the statement and connection
            // are released.
            return - 1;
          }
          ResultSet sourceRSet;
          if (sourceNamedObject != null) {
            // Blocks until the named object exists. A prepared-statement result set registers this
            // action as its only consumer before being marked ready, and its result set is then
            // fetched by this action's id.
            Object namedObject = getActionContext().getNamedObjectManager().waitObject(sourceNamedObject);
            if (namedObject instanceof JdbcPreparedStatementToResultSet jpstrs) {
              if (jpstrs.isClosed()) {
                throw new EngineExceptionI(String.format(Messages.getString("SqlFileExportActionCodeI.20"), sourceNamedObject));
              }

              jpstrs.setConsumers(false, new String[]{getActionContext().getActionId()});
              getActionContext().getNamedObjectManager().setReady(sourceNamedObject);

              sourceRSet = jpstrs.getResultSet(getActionContext().getActionId());
            } else if (namedObject instanceof ResultSet rSet) {
              sourceRSet = rSet;
              getActionContext().getNamedObjectManager().setReady(sourceNamedObject);
            } else {
              throw new UnsupportedOperationException("Unsupported NamedObject:" + namedObject);
            }
          } else {
            sourceRSet = stmtSelect.executeQuery(query);
          }
          try {
            ResultSetMetaData sourceRSMD = sourceRSet.getMetaData();
              debugLog("executeSimpleCode",Messages.getString("SqlFileExportActionCodeI.21"),1,"DEBUG");

              currentFileSize =0;
              currentFileId = 1;
              String currentFileName = fileName;
              boolean debFile = true; // Variable pour savoir si le fichier vient d'etre cree.
              boolean addRowToDeb = false; // Variable pour sauter une ligne dans un fichier qui existe deja.
              File f = null;
              // Column metadata is read once; a fixed-width export rejects a column whose
              // precision and display size are both Integer.MAX_VALUE, because it then has no
              // usable width.
              columnCount = sourceRSMD.getColumnCount();
              FieldInfo[] fieldInfos = new FieldInfo[columnCount];
              for (int i = 0; i < columnCount; i++) {
                fieldInfos[i] = new FieldInfo(sourceRSMD.getColumnName(i + 1), sourceRSMD.getColumnType(i + 1), i + 1, sourceRSMD.getPrecision(i + 1),
                        sourceRSMD.getColumnDisplaySize(i + 1), sourceRSMD.getScale(i + 1));
                if (fileFormat == FORMAT_POSITIONNAL && fieldInfos[i].precision == Integer.MAX_VALUE
                      && fieldInfos[i].columnDisplaySize == Integer.MAX_VALUE) {
                  throw new EngineExceptionI("Column " + fieldInfos[i].name + Messages.getString("SqlFileExportActionCodeI.22") + Integer.MAX_VALUE + ")");
                }
              }
              while (sourceRSet.next() && ret == 0) {
                // Checked for each row; Thread.interrupted clears the flag, and the
                // InterruptedException catch sets it again.
                if (Thread.interrupted()) {
                  debugLog("executeSimpleCode", Messages.getString("SqlFileExportActionCodeI.23"), 3, "DEBUG");
                  throw new InterruptedException();
                }
                numRecord++;
                // debFile is true for the first row and after each split, and that row opens a new
                // output, resetting the size count.
                if (numRecord == 1 || debFile) {
                  currentFileSize = 0;
                  //Si on a la taille de fichier on ajoute un n en fin de nom
                  if (maxFileSize != -1) {
                    // Example: fileName "out.csv" with currentFileId 3 gives "out.csv003".
                    currentFileName = fileName + StringOperations.leftPad(String.valueOf(currentFileId), "0", 3);
                  }
                  f = new File(currentFileName);

                  //Si le fichier existe deja et est en append
                  // on commence par faire un retour a la ligne
                    if (resultSetName==null) {
                      // Only file output checks whether the target already exists with append on;
                      // in that case the new rows are separated from the old content by a leading
                      // rowSep.
                      if (f.exists() && fileAppend) {
                        addRowToDeb = true;
                      } else {
                        addRowToDeb = false;
                      }


                      newOutputStreamWriter(currentFileName);
                    }
                  else {
                    // Result-set output is named with f.getName(), the file name without its
                    // directory.
                    newOutputStreamWriter(newOutputResultSetOutputStream(currentFileId, f.getName()));
                  }

                  if (addRowToDeb && beginWithRowSepWhenAppendMode) {//On fait un retour a la ligne car le fichier existe
                    bufferedWriter.write(rowSep);
                    currentFileSize += rowSep.length();
                  }
                  // Each opened output, file or result-set row, counts as one file.
                  nbFiles++;
                  handleNbFiles(false);

                  fileCreated = true;

                  if (shouldGenerateHeader(addRowToDeb)) {
                    if (fileFormat == FORMAT_VARIABLE) {
                      currentFileSize += generateVariableHeader(bufferedWriter, sourceRSMD);
                    } else if (fileFormat == FORMAT_POSITIONNAL) {
                      currentFileSize += generateFixedHeader(bufferedWriter, sourceRSMD);
                    }
                  }
                  debFile = false;
                } else {
                  // Rows after the first in a file are preceded by rowSep, so rows are separated
                  // rather than terminated; a trailing rowSep comes only from
                  // closeLastRowWithRowSep.
                  bufferedWriter.write(rowSep);
                  currentFileSize += rowSep.length();
                  debFile = false;
                }
                fileWriter.writeLine(bufferedWriter, sourceRSet, fieldInfos);
                // The writer reports the length of the line it just wrote, which is added to the
                // size used for splitting.
                currentFileSize += fileWriter.getCurrentLineSize();

                // Every fetchSize rows, interim statistics are published and the writer is flushed
                // so the file grows steadily; a fetchSize of 0 skips this.
                if (fetchSize != 0 && numRecord % fetchSize == 0) {
                   handleNbRows(false);
                   handleOutFileSize(false);

                  bufferedWriter.flush();

                }
                //si on doit gerer la taille max du fichier on le fait
                if (maxFileSize != -1 && currentFileSize >= maxFileSize &&  fileCreated) {
                  if (closeLastRowWithRowSep) {
                    bufferedWriter.write(rowSep);
                    currentFileSize += rowSep.length();
                  }
                  closeOutputStreamWriter();
                  // The next row opens, counts and names the next file (debFile), so a split on
                  // the last row leaves no empty file behind.
                  currentFileId++;
                  debFile = true;
                }
              }

              // After the loop, the open file gets the optional final rowSep and is closed.
              if (fileCreated) {
                if (closeLastRowWithRowSep && bufferedWriter != null) {
                  bufferedWriter.write(rowSep);
                  currentFileSize += rowSep.length();
                }
                closeOutputStreamWriter();
              } else   if (currentFileSize==0 && generateIfEmpty) {
                f = new File(fileName);
                if (f.exists() && fileAppend) {
                  addRowToDeb = true;
                } else {
                  addRowToDeb = false;
                }
                  newOutputStreamWriter(fileName);
                  nbFiles++;
                  handleNbFiles(false);

                if (addRowToDeb && beginWithRowSepWhenAppendMode) {//On fait un retour a la ligne car le fichier existe
                  bufferedWriter.write(rowSep);
                  currentFileSize += rowSep.length();
                }
                if (shouldGenerateHeader(addRowToDeb)) {
                  if (fileFormat == FORMAT_VARIABLE) {
                    currentFileSize += generateVariableHeader(bufferedWriter, sourceRSMD);
                  } else if (fileFormat == FORMAT_POSITIONNAL) {
                    currentFileSize += generateFixedHeader(bufferedWriter, sourceRSMD);
                  }
                }
                closeOutputStreamWriter();
              }

              // After the rows, the named result set that received the output is ended.
              if (jpstr!=null)
                jpstr.end();

              handleNbRows(false);
              handleOutFileSize(false);
        } finally {
              // The source result set is closed even when writing fails.
              sourceRSet.close();
            }

        }
        catch (SQLException e)
        {
          debugLog("executeSimpleCode","SQLException : "+e.getMessage(),1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(),"SQLException : "+e.getMessage(),"String",false);

          // Errors are stored rather than thrown so that the finally block releases resources
          // first; only the first stored error is thrown.
          exceptionToTrow = new EngineExceptionI(e);
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag that Thread.interrupted cleared in the loop.
          Thread.currentThread().interrupt();
          debugLog("executeSimpleCode", Messages.getString("SqlFileExportActionCodeI.26") + e.getMessage(), 1, "ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("SqlFileExportActionCodeI.24") + e.getMessage(),"String",false);
          exceptionToTrow = new EngineExceptionI(e);
        }
        catch (EngineExceptionI e)
        {
          debugLog("executeSimpleCode","EngineExceptionI : "+e.getMessage(),1,"ERROR");
          publishVariable(VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);

          exceptionToTrow = e;
        }
        catch (Exception e)
        {
          exceptionToTrow = new EngineExceptionI(e);
        }
        finally
        {
          if (sourceNamedObject != null) {
            try {
              // A named source is always marked completed, even after an error; a failure here is
              // kept only if no earlier error exists.
              getActionContext().getNamedObjectManager().setCompleted(sourceNamedObject);
            }
            catch (Exception e) {
              if (exceptionToTrow == null) { exceptionToTrow = new EngineExceptionI(e); }
            }
          }

          if(stmtSelect != null) {
            try {
              stmtSelect.close();
            }
            catch (SQLException e){logger.warn("unexpected", e);}

          }

          closeConnection();


          // Also closes a partly written output on the error path; after a normal close the fields
          // are null and this does nothing.
          closeOutputStreamWriter();
        }
        if (exceptionToTrow != null) { throw exceptionToTrow; }
      }
      catch (FileNotFoundException  e1)
      {
        // Stream creation and write failures, including those raised by the closes in the finally
        // block, are logged, published and wrapped here.
        debugLog("executeSimpleCode",Messages.getString("SqlFileExportActionCodeI.25")+e1.getMessage(),1,"ERROR");
        publishVariable(VariableType.CORE_RET_MESS.getName(),Messages.getString("SqlFileExportActionCodeI.27")+e1.getMessage(),"String",false);
        throw new EngineExceptionI(e1);
      }
      catch (UnsupportedEncodingException  e1)
      {
        debugLog("executeSimpleCode",  "UnsupportedEncodingException : "+e1.getMessage(),  1,"ERROR");
        publishVariable(VariableType.CORE_RET_MESS.getName(),"UnsupportedEncodingException : "+e1.getMessage(),"String",false);
        throw new EngineExceptionI(e1);
      }
      catch (IOException  e1)
      {
        debugLog("executeSimpleCode",  "IOException : "+e1.getMessage(),  1,"ERROR");
        publishVariable(VariableType.CORE_RET_MESS.getName(),"IOException : "+e1.getMessage(),"String",false);
        throw new EngineExceptionI(e1);
      }
      catch (EngineExceptionI e)
      {
        debugLog("executeSimpleCode","EngineExceptionI : "+e.getMessage(),1,"ERROR");
        publishVariable(VariableType.CORE_RET_MESS.getName(),"EngineExceptionI : "+e.getMessage(),"String",false);
        throw e;

      }
    }
    // Reached only on success; publishes the final values with last=true.
    handleOutFileSize(true);
    handleNbFiles(true);
    handleNbRows(true);


    return ret;
  }

  /**
   * Decides whether a newly opened output gets a header. Examples: "true" without append gives a
   * header; "true" with append on a new file gives a header; "true" with append on an existing
   * file gives none unless copyHeaderWhenAppend is set; "always" gives a header every time.
   */
  private boolean shouldGenerateHeader(boolean addRowToDeb) {
    if (!isGenerateHeader) {
      return false;
    } else if (fileAppend && copyHeaderWhenAppend && addRowToDeb) {
      return true;
    } else if (fileAppend && !addRowToDeb) {
      return true;
    } else if ("true".equals(generateHeader) && !fileAppend) {
      return true;
    }

    return "always".equals(generateHeader);
  }

  private void handleNbRows(boolean last) {
      // Publishes the number of rows read so far.
      publishStatistic("SQL_NB_ROWS", numRecord, last);
  }

  private void handleNbFiles(boolean last) {
      publishStatistic("SQL_EXP_NB_FILES", nbFiles, last);
  }

  private void handleOutFileSize(boolean last) {
   // Publishes the size of the current file, not a total across split files, since currentFileSize
   // restarts for each file.
   publishStatistic("OUT_FILE_SIZE", currentFileSize, last);
  }

  void newOutputStreamWriter(String fileName) throws IOException {
    // Opens the file in append or truncate mode according to fileAppend; a path that cannot be
    // opened throws FileNotFoundException.
    newOutputStreamWriter(new FileOutputStream(fileName, fileAppend));
  }

  /**
   * Closes any previous chain before wrapping os, so a split never leaves two outputs open. The
   * chain is buffer, then gzip when selected, then an encoding writer, then BufferedWriter; an
   * unknown encoding throws UnsupportedEncodingException after the lower streams are already
   * stored in fields.
   */
  void newOutputStreamWriter(OutputStream os) throws IOException {
    closeOutputStreamWriter();

    fileOutputStream = os;
    bufferedOutputStream = new BufferedOutputStream(fileOutputStream, fileBufferSize);
    if (zipMode == ZIP_MODE_GZIP) {
      gzipOutputStream = new GZIPOutputStream(bufferedOutputStream);
      outputStreamWriter =  new OutputStreamWriter(gzipOutputStream, fileEncoding);
    } else {
      outputStreamWriter = new OutputStreamWriter(bufferedOutputStream, fileEncoding);
    }
    bufferedWriter = new BufferedWriter(outputStreamWriter);
  }

  /**
   * Closes from the outermost writer inward, so buffered characters are encoded and the gzip
   * trailer is written before the file closes. The later checks also close the lower streams when
   * a failed build left no writer, and every reference is cleared, so repeated calls are harmless.
   */
  void closeOutputStreamWriter() throws IOException {
    if (bufferedWriter != null) {
      bufferedWriter.close();
      bufferedWriter = null;
    }

    if ((outputStreamWriter != null)) {
      outputStreamWriter.close();
      outputStreamWriter = null;
    }

    if (zipMode == ZIP_MODE_GZIP && gzipOutputStream != null) {
      gzipOutputStream.close();
      gzipOutputStream = null;
    }

    if (bufferedOutputStream != null) {
      bufferedOutputStream.close();
      bufferedOutputStream = null;
    }

    if (fileOutputStream != null) {
      fileOutputStream.close();
      fileOutputStream = null;
    }
  }


  //Spécial Char.
  public static  String decodeSpecialChar(String value)
  {
    // Turns the two-character escapes \n, \t, \r and \f into their control characters; other
    // backslash sequences stay as they are, and null stays null.
    if (value == null)
      return null;
    return value.replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r").replace("\\f", "\f");
  }

  /**
   * Publishes one output as a row of the named result set: the file number, a binary stream and
   * the file name. The returned piped output end receives what the writer chain produces and the
   * stream bound to the row reads it. Writes into a pipe block once its buffer is full until the
   * reading side consumes them.
   */
  private OutputStream newOutputResultSetOutputStream(int num, String fileName) throws Exception
  {
    PipedOutputStream pos;

    Object o = getActionContext().getNamedObjectManager().waitObject(resultSetName);

    jpstr = (JdbcPreparedStatementToResultSet) o;

    // Columns are defined only while the statement has no parameters yet, so later split files
    // reuse the same three columns.
    if (jpstr.getParameterMetaData().getParameterCount()==0) {
      jpstr.setColumnsName("FILE_NUM,FILE_STREAM,FILE_NAME",",");
      jpstr.setColumnType(1, Types.INTEGER);
      jpstr.setColumnType(2, Types.LONGVARBINARY);
      jpstr.setColumnType(3, Types.VARCHAR);
    }

    // Marked ready before the values are bound and executeUpdate is called.
    getActionContext().getNamedObjectManager().setReady(resultSetName);

    jpstr.setInt(1, num);

    pos = new java.io.PipedOutputStream();
    PipedInputStream pis = new PipedInputStream(pos);
    jpstr.setBinaryStream(2, pis);
    jpstr.setString(3, fileName);

    jpstr.executeUpdate();

    return pos;

  }

}
