/*
 * Turns delimited text into result-set rows through a DelimitedRecordToResultSet. The text comes
 * either from a file named by a parameter or from the action's own text. prepare resolves every
 * parameter into fields and configures a new converter. executeSimpleCode then attaches the
 * statement, adds any declared columns, binds the converter's result set to the target when the
 * action has one, and streams the input. It closes the input stream and the converter whether or
 * not it fails, so prepare must run before each execution; executeDirectBindedFetch does both for
 * each source record.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.file.jdbc.DelimitedRecordToResultSet;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * FileToResultSetActionCodeI. Class
 * 
 * Conversion from file to Resultset
 */
public class StructuredDataReaderActionCodeI extends ActionCodeTypeI {
	// path for the file
	private String filePath;
	/**
	 * Inline input text, used only when no file path is set, with bound values substituted when a
	 * source row is given.
	 */
	private String data;

	/**
	 * Fragment of column elements parsed in executeSimpleCode; when null, no columns are declared
	 * by this action.
	 */
	private String metadata;

	/**
	 * Created by each prepare call and closed at the end of executeSimpleCode, so one instance
	 * serves exactly one execution.
	 */
	private DelimitedRecordToResultSet ftrs;
	// encoding for the file
	private String encoding;

	/**
	 * Constructeur de StructuredDataReaderActionCodeI
	 */
	public StructuredDataReaderActionCodeI() {
		super();
		actionCodeName = "FileToResultSetActionCodeI Class";
		actionClassName = "FileToResultSetActionCodeI";
		bNullCodeAllowed = true;
	}

	/**
	 * parse specific format for metadata
	 * 
	 * <root> <column name="col1" type="integer" precision="30" /> <column name="col2" type="real" precision="30"
	 * scale="10"/> </root>
	 * 
	 * @param content
	 * @param ftrs
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SQLException
	 */
	private void parse(String content, DelimitedRecordToResultSet ftrs) throws SAXException, IOException, ParserConfigurationException,
			SQLException {

		// Wrapping lets a fragment of several sibling column elements parse as one document with a
		// single root.
		String rootXml = "<root>" + content + "</root>";

		InputStream is = new java.io.ByteArrayInputStream(rootXml.getBytes(StandardCharsets.UTF_8));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entity resolution is switched off so that parsing the metadata reads only the
		// given string.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = factory.newDocumentBuilder().parse(is);
		is.close();
		// The wrapper string starts with the root tag and has no prolog, so the first child of the
		// document is that root.
		Node root = doc.getFirstChild();
		NodeList list = root.getChildNodes();
		int columnCount = 0;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Whitespace text nodes between elements and elements with any other name are skipped.
			if (node.getNodeName().equals("column")) {

				Node attr = node.getAttributes().getNamedItem("name");
				// Default names count only column elements, so for "<column/> <column/>" the second
				// unnamed column gets "F2".
				columnCount++;
				String name = "F" + columnCount;
				if (attr != null) {
					name = attr.getNodeValue();
				}

				attr = node.getAttributes().getNamedItem("type");
				String type = "VARCHAR";
				if (attr != null) {
					type = attr.getNodeValue();
				}

				attr = node.getAttributes().getNamedItem("precision");
				// Defaults to 255 when the attribute is absent; a non-numeric value such as "abc"
				// is logged at debug level and the default is kept.
				int precision = 255;
				if (attr != null) {
					String tmp = attr.getNodeValue();
					try {
						precision = Integer.valueOf(tmp);
					} catch (Exception e) {
						logger.debug(e.getMessage(), e);
					}
				}

				attr = node.getAttributes().getNamedItem("scale");
				// Scale uses the same default and fallback as precision.
				int scale = 255;
				if (attr != null) {
					String tmp = attr.getNodeValue();
					try {
						scale = Integer.valueOf(tmp);
					} catch (Exception e) {
						logger.debug(e.getMessage(), e);
					}
				}
				ftrs.addColumn(name, type, precision, scale);
			}
		}
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		InputStream is = null;
		try {
			IActionBind aBind = getActionContext().getActionBind();
			JdbcPreparedStatementToResultSet st = (JdbcPreparedStatementToResultSet) getActionContext().createBindePreparedStatement();
			// The statement is set before columns are added and before the bind, which both work
			// on this converter.
			ftrs.setStatement(st);

			if (metadata != null) {
				parse(metadata, ftrs);
			}

			// The target bind is made only when the action context has a bind; otherwise rows are
			// written without one.
			if (aBind != null) {
				NotFetchedResultSetBindI rsb = ftrs.getNotFetchedResultSetBindI();
				getActionContext().bindWithTarget(rsb);
			}
			// A file path takes priority over inline text, and prepare guarantees that one of them
			// is usable. Inline text is encoded with the same encoding that write uses to read it
			// back.
			if (filePath != null) {
				is = new FileInputStream(filePath);
			} else {
				is = new ByteArrayInputStream(data.getBytes(encoding));
			}
			ftrs.write(is, encoding);
		} catch (SQLException | IOException | SAXException | ParserConfigurationException | ParseException e) {
			throw new EngineExceptionI(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EngineExceptionI(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn(e.getMessage(), e);
				}
			}
			if (ftrs != null) {
				try {
					ftrs.close();
				} catch (SQLException e) {
					logger.warn(e.getMessage(), e);
				}
			}

		}

