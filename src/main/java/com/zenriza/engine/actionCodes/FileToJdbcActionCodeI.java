/*
 * Copies rows read through a file JDBC driver into a target database, following an XML descriptor
 * taken from the action's text code. prepare wraps that text as a UTF-8 stream and sets up a
 * source and a target connection manager. execute parses the descriptor into select/insert pairs
 * and a metadata block, registers every select on one multi-result-set over the source connection,
 * and advances it while the inner Handler binds each row into a batched insert.
 * finalizeExecuteCode flushes what is left, commits, publishes SQL_NB_ROWS and closes both
 * connections. prepare must run before each execute, because parsing reads the descriptor stream
 * to its end.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.BindExpressionReplacer;
import com.zenriza.engine.actionCodes.jdbc.SimpleJdbcActionCodeTypeI;
import com.zenriza.engine.actionCodes.loader.JdbcBinder;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.actionCodes.utils.IndyContentHandler;
import com.zenriza.engine.common.actioncodes.connection.JdbcConnectionManager;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.jdbc.driver.file.FileDriverStatement;
import com.stambia.jdbc.driver.file.resultset.FileDriverMultiResultSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FileToJdbcActionCodeI extends SimpleJdbcActionCodeTypeI {
	
	private InputStream isDescriptor;
	
	private JdbcConnectionManager sourceConnection;

	private JdbcConnectionManager targetConnection;
	private final Logger logger = LogManager.getLogger(this.getClass());

	public FileToJdbcActionCodeI() {
		super("FileToJdbcActionCodeI");
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		int ret = 0;

		isDescriptor = new ByteArrayInputStream(actionTxtCode.getBytes(StandardCharsets.UTF_8));

		String tempFolder = this.getStringParameter(runtimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER);
		// Makes sure a log folder exists beneath the core temporary folder; mkdirs also creates
		// any missing parents.
		File temporaryFolder = new File(tempFolder + "/FileToXmlActionCodeLog");
		if (!temporaryFolder.exists()) {
			temporaryFolder.mkdirs();
		}
		
		// The target manager reads its settings from parameters prefixed SQL_, and the source
		// manager from SOURCE_SQL_.
		targetConnection = new JdbcConnectionManager("INSERT", "SQL_", this.getActionContext(), this.getActionCodeLogger(), false);

		targetConnection.prepareConnection(sourceRSet, this);

		sourceConnection = new JdbcConnectionManager("SELECT", "SOURCE_SQL_", this.getActionContext(), this.getActionCodeLogger(), true);

		sourceConnection.prepareConnection(sourceRSet, this);

		return ret;
	}

	public int finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
		finalizeExecuteCode();
		return super.finalizeDirectBindedFetch(numRecord);
	}

	/**
	 * Sends every pending batch, then commits the target once, turning any SQLException into an
	 * EngineExceptionI. The finally block still drops binders, closes statements, forces
	 * SQL_NB_ROWS out and closes the source, and the nested finally closes the target even if
	 * closing the source throws.
	 */
	public int finalizeExecuteCode() throws EngineExceptionI {
		try {
			for (SelectInsert si : map.values()) {
				if (si.currentBatchSize > 0) {
					si.ps.executeBatch();
				}
			}

			targetConnection.commit();

			return 0;

		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		} finally {
			try {
				for (SelectInsert si : map.values()) {
					if (si.binder != null) {
						si.binder.clear();
						si.binder = null;
					}
					if (si.ps != null) {
						si.ps.close();
					}
					si.ps = null;
				}
			} catch (Exception e1) {
				logger.warn("unexpected", e1);
			}
			this.handleStatistics(true);
			
			try {
				sourceConnection.close();
			} finally {
				targetConnection.close();	
			}
			
		}
	}

	/**
	 * One descriptor pair plus the insert state Handler builds on its first row: positions[k] is
	 * the source column feeding insert parameter k+1, currentBatchSize counts rows not yet sent,
	 * and batchSize counts every row added and is never reset.
	 */
	class SelectInsert {
		String name;
		String select; 
		String insert; 

		JdbcBinder binder;
		int[] positions;
		public String insert2;
		public PreparedStatement ps;
		public int batchSize;
		public int currentBatchSize = 0;
	}


	List<SelectInsert> list = new ArrayList<SelectInsert>();
	/**
	 * Keyed by the name the multi-result-set returns for each registered select; Handler uses it
	 * to find the pair for an incoming row.
	 */
	private Map<String, SelectInsert> map = new HashMap<String, SelectInsert>();

	class Handler implements FileDriverMultiResultSet.IResultSetHandler {
		int count = 0;

		String name;

		/**
		 * Called for each row read, and rows whose name has no pair are ignored.
		 * Thread.interrupted also clears the flag, and the thrown SQLException stops the read.
		 */
		public void handleResultSet(String name, ResultSet current) throws SQLException {

			if (Thread.interrupted()) {
				throw new SQLException(new InterruptedException());
			}

			SelectInsert si = map.get(name); 

			if (si != null) {
				// Setup is lazy because column labels are only known from the live result set's
				// metadata.
				if (si.ps == null) {

					List<String> lst = BindExpressionReplacer.getLstTxtCodeBindedParameters(si.insert, ":{", "}:");

					BindExpressionReplacer.BindedExpressionPlaceHolder expr = BindExpressionReplacer.replaceBindedExpressions(si.insert);
					if (expr.hasSessionVariablesToResolve()) {
						throw new SQLException("This action does support to resolve variables on bind expressions");
					}
					si.insert2 = expr.getBindedExpression();
					si.ps = targetConnection.getJdbcConnection().prepareStatement(si.insert2);

					si.positions = new int[lst.size()];

					ResultSetMetaData rsmd = current.getMetaData();
					// Local label-to-index map that shadows the outer field; a duplicate label
					// keeps its last column index.
					Map<String, Integer> map = new HashMap<String, Integer>();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						map.put(rsmd.getColumnLabel(i), i);
					}

					int i = 0;
					for (String str : lst) {
						// Each bind name must equal a column label. For example, names [B, A] over
						// columns A, B give positions {2, 1}.
						si.positions[i++] = map.get(str).intValue();
					}

					si.binder = new JdbcBinder(FileToJdbcActionCodeI.this);
					si.binder.setSetDateAsTimestamp(targetConnection.isSetDateAsTimestamp());
					si.binder.setSetNVarcharAsNVarchar(targetConnection.isSetNVarcharAsVarchar());
					si.binder.setDisableImplicitConversion(targetConnection.hasDisableImplicitConversion());
				}

				int i = 1;
				// Parameter i (1-based) is filled from column positions[i-1]; other exceptions are
				// wrapped so only SQLException leaves the handler.
				while (i <= si.positions.length) {

					int j = si.positions[i - 1];
					try {
						si.binder.write(i, current, j, si.ps, null, null);
					} catch (Exception e) {
						if (!(e instanceof SQLException)) {
							throw new SQLException(e);
						}
						throw (SQLException) e;
					}
					i++;
				}

				si.ps.addBatch();
				si.currentBatchSize++;
				si.batchSize++;
				sqlNbRows++;
				
				// Because batchSize keeps growing, this fires at each multiple of the target batch
				// size: with 500, at rows 500, 1000 and 1500.
				if (si.batchSize % (targetConnection.getSqlServerBatchSize()) == 0) {
					si.ps.executeBatch();
					si.currentBatchSize = 0;
					handleStatistics(false);
				}

				// sqlNbRows is the running total over all pairs, and it is handed to the manager's
				// commit on every row.
				targetConnection.commit(sqlNbRows);

			}
		}
	}
	int sqlNbRows = 0;
	boolean handleStatisticAndLog = true;
	/**
	 * Publishes SQL_NB_ROWS only when forced, as finalizeExecuteCode does; unforced calls only set
	 * the flag.
	 */
	public void handleStatistics(boolean force) {
		handleStatisticAndLog = true;
		if (force) {
			publishVariable("SQL_NB_ROWS", sqlNbRows);
		}
	}

	String metadata;
	/**
	 * Each incoming row re-runs prepare with that row and then a full execute.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		prepare(sourceRSet);
		execute();
		return 0;
	}

	public int executeSimpleCode() throws EngineExceptionI {
		execute();
		return 0;
	}

	public void handleBatch() {}

	public void execute() throws EngineExceptionI {
		IndyContentHandler ich = new IndyContentHandler() {
			SelectInsert current;
			String currentString;

			boolean isMetadataOpen = false;

			// Text is gathered only while select, insert or metadata is open, meaning
			// currentString is non-null. The third argument is a length, and SAX may split one
			// text node into several calls.
			public void characters(char[] ch, int start, int end) throws SAXException {
				if (currentString != null) {
					currentString += new String(ch, start, end);
				}
			}

			public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {

				// The first end tag after metadata opens, whatever the element, captures the text
				// gathered so far.
				if (isMetadataOpen) {
					isMetadataOpen = false;
					metadata = currentString;
				}

				if (localName.equals("selectInsert")) {
					list.add(current);
				}

				if (localName.equals("select")) {
					current.select = currentString;
				}
				if (localName.equals("insert")) {
					current.insert = currentString;
				}

				currentString = null;

			}

			public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {

				if (localName.equals("metadata")) {
					isMetadataOpen = true;
					currentString = "";
				}

				if (localName.equals("selectInsert")) {
					current = new SelectInsert();
				}

				if (localName.equals("select") || localName.equals("insert")) {
					currentString = "";
				}
			}

		};

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// External entities are turned off, and namespace awareness makes the parser fill in
			// the localName that every handler check compares.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader saxReader = parser.getXMLReader();
			saxReader.setContentHandler(ich);
			// Emptied first so pairs from an earlier execute are not run again.
			list.clear();
			saxReader.parse(new InputSource(isDescriptor));

			sourceConnection.setConnection();
			
			Connection conn = sourceConnection.getJdbcConnection();
			
			try (Statement st = conn.createStatement()) {
				st.setFetchSize(1);
				try (FileDriverMultiResultSet mRs = new FileDriverMultiResultSet(st);) {

					FileDriverStatement st2 = mRs.getFileDriverStatement();
					st2.setMetadata(metadata);

					Handler handler = new Handler();						

					for (SelectInsert lst : list) {
						String name = mRs.addQuery(lst.select, handler);
						map.put(name, lst);
					}

					// The target connection opens only after every select is registered, since
					// Handler prepares inserts on it.
					targetConnection.setConnection();

					// each row read is passed to the handler, which binds and inserts it
					while (mRs.next()) {
					}
					// The next run's entries replace these in map, so their pending rows are sent and
					// their statements closed now.
					for (SelectInsert si : list) {
						if (si.ps != null) {
							if (si.currentBatchSize > 0) {
								si.ps.executeBatch();
								si.currentBatchSize = 0;
							}
							si.ps.close();
							si.ps = null;
						}
					}

				}
			}
			
		} catch (Exception e1) {
			// Any parse, SQL or interrupt failure is wrapped, and the finally still closes the
			// descriptor.
			throw new EngineExceptionI(e1);
		} finally {
			if (isDescriptor != null) {
				try {
					isDescriptor.close();
				} catch (IOException e1) {
					logger.warn("unexpected", e1);
				}
			}
		}
	}

}