		return 0;
	}

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {

		ftrs = new DelimitedRecordToResultSet(runtimeContext);

		metadata = getLocalStringBindedParameter(sourceRSet, "METADATA", null);

		encoding = getLocalStringBindedParameter(sourceRSet, "IN_FILE_ENCODING", "UTF-8");

		filePath = getLocalStringBindedParameter(sourceRSet, "IN_FILE_NAME", null);
		data = null;

		// With a source row, bound values are substituted into the action text; without one, the
		// text is used as written.
		if (filePath == null && actionTxtCode != null && !actionTxtCode.equals("")) {
			if (sourceRSet != null) {
				try {
					data = getFinalBindedCode(sourceRSet, actionTxtCode);
				} catch (Exception e) {
					throw new EngineExceptionI(e);
				}
			} else {
				data = actionTxtCode;
			}
		}

		// Blank inline text such as "   " counts as missing input and fails here, before any
		// converter setup.
		if (filePath == null && (data == null || data.trim().isEmpty())) {
			throw new EngineExceptionI(Messages.getString("StructuredDataReaderActionCodeI.1"));
		}

		ftrs.setTimeStampPattern(getLocalStringBindedParameter(sourceRSet, "TIMESTAMP_FORMAT", runtimeContext.GLOBAL_DATE_FORMAT));

		ftrs.setDatePattern(getLocalStringBindedParameter(sourceRSet, "DATE_FORMAT", "yyyy/MM/dd"));

		ftrs.setSignPosition(getLocalStringBindedParameter(sourceRSet, "SIGN_POSITION", null));

		ftrs.setTimepattern(getLocalStringBindedParameter(sourceRSet, "TIME_FORMAT", "HH:mm:ss.SSS"));

		ftrs.setFieldSeparator(getLocalStringBindedParameter(sourceRSet, "FIELD_SEPARATOR", ","));

		// Escape sequences typed as text are decoded, so the two-character strings for backslash-r
		// and backslash-n become a carriage return and a line feed.
		String rowSeparator = decodeSpecialChar(getLocalStringBindedParameter(sourceRSet, "ROW_SEPARATOR", "\n"));

		ftrs.setRowSeparator(rowSeparator, null);

		String strdelimiter = decodeSpecialChar(getLocalStringBindedParameter(sourceRSet, "STRING_DELIMITER", "\""));
		// The replacement defaults to the delimiter doubled, so with a double quote, an embedded
		// quote is written as two quotes.
		ftrs.setStringDelimiter(strdelimiter, decodeSpecialChar(getLocalStringBindedParameter(sourceRSet,
				"STRING_DELIMITER_REPLACEMENT", strdelimiter + strdelimiter)));

		return 0;
	}

	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI, SQLException {
		int ret = 0;
		// Parameters are re-resolved against each source record before running.
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}

	public static String decodeSpecialChar(String string) {
		if (string == null)
			return null;
		return string.replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r").replace("\\f", "\f");
	}
}
