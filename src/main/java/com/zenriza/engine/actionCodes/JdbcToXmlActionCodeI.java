/*
 * Turns an XML descriptor, held in the action's code text, into one or more output documents
 * filled from JDBC query results. prepare reads the bound parameters and builds the writer, the
 * optional stream hook and the data type converter. executeSimpleCode then runs the descriptor
 * through a bundled XSL stylesheet and parses the result with SimpleContentHandler into a tree of
 * IndyElement and IndyAttribute nodes tied to lazily executed IndyResultSet cursors, and asks the
 * root to write itself. Elements are queued in eltsToOpen and only started by openEltToOpen once
 * they have content, while eltsToClose records which ones need an end tag. Counters shared by all
 * nodes drive flushing, statistics and the final log.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.BidiMap;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.actionCodes.utils.IndyContentHandler;
import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.zenriza.engine.actionCodes.xml.unload.XmlWriterAPI;
import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.common.tools.impl.JavaObjectHandler;
import com.zenriza.engine.common.tools.impl.JavaRealObjectHandler;
import com.zenriza.engine.common.tools.internal.JavaGenericOperation;
import com.zenriza.engine.common.tools.internal.JavaGenericOutputStreamTransformer;
import com.zenriza.engine.core.IScriptingEngineProvider;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.runtime.json.JsonUtils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Action code whose working state lives in instance fields that the inner classes read and update,
 * so one instance serves one generation run: prepare must complete before executeSimpleCode,
 * because executeSimpleCode and every node rely on the writer, converter and options prepare
 * stores.
 */
public class JdbcToXmlActionCodeI extends ActionCodeTypeI {

	/**
	 * Set while an element whose defType appears in KEEP_ELEMENTS is being written, so that queued
	 * elements are opened even when they carry no attribute or text; cleared again once that
	 * element is done.
	 */
	private boolean forceWritemode = false;

	/**
	 * Modulus for flushing the stream writer on the running count of attributes plus elements;
	 * executeSimpleCode lowers it to 10000 before writing starts.
	 */
	private int flushFrequency = 100000;

	/**
	 * Statistics are published whenever attributes plus elements plus rows is an exact multiple of
	 * this value, e.g. 40000 + 30000 + 30000 = 100000 triggers one publication.
	 */
	private int statisticFrequency = 100000;
	/**
	 * Gates every publish call below; prepare sets it to true.
	 */
	protected boolean handleStatisticAndLog = true;
	private int totalElements;
	private int totalAttributes;
	private int totalLines;
	/**
	 * Milliseconds spent in executeQuery over all cursors; write() subtracts it from its own
	 * elapsed time to get totalGenarationTime.
	 */
	private long totalQueryTime;

	private long totalGenarationTime;
	
	/**
	 * Cursors keyed by sourceSet name, so all descriptor nodes naming the same sourceSet share one
	 * IndyResultSet and advance together.
	 */
	private TreeMap<String, IndyResultSet> resultSets;
	private IndyElement root;
	/**
	 * UTF-8 bytes of the action code; being a ByteArrayInputStream, reset() returns it to the
	 * start after the first descriptor dump has read it.
	 */
	private InputStream is;

	/**
	 * Prefix to URI map filled from namespace declarations; getFrom looks a prefix up by URI and
	 * getTo a URI by prefix, and it also backs the writer's NamespaceContext.
	 */
	BidiMap<String, String> namespaces = new BidiMap<String,String>();

	private String targetNamespace;

	/**
	 * Set from the data element's prefixForElement attribute when its value is "qualified";
	 * updateNamespace then prefixes every element.
	 */
	private boolean prefixForElement;

	private boolean prefixForAttribute;

	private File temporaryFolder;

	/**
	 * Tag text to descriptor item; each item's valueTag replaces the matching [tag] placeholder in
	 * the output file mask.
	 */
	Map<String, IndyItem> tags = new HashMap<String, IndyItem>();

	private String fileMask;

	/**
	 * When set, every row goes into a single document wrapped in an element of this name; the
	 * value "<disable>" is turned into null by prepare.
	 */
	private String superRoot;

	private long totalSize;

	private boolean writeXmlDescriptor;

	private Integer fetchSize;

	protected boolean commit;

	/**
	 * Output writer built by createWriter in prepare; every start tag, attribute, text and
	 * document boundary passes through it.
	 */
	private AbstractXmlWriterAPI xwa;

	private boolean writeMetaDataAttribut;

	private boolean useDoubleQuotesInXmlDeclaration;

	private String elementToKeep;

	private boolean writeKeyValue;

	/**
	 * Passed to the stylesheet as its branchsToDisable parameter.
	 */
	private String disableBranchs;

	private int nbexecutedQuerys;

	private String outFileNameVar;

	/**
	 * True for NIL_BEHAVIOUR ForceToTrue or ForceToFalse; parseElement then ignores per-element
	 * isNillable and sqlToXml:forceIsNillable attributes.
	 */
	private boolean nillableIsForce;

	/**
	 * Prefix bound to XSI_URI, chosen by addAdditionnalNamespaces once the tree is parsed; used
	 * for xsi:nil and xsi:type attributes.
	 */
	private String xsiPrefix;

	private boolean defaultNillable;

	AbstractDataTypeConverter dataTypeProvider;

	private Boolean forceUsedCData = Boolean.FALSE;
	/**
	 * Default applies when NO_DATA_BEHAVIOUR is not bound; prepare passes it to the writer.
	 */
	AbstractXmlWriterAPI.NoDataBehaviour noDataBehaviour = AbstractXmlWriterAPI.NoDataBehaviour.deleteExistingFile;
	AbstractXmlWriterAPI.FileAlreadyExistsBehaviour fileAlreadyExistsBehaviour = AbstractXmlWriterAPI.FileAlreadyExistsBehaviour.replace;
	
	
	private boolean isWriteNullJsonNode=false;
	private boolean isWriteEmptyJsonNode=false;
	private boolean isJsonLinesFormat=false;
	
	
	boolean defaultWriteXsiType=false;
	
	/**
	 * A column value equal to this keyword is written as an empty string instead, both for direct
	 * reads and saved following values.
	 */
	private String emptyValueKeyWord;
	private String attributeNullValueReplacement;

	
	/**
	 * Set when the output factory class name contains "Json"; it turns off hex encoding of dynamic
	 * names and XML serialization in the stream hook.
	 */
	private boolean useJsonWriter=false;
	
	
	/**
	 * Stays null unless STREAM_HOOK_01 is bound; createWriter hands its transformer to the writer
	 * and executeSimpleCode installs its class loader during writing.
	 */
	private OutputStreamTransformerInitalizer osti;
	
	
	public JdbcToXmlActionCodeI() {
		super("Java Jdbc to Xml Class", false);
	}

	/**
	 * Prepares without a source row, so every parameter comes from the action's own bindings or
	 * defaults.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	/**
	 * Prepares with the parameter values of the current source row and then runs a full
	 * generation; the return value is always 0.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI, SQLException {
		prepare(sourceRSet);
		executeSimpleCode();
		return 0;
	}

	protected int prepare(ResultSet rs) throws EngineExceptionI {
		int ret = 0;
		// OVERRIDE_ACTION_PARAMETERS holds properties-file text whose entries override action
		// parameters for the reads that follow; a load failure is only logged and preparation
		// continues without overrides.
		String overload = getLocalStringBindedParameter(rs,
				"OVERRIDE_ACTION_PARAMETERS", null);

		if (overload != null) {
			Properties prop = new Properties();
			try {
				prop.load(new ByteArrayInputStream(overload.getBytes()));
				fillOverLoadParameters(prop);
			} catch (IOException e) {
				logger.error("Error during loading overload parameters", e);
			}

		}
		outFileNameVar = getLocalStringBindedParameter(rs, "OUT_FILE_NAME_VAR",
				null);

		connectionName = getLocalStringBindedParameter(rs, "SQL_CONNECTION", "");
		sqlTransName = getLocalStringBindedParameter(rs, "SQL_TRANSACTION_NAME",
				"T1");
		// The second argument is passed as true; the transaction type, name and connection name
		// are used later when executeSimpleCode opens the connection.
		setTransactionAndCommit(getLocalStringBindedParameter(rs,
				"SQL_TRANSACTION_TYPE", null), true);

		is = new ByteArrayInputStream(actionTxtCode.getBytes(StandardCharsets.UTF_8));

		writeXmlDescriptor = getLocalBooleanBindedParameter(rs,
				"WRITE_XML_DESCRIPTOR", false);

		String tempFolder = getStringParameter(runtimeContext.VAR_PREFIXE
				+ Constant.VAR_CORE_TEMPORARY_FOLDER);

		// Descriptor dumps go into a subfolder of the core temporary folder, created on demand;
		// mkdirs failure is not checked here.
		temporaryFolder = Path.of(tempFolder, "JdbcToXmlActionCodeLog").toFile();

		if (!temporaryFolder.exists()) {
			temporaryFolder.mkdirs();
		}

		fileMask = getLocalStringBindedParameter(rs, "OUT_FILE_MASK", null);
		superRoot = getLocalStringBindedParameter(rs, "SUPER_ROOT_NAME", null);
		if (superRoot != null && superRoot.equals("<disable>")) {
			superRoot = null;
		}

		fetchSize = getLocalIntegerBindedParameter(rs, "SQL_FETCH_SIZE",
				runtimeContext.DEFAULT_FETCH_SIZE);

		writeMetaDataAttribut = getLocalBooleanBindedParameter(rs,
				"WRITE_METADATA_ATTRIBUTS", false);
		
		useDoubleQuotesInXmlDeclaration=getLocalBooleanBindedParameter(rs, "USE_DOUBLE_QUOTES_IN_XML_DECLARATION", false);
		
		commit = getLocalBooleanBindedParameter(rs, "XML_COMMIT", true);
		String xmlVersion = getLocalStringBindedParameter(rs,
				"WRITE_XML_VERSION", "1.0");
		String encoding = getLocalStringBindedParameter(rs, "OUT_FILE_ENCODING",
				null);
		// Spaces are stripped because write() tests membership with contains(defType), a plain
		// substring search over the whole list.
		elementToKeep = getLocalStringBindedParameter(rs, "KEEP_ELEMENTS", "")
				.replace(" ", "");

		writeKeyValue = getLocalBooleanBindedParameter(rs, "WRITE_KEY_VALUES",
				false);
		
		isJsonLinesFormat=getLocalBooleanBindedParameter(rs, "JSON_LINES_FORMAT", false);

		// An empty OUT_FILE_ENCODING is treated as not set, so the writer receives null.
		if (encoding != null && encoding.isEmpty()) {
			encoding = null;
		}

		boolean writeXmlDeclaration = getLocalBooleanBindedParameter(rs,
				"WRITE_XML_DECLARATION", true);
		String inputFile = getLocalStringBindedParameter(rs, "OUT_FILE_NAME");

		// The "<tempDir>" marker is 9 characters long, so substring(9) keeps what follows it; e.g.
		// "<tempDir>out.xml" becomes the temporary folder, a separator and "out.xml".
		if (inputFile != null && inputFile.startsWith("<tempDir>")) {
			File localTempFolder = new File(tempFolder);

			if (!localTempFolder.exists()) {
				localTempFolder.mkdirs();
			}

			inputFile = localTempFolder + File.separator
					+ inputFile.substring(9);
		}

		File outFile = new File(inputFile);

		String xmlOutPutFactoryClassName = getLocalStringBindedParameter(rs,
				"XML_OUTPUT_FACTORY", null);
		String xmlOutPutFactoryModule = getLocalStringBindedParameter(rs,
				"XML_OUTPUT_FACTORY_MODULE", null);
		// XML_FACTORY_CLASS_NAME is read only when XML_OUTPUT_FACTORY is absent.
		if (xmlOutPutFactoryClassName == null) {
			xmlOutPutFactoryClassName = getLocalStringBindedParameter(rs,
					"XML_FACTORY_CLASS_NAME", null);
		}

		// Any factory class name containing "Json" selects JSON mode for getLocalName and for the
		// stream hook.
		if (xmlOutPutFactoryClassName != null
				&& xmlOutPutFactoryClassName.contains("Json")) {
			useJsonWriter = true;
		}
		if (xmlOutPutFactoryClassName != null
				&& xmlOutPutFactoryClassName.matches("Bson")) {
			useJsonWriter = true;
		}
		handleStatisticAndLog = true;

		// Enum valueOf throws IllegalArgumentException if the bound text names no constant, which
		// aborts prepare.
		noDataBehaviour = AbstractXmlWriterAPI.NoDataBehaviour.valueOf(getLocalStringBindedParameter(rs,
				"NO_DATA_BEHAVIOUR", AbstractXmlWriterAPI.NoDataBehaviour.deleteExistingFile.name())) ;
		fileAlreadyExistsBehaviour = AbstractXmlWriterAPI.FileAlreadyExistsBehaviour.valueOf(getLocalStringBindedParameter(rs,
				"FILE_EXISTS_BEHAVIOUR", AbstractXmlWriterAPI.FileAlreadyExistsBehaviour.replace.name())) ;
		
		
		String streamHookOne = getLocalStringBindedParameter(rs,
                "STREAM_HOOK_01", null);

        // The hook must be built before createWriter below, because the writer constructor
        // receives osti.streamHookOne; namespaces is the same map later filled by parsing.
        if (streamHookOne != null) {
        	osti =new OutputStreamTransformerInitalizer();
        	osti.init(streamHookOne,this,engineContext,useJsonWriter,this::handleStatistic,namespaces);
        } else {
        	osti =null;
        }
		

		// Extra writer factory properties; only the entries whose parameters are set below are
		// added.
		Map<String, Object> properties = new HashMap<String, Object>();
		
		String json = getLocalStringBindedParameter(rs, "XML_OUTPUT_FACTORY.property.AVRO_SCHEMA",
				null);
		if (json != null) {
			properties.put("AVRO_SCHEMA", json);
		}
		
		String jsonEscapeSlashCharacter= getLocalStringBindedParameter(rs, "JSON_ESCAPE_SLASH_CHARACTER",
				"Enable");
		
		// Only the exact value "Disable" is passed on; any other value leaves the factory default.
		if("Disable".equals(jsonEscapeSlashCharacter)){
			properties.put("JSON_ESCAPE_SLASH_CHARACTER", jsonEscapeSlashCharacter);
		}
		if(useDoubleQuotesInXmlDeclaration){
			properties.put("com.ctc.wstx.useDoubleQuotesInXmlDecl", useDoubleQuotesInXmlDeclaration);
		}
		
		// commit, noDataBehaviour, fileAlreadyExistsBehaviour and osti are read inside
		// createWriter, so they must all be set before this call.
		xwa = createWriter(encoding, writeXmlDeclaration, xmlVersion,
				xmlOutPutFactoryModule, xmlOutPutFactoryClassName, outFile,properties,isJsonLinesFormat);
		
		disableBranchs = getLocalStringBindedParameter(rs, "DISABLE_BRANCHS",
				"");

		// Mapping: TrueIfNotDefined gives default true, unforced; ForceToTrue gives true, forced;
		// ForceToFalse gives false, forced; FalseIfNotDefined or any other value gives false,
		// unforced.
		String localNillable = getLocalStringBindedParameter(rs,
				"NIL_BEHAVIOUR", "FalseIfNotDefined");
		defaultNillable = false;
		if (localNillable.equals("TrueIfNotDefined")
				|| localNillable.equals("ForceToTrue")) {
			defaultNillable = true;
		}

		if (localNillable.equals("ForceToFalse")
				|| localNillable.equals("ForceToTrue")) {
			nillableIsForce = true;
		}
		
		String jsonNodeNullBehaviour = getLocalStringBindedParameter(rs,
				"JSON_NODE_NULL_BEHAVIOUR", "Do Not Write Node");
		
		// At most one of the two flags can be true; any other value, including the default "Do Not
		// Write Node", leaves both false.
		isWriteNullJsonNode = jsonNodeNullBehaviour.equals("Write Null Node");
		isWriteEmptyJsonNode = jsonNodeNullBehaviour.equals("Write Empty Node");

		defaultWriteXsiType = getLocalBooleanBindedParameter(rs, "ADD_XSI_TYPE", false);

		forceUsedCData = getLocalBooleanBindedParameter(rs, "FORCE_USED_CDATA", false);
		// A custom converter class is loaded from the named module's class loader, or from this
		// class's loader without a module, and built with its no-argument constructor; any failure
		// becomes an EngineExceptionI naming the class.
		final String dataTypeProviderClassName = getLocalStringBindedParameter(rs, "DATA_TYPE_PROVIDER", null);
		if (dataTypeProviderClassName != null) {

			try {

				final String dataTypeProviderModule = getLocalStringBindedParameter(rs, "DATA_TYPE_PROVIDER_MODULE", null);
				ClassLoader cl;
				if (dataTypeProviderModule != null) {
					cl = ClassLoaderServiceProvider.instance().getClassLoader(dataTypeProviderModule, dataTypeProviderClassName);
				} else {
					cl = this.getClass().getClassLoader();
				}

				Class<AbstractDataTypeConverter> clazz = (Class<AbstractDataTypeConverter>) cl
						.loadClass(dataTypeProviderClassName);
				dataTypeProvider = clazz.getDeclaredConstructor().newInstance();

			} catch (final Exception e) {
				throw new EngineExceptionI(Messages.getString("JdbcToXmlActionCodeI.0") + dataTypeProviderClassName, e);
			}

		} else {
			dataTypeProvider = new XmlDataTypeProvider();
		}

		emptyValueKeyWord = getLocalStringBindedParameter(rs, "EMPTY_VALUE_KEYWORD", null);
		attributeNullValueReplacement = getLocalStringBindedParameter(rs, "ATTRIBUTE_NULL_VALUE_REPLACEMENT", null);
		// Overrides applied at the top of prepare are dropped only after every parameter above has
		// been read.
		clearOverLoadParameters();
		return ret;
	}

	/**
	 * Logs the run totals collected during writing; always returns 0.
	 */
	public int finalizeExecuteCode() throws EngineExceptionI {
		int ret = 0;

		debugLog(Messages.getString("JdbcToXmlActionCodeI.1"), Messages.getString("JdbcToXmlActionCodeI.2") + totalLines,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		debugLog(Messages.getString("JdbcToXmlActionCodeI.3"), Messages.getString("JdbcToXmlActionCodeI.4") + totalElements,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		debugLog(Messages.getString("JdbcToXmlActionCodeI.5"), Messages.getString("JdbcToXmlActionCodeI.6") + totalAttributes,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		debugLog(Messages.getString("JdbcToXmlActionCodeI.7"), Messages.getString("JdbcToXmlActionCodeI.8") + totalAttributes,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		debugLog(Messages.getString("JdbcToXmlActionCodeI.9"), Messages.getString("JdbcToXmlActionCodeI.10") + totalQueryTime,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		debugLog(Messages.getString("JdbcToXmlActionCodeI.11"), Messages.getString("JdbcToXmlActionCodeI.12") + totalGenarationTime,
				runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO);
		return ret;
	}

	/**
	 * Guards lazy compilation of the static templates, which all instances share, so the
	 * stylesheet is compiled once per class loader.
	 */
	private static final Object templatesLock = new Object();
	static Templates templates;
	public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String JSON_URI = "http://www.stambia.com/2014/json";
    
	/**
	 * Applies the bundled stylesheet to the descriptor, passing the kept elements and disabled
	 * branches as parameters, and writes the result to os. Errors and fatal errors are collected
	 * by the listener and the first is thrown as EngineExceptionI after the transform; warnings
	 * are collected but never raised.
	 */
	public void transformSource3(InputStream inputStream , OutputStream os) throws EngineExceptionI {
		try {
			synchronized (templatesLock) {
				if (templates == null) {
					InputStream xslID= JdbcToXmlActionCodeI.class.getClassLoader().getResourceAsStream("com/zenriza/engine/actionCodes/a/a.xsl");
					// Names the Saxon factory explicitly, so that library must be on the class
					// path; the empty strings set below deny all protocols for external DTD and
					// stylesheet access under JAXP.
					TransformerFactory tfactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl",null);
					tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
					
					// Included stylesheets are first looked up under build/xsl relative to the
					// working directory, then as class path resources beside the main stylesheet.
					tfactory.setURIResolver(new URIResolver() {
						@Override
						public Source resolve(String href, String base) throws TransformerException {
							File file = new File("build/xsl/" + href);
							if (file.exists()) {
								try {
									return new SAXSource(new InputSource(new FileInputStream(file)));
								} catch (FileNotFoundException e) {
									throw new TransformerException(e);
								}
							}
							return new SAXSource(new InputSource(JdbcToXmlActionCodeI.class.getClassLoader().getResourceAsStream("com/zenriza/engine/actionCodes/a/" + href)));
						}
					});
					templates = tfactory.newTemplates(new StreamSource(xslID));
				}
			}
			// A new Transformer per call, since a Templates object can be shared while a
			// Transformer holds per-run state.
			Transformer transformer = templates.newTransformer();
			final List<Exception> errors = new ArrayList<Exception>();
			final List<Exception> warnings = new ArrayList<Exception>();
			transformer.setErrorListener(new ErrorListener() {

				@Override
				public void warning(TransformerException exception) throws TransformerException {
					warnings.add(exception);
				}

				@Override
				public void fatalError(TransformerException exception) throws TransformerException {
					errors.add(exception);
				}

				@Override
				public void error(TransformerException exception) throws TransformerException {
					errors.add(exception);
				}
			});
			transformer.setParameter("elementsToKeep", elementToKeep);
			transformer.setParameter("branchsToDisable", disableBranchs);
			transformer.transform(new StreamSource(inputStream), new StreamResult(os));

			if (!errors.isEmpty()) {
				throw new EngineExceptionI(errors.get(0));
			}
		} catch (TransformerException e1) {
			throw new EngineExceptionI(e1);
		}
	}

	private String jsonPrefix = null;
	private boolean writeJsonAttributes = false;

	/**
	 * Parses the transformed descriptor into the node tree; resultSets is replaced, so cursors
	 * from a previous parse are no longer reachable from this instance. Any failure, parser setup
	 * included, is wrapped in EngineExceptionI.
	 */
	public void buildMemoryTree(InputStream is) throws EngineExceptionI {
		try {
			resultSets = new TreeMap<String, IndyResultSet>();
			HashMap<String, IndyQuerySet> querySets = new HashMap<String, IndyQuerySet>();
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// External entities and DTD loading are switched off; namespace awareness is needed
			// because the handler dispatches on localName and reads attribute URIs.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parserFactory.setFeature("http://xml.org/sax/features/validation", false);
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader saxReader = parser.getXMLReader();
			SimpleContentHandler sch = new SimpleContentHandler(resultSets, querySets);
			saxReader.setContentHandler(sch);
			saxReader.parse(new InputSource(is));
			root = sch.root;
			// Prefixes are resolved after the whole parse, when targetNamespace, both
			// qualification flags and the namespaces map are complete.
			updateNamespace(root);

		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	/**
	 * Assigns each item its namespace and prefix, recursing through children and attributes.
	 * Example: targetNamespace "urn:a", prefixForElement false, a non-root element with no
	 * namespace gets "urn:a" but enable is false, so no prefix is set; an attribute with namespace
	 * "urn:b" differs from the target, so it receives the prefix mapped to "urn:b".
	 */
	private void updateNamespace(IndyItem item) {
		if (!item.disablePrefix) {
			String namespace = (item.namespace != null) ? item.namespace : targetNamespace;
			boolean enable = item == root || // root
					item.forcePrefix // forcePrefix
					|| (prefixForElement && item instanceof IndyElement)// element qualified
					|| (prefixForAttribute && item instanceof IndyAttribute)// attribute qualified
					|| (namespace != null && targetNamespace == null) // targetNamespace is null
					|| (namespace != null && !namespace.equals(targetNamespace));//namespace
			if (namespace != null && enable) {
				item.namespace = namespace;
				item.prefix = namespaces.getFrom(namespace);
			}
		}
		if (item instanceof IndyElement) {
			((IndyElement) item).elements.stream().forEach(this::updateNamespace);
			((IndyElement) item).attributes.stream().forEach(this::updateNamespace);
		}
	}

	/**
	 * Every cursor uses the single action connection; this must run before writing because queries
	 * execute lazily on first read.
	 */
	public void connection() {
		for (IndyResultSet rs : resultSets.values()) {
			rs.connection = jdbcConnection;
		}
	}

	public void handleDataStatistics(boolean last) {
		if (handleStatisticAndLog) {
			publishStatistic("SQL_NB_ROWS", totalLines, last);
			publishStatistic("XML_NB_ELEMENTS", totalElements, last);
			publishStatistic("XML_NB_ATTRIBUTES", totalAttributes, last);

		}

	}
	/**
	 * Running totals per statistic name for handleStatistic.
	 */
	Map<String, Long> previousStat = new HashMap<String, Long>();
	
	
	/**
	 * Callback handed to the stream hook; publishes a cumulative variable under the given name
	 * when statistics are enabled.
	 */
	private void handleStatistic(String name, long value) {
		    if (handleStatisticAndLog) {
		        Long currentValue = previousStat.get(name);
		        if (currentValue == null) {
		        	currentValue =value;
		        }
		        else {
		        	currentValue += value;
		        	previousStat.put(name, currentValue);
		        }
		        publishCumulativeVariable(name, currentValue, "Long", false);
		        
		    }
		
	}

	public void handleFileStatistics(boolean last) {
		if (handleStatisticAndLog) {
			publishStatistic("OUT_FILE_SIZE", totalSize, last);
			publishStatistic("OUT_NB_FILES", nbFiles, last);
		}
	}

	public void handleQueryStatistics(boolean last) {
		if (handleStatisticAndLog) {
			publishStatistic("SQL_QUERYS_DURATION", totalQueryTime, last);
			publishStatistic("SQL_EXECUTED_QUERYS_NB", nbexecutedQuerys, last);
		}
	}

	/**
	 * Starts an output document; opening records whether openEltToOpen may write the root start
	 * tag. The NamespaceContext resolves prefixes and URIs through the namespaces map so the
	 * writer can emit qualified names.
	 */
	public void startNewDocument() throws XMLStreamException, IOException {
		opening = xwa.startNewDocument(hasRawData);
		xwa.getXMLStreamWriter().setNamespaceContext(new NamespaceContext() {

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return namespaces.getFrom(namespaceURI);
			}

			@Override
			public String getNamespaceURI(String prefix) {
				return namespaces.getTo(prefix);
			}
		});
	}

	boolean opening = false;

	int nbFiles;

	/**
	 * Ends the current document into file; only when the writer reports a created file are the
	 * file count and total size updated. The path is published under OUT_FILE_NAME_VAR if
	 * configured, then intermediate statistics are sent.
	 */
	public void endCurrentDocument(File file) throws Exception {
		boolean create = xwa.endCurrentDocument(file);
		if (create) {
			nbFiles++;
			totalSize += file.length();
		}
		if (outFileNameVar != null) {
			engineContext.addVariable(outFileNameVar, actionContext.getActionName(), file.getAbsolutePath(), "string", false, false);
		}
		handleFileStatistics(false);
		handleDataStatistics(false);
		handleQueryStatistics(false);

	}

	int previousNbFiles = 0;
	IndyElement jsonRootElement;

	/**
	 * Runs the whole tree from the root, then always closes the writer and every cursor, logging
	 * rather than throwing close failures. Generation time excludes query time: 5000 ms elapsed
	 * with 1200 ms in queries gives 3800.
	 */
	public void write() throws EngineExceptionI {
		long start = System.currentTimeMillis();
		try {
			root.write();
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		} finally {
			try {
				xwa.close();
			} catch (Exception e) {
				this.getActionCodeLogger().warn(Messages.getString("JdbcToXmlActionCodeI.13"), e);
			}
			try {
				if (root != null) {
					root.closeAllResultSet();
				}
			} catch (Exception e) {
				this.getActionCodeLogger().warn(Messages.getString("JdbcToXmlActionCodeI.14"), e);
			}

		}
		totalGenarationTime = System.currentTimeMillis() - start - totalQueryTime;

	}

	/**
	 * Copies the stream to file in 1024-byte chunks and adds a trailing newline; the caller
	 * rewinds its source stream afterwards.
	 */
	private void writeXmlDescritor(File file, InputStream inputStream) throws IOException {
		try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(file))) {
			byte[] buf = new byte[1024];
			for (int num = 0; (num = inputStream.read(buf)) != -1;) {
				fos.write(buf, 0, num);
			}
			// Writes a new line at end
			fos.write('\n');
			fos.flush();
		}
	}

	/**
	 * Full run: open the connection, transform and parse the descriptor, bind cursors and
	 * namespaces, write, then publish final statistics. Each step depends on the state left by the
	 * one before it.
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		// A connection is opened only when SQL_CONNECTION is non-empty; isRdbmsLinked is then
		// true, which parseElement checks before accepting the "__monoSS__" query set.
		if (connectionName != null && !connectionName.equals("")) {
			write(sessionName, actionClassName + "=>executeSimpleCode", actionName + Messages.getString("JdbcToXmlActionCodeI.15") + connectionName, 3, actionLevel, "DEBUG");
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			try {
				ActionCodeTypeI.setAutoCommit(jdbcConnection,
						isAutoCommit());
			} catch (SQLException e2) {
				// not critical so just log this error
				this.logger.error("Failed to set autoCommit", e2);
			}
			isRdbmsLinked = true;
		}
		dataTypeProvider.setGetDateHasTimestamp(getDateAsTimestamp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		String timeStamp = Long.toString(System.currentTimeMillis());

		// descriptor1 holds the raw action code; the reset lets transformSource3 read the same
		// bytes again from the start.
		if (writeXmlDescriptor) {
			try {
				writeXmlDescritor(Path.of(temporaryFolder.getAbsolutePath(), timeStamp + "_descriptor1.xml").toFile(), is);
				is.reset();
			} catch (IOException e) {
				this.logger.error("Failed to write xmlDescriptor1", e);
			}
		}

		// The transformed descriptor is buffered in memory and read twice: once for the optional
		// dump, once for parsing.
		transformSource3(is, out);

		if (writeXmlDescriptor) {
			try {
				writeXmlDescritor(Path.of(temporaryFolder.getAbsolutePath(), timeStamp + "_descriptor2.xml").toFile(), new ByteArrayInputStream(out.toByteArray()));
				is.reset();
			} catch (IOException e) {
				this.logger.error("Failed to write xmlDescriptor1", e);
			}
		}
		// Parsing needs the converter set by prepare, since parseItem maps declared types through
		// dataTypeProvider.
		buildMemoryTree(new ByteArrayInputStream(out.toByteArray()));

		flushFrequency = 10000;

		// Cursor binding and extra namespaces must follow parsing, because the parse creates the
		// cursors and sets hasXsiAttribute and writeJsonAttributes.
		connection();
		addAdditionnalNamespaces();

		ClassLoader cl2 = null;
		// While writing, the hook module's class loader becomes the thread context class loader;
		// the finally block restores the previous one even on failure.
		if (osti != null &&osti.streamHookOneCL!=null) {
		    cl2 = Thread.currentThread().getContextClassLoader();
		    Thread.currentThread().setContextClassLoader(osti.streamHookOneCL);
		}
		try {
			write();
		} catch (EngineExceptionI e) {
			// When the writer recorded a wrapped exception and the failure is an IOException, the
			// wrapped one is thrown instead, as it carries the underlying cause.
			if (xwa.getWrapperException() != null && e.getCause() instanceof IOException) {
				throw new EngineExceptionI(xwa.getWrapperException());
			}
			throw e;
		} finally {
			if (cl2 != null) {
				Thread.currentThread().setContextClassLoader(cl2);
			}
		}

		// A wrapped exception recorded by the writer fails the action even when write() itself
		// returned normally.
		if (xwa.getWrapperException() != null) {

			throw new EngineExceptionI(xwa.getWrapperException());
		}
		handleDataStatistics(true);
		handleQueryStatistics(true);
		handleFileStatistics(true);
		return 0;
	}

	/**
	 * Key filters shared by all cursors of one query set: while a key element writes its children,
	 * its alias and value sit here, so other cursors of the set only accept rows with the same
	 * value.
	 */
	class IndyQuerySet {

		public IndyQuerySet(String name) {
			this.name = name;
		}

		String name;
		Map<String, String> currentFilters = new HashMap<String, String>();

		public void addFilter(String keyName, String keyVal) {
			// Null names or values are ignored, so a null key value adds no filter.
			if (keyName != null && keyVal != null) {
				currentFilters.put(keyName, keyVal);
			}
		}

		public void removeFilter(String keyName) {
			currentFilters.remove(keyName);
		}
	}

	/**
	 * Common descriptor node data: static names from parsing, dynamic names from internal
	 * properties during writing, and the cursor and alias its value is read from.
	 */
	class IndyItem {

		String dynamicNamespace;
		String namespace;
		String dynamicPrefix;
		String prefix;
		boolean disablePrefix;
		String dynamicName;
		String name;
		String id;
		String alias;
		String type;

		/**
		 * Dynamic values, set per row from internal properties, take precedence over the namespace
		 * assigned by updateNamespace.
		 */
		public String getNSUri() {
			if (dynamicNamespace != null) {
				return dynamicNamespace;
			}
			return namespace;
		}

		public String getPrefix() {
			if (dynamicPrefix != null) {
				return dynamicPrefix;
			}
			return prefix;
		}

		/**
		 * Returns the dynamic name when one is set; while a JSON array or object element is open
		 * and the JSON writer is off, a name that fails JsonUtils validation is hex-encoded
		 * between "_." and "._". Falls back to the static name when encoding fails or no dynamic
		 * name exists.
		 */
		public String getLocalName() {
			if (dynamicName != null) {
				if (jsonRootElement == null || useJsonWriter ||JsonUtils.checkIfNameIsValid(dynamicName)) {
					return dynamicName;
				} else {
					try {
						return "_." + JsonUtils.encodeHexString(dynamicName) + "._";
					} catch (UnsupportedEncodingException e) {
						// should not happen
						logger.warn("unsupported encoding", e);
					}
				}
			}
			return name;
		}

		boolean isRawData = false;
		boolean writeXsiType = false;

		int iType;

		String location;
		int jdbcType = -1;

		int jdbcIndex = -1;

		IndyItem parent;
		IndyResultSet resultSet;
		boolean isTagged = false;
		String valueTag;
		String defType;
		boolean forcePrefix;
		boolean internalProperties;
		String raw;

		/**
		 * Builds a slash path from static names; root "orders" with child "line" gives "/orders"
		 * then "/orders/line".
		 */
		String getFullPath() {
			String p = (parent != null) ? parent.getFullPath() + "/" : "/";
			return p + this.name;
		}

		public String getAlias() {
			return alias;
		}
	}

	/**
	 * Element node: holds its children, attributes, internal properties and static content, and
	 * writes itself occurrence by occurrence from its cursor.
	 */
	public class IndyElement extends IndyItem {
		boolean isKey = false;
		boolean isRoot = false;
		List<IndyAttribute> attributes = new ArrayList<IndyAttribute>();
		List<IndyAttribute> internalProperty = new ArrayList<IndyAttribute>();
		List<IndyElement> elements = new ArrayList<IndyElement>();
		boolean useCDATA;
		IndyQuerySet tmp;
		boolean isLast;
		boolean isNillable = false;
		List<StaticItem> staticStartItem = new ArrayList<StaticItem>();
		List<StaticItem> staticEndItem = new ArrayList<StaticItem>();
		/**
		 * True on the first isLast element of a cursor; after each occurrence that element
		 * advances the cursor, driving iteration for the branch.
		 */
		boolean doNext = false;
		private int position = -1;
		// cached result of hasNext(): -1 not evaluated, 0 false, 1 true
		int hasNext = -1;
		Collection<IndyResultSet> allResultSet;
		Map<String, String> staticAttributes;
		boolean isFirstElement;
		boolean isJsonArray = false;
		boolean isJsonObject = false;

		private File getOutFile() {
			return xwa.getOutFile();
		}

		/**
		 * Marking any element nillable also records that the xsi namespace must be declared; the
		 * flag is never cleared here.
		 */
		public void setNillable(boolean isNillable) {
			this.isNillable = isNillable;
			if (isNillable && !hasXsiAttribute) {
				hasXsiAttribute = true;
			}
		}

		/**
		 * Cached set of this element's cursor and all descendants' cursors; the set removes
		 * duplicates when a branch shares one cursor.
		 */
		public Collection<IndyResultSet> getAllResultSets() {
			if (allResultSet == null) {
				allResultSet = new HashSet<IndyResultSet>();
				for (IndyElement elt : elements) {
					allResultSet.addAll(elt.getAllResultSets());
				}
				if (resultSet != null) {
					allResultSet.add(resultSet);
				}
			}
			return allResultSet;
		}

		/**
		 * True when this element or any descendant advances a cursor on its own (doNext); the
		 * answer is cached after the first call because the tree shape does not change.
		 */
		public boolean hasNext() {
			if (hasNext != -1) {
				return hasNext == 1;
			}
			if (doNext) {
				hasNext = 1;
				return true;
			}
			for (IndyElement elt : elements) {
				if (elt.hasNext()) {
					hasNext = 1;
					return true;
				}
			}
			hasNext = 0;
			return false;
		}

		/**
		 * Chooses the file for the document just ended. With no mask, no super root and no JSON
		 * lines, a default "[POSITION]-[FILE_NAME]" applies once there is more than one document:
		 * out file "orders.xml" at position 2 gives "2-orders.xml" in the same folder, while a
		 * single-row run keeps "orders.xml".
		 */
		public File defineNewFile() {
			String localFileMask = fileMask;
			if (localFileMask == null && superRoot == null && !isJsonLinesFormat
					&& (position > 0 || (position == 0 && !resultSet.isEndeded()))) {
				localFileMask = "[POSITION]-[FILE_NAME]";
			}
			if (localFileMask != null) {
				String filename = localFileMask;
				for (Entry<String, IndyItem> entry : tags.entrySet()) {
					if (entry.getValue().valueTag != null) {
						// Tag values are made usable in file names: backslashes doubled, the
						// characters <>*?|" replaced by underscores, and dollar signs escaped.
						filename = filename.replace("[" + entry.getKey() + "]",
								entry.getValue().valueTag.replace("\\", "\\\\").replaceAll("[<>*\\?\\|\"]", "_")
										.replaceAll(Pattern.quote("$"), Matcher.quoteReplacement("\\$")));
					}
				}
				filename = filename.replace("[TIMESTAMP]", Long.toString(System.currentTimeMillis()));
				// [FILE_SHORT_NAME] and [FILE_EXTENSION] are only replaced when the out file name
				// has a dot; "data.json" gives "data" and "json".
				if (getOutFile().getName().lastIndexOf(".") > -1) {
					String extension = getOutFile().getName().substring(getOutFile().getName().lastIndexOf(".") + 1);
					String nameWithOutExtension = getOutFile().getName().substring(0, getOutFile().getName().lastIndexOf("."));
					filename = filename.replace("[FILE_SHORT_NAME]", nameWithOutExtension);
					filename = filename.replace("[FILE_EXTENSION]", extension);
				}
				filename = filename.replace("[POSITION]", Integer.toString(position));
				filename = filename.replace("[FILE_NAME]", getOutFile().getName());
				File file = new File(filename);
				// A relative result is placed in the out file's folder.
				if (!file.isAbsolute()) {
					file = Path.of(getOutFile().getParent(), filename).toFile();
				}
				// Tag values are cleared so the next document captures fresh ones.
				for (IndyItem item : tags.values()) {
					item.valueTag = null;
				}
				return file;
			}
			return getOutFile();
		}

		/**
		 * Writes every occurrence of this element and its subtree. A root with no cursor, or with
		 * a super root, produces one document around everything; a root with a cursor produces one
		 * document per occurrence. Keys keep looping over matching rows and push their value as a
		 * filter for children; non-key elements write one occurrence and stop.
		 */
		public void write() throws Exception {
			interruptedException();
			boolean stop = false;
			// One document for the whole run in these two cases; the super root start tag also
			// carries all namespace declarations.
			if (isRoot && (resultSet == null || superRoot != null)) {
				startNewDocument();
				if (superRoot != null) {
					xwa.writeStartElement(superRoot);
					for (String prefix : namespaces.keySet()) {
						String nameSpaceUri = namespaces.getTo(prefix);
						if (prefix != null) {
							xwa.writeNamespace(prefix, nameSpaceUri);
						} else if (targetNamespace != null && nameSpaceUri.equals(targetNamespace)) {
							xwa.writeDefaultNamespace(targetNamespace);
						}
					}
					if (writeJsonAttributes) {
						xwa.getXMLStreamWriter().writeAttribute(xsiPrefix, XSI_URI, "type", jsonPrefix + ":array");
					}
				}
			}
			// Substring test against the KEEP_ELEMENTS list; the matching reset after the subtree
			// is written ends forced opening.
			if (elementToKeep.contains(defType)) {
				forceWritemode = true;
			}
			boolean isChangeJsonNodeBehaviour = isWriteNullJsonNode || isWriteEmptyJsonNode;
			if (resultSet != null) {
				// justOnce allows one pass when nothing below can advance but the cursor still
				// holds values saved by setFollowingValues, even if the filters no longer match.
				boolean justOnce = !hasNext() && resultSet.hasFollowingToRead;
				boolean isFirstCreatedDocument = false;
				while ((resultSet.evalFiltersOk() || justOnce) && !stop) {
					interruptedException();
					justOnce = false;
					position++;
					// In JSON lines mode only the first row starts a document; later rows are
					// separated by a newline written at the end of the loop.
					if (isRoot && superRoot == null && (!isJsonLinesFormat || !isFirstCreatedDocument)) {
						startNewDocument();
						isFirstCreatedDocument = true;
					}
					String data = null;
					String val = resultSet.getValue(getAlias());
					// A null value means no current row or a null column. If the subtree can
					// advance, every cursor in it is moved forward; only key elements search by
					// alias, and the alias is dropped once a cursor returns null. Without a value
					// or matching row the loop ends.
					if (val == null) {
						boolean shouldBreak = false;
						if (hasNext()) {
							String localAlias = isKey ? getAlias() : null;
							for (IndyResultSet res : getAllResultSets()) {
								val = res.goToNext(localAlias);
								if (val == null) {
									localAlias = null;
								}
							}
							if (val == null || !resultSet.lastFiltersOk) {
								shouldBreak = true;
							}
						} else {
							shouldBreak = true;
						}
						// A nillable non-key element with no value is still written, empty with
						// xsi:nil="true"; the nodeName property is split at the first colon into
						// dynamic name and namespace.
						if (shouldBreak) {
							if (isNillable && !isKey) {
								eltsToOpen.add(this);
								for (IndyAttribute attribute : internalProperty) {
									if (attribute.name.equals("internalProperty:nodeName")) {
										String curAttributeValue = attribute.getValue();
										if (curAttributeValue != null && curAttributeValue.contains(":")) {
											dynamicName = curAttributeValue.substring(0, curAttributeValue.indexOf(":"));
											dynamicNamespace = curAttributeValue.substring(curAttributeValue.indexOf(":"));
										} else {
											dynamicName = curAttributeValue;
										}
									}
								}
								boolean justOpen = openEltToOpen(xwa.getXMLStreamWriter());
								xwa.getXMLStreamWriter().writeAttribute(xsiPrefix, XSI_URI, "nil", "true");
								if (justOpen && staticEndItem != null && !staticEndItem.isEmpty()) {
									for (StaticItem _item : staticEndItem) {
										_item.write(xwa.getXMLStreamWriter());
									}
								}
								closeElement();
							}
							break;
						}
					}
					// Key values become filters, so with alias ORDER_ID and value "42" child
					// cursors of the same query set accept only rows whose ORDER_ID reads "42".
					// Text is written for typed elements, and for keys only when WRITE_KEY_VALUES
					// is set.
					if (isKey || type != null) {
						if (isTagged && valueTag == null) {
							valueTag = val;
						}
						if (isKey) {
							resultSet.addFilter(getAlias(), val);
						}
						if (type != null || (isKey && writeKeyValue)) {
							data = val;
						}
					}
					// The element and its metadata attributes are only queued; openEltToOpen
					// writes them when the first attribute, text or forced opening occurs, so an
					// element with no content leaves no trace.
					eltsToOpen.add(this);
					if (staticAttributes != null && staticAttributes.size() > 0) {
						eltsToOpen.add(staticAttributes);
					}
					boolean justOpen = false;
					// Dynamic name, prefix and namespace must be set before opening, because the
					// writer reads them when it emits the start tag.
					for (IndyAttribute attribute : internalProperty) {
						if (attribute.name.equals("internalProperty:nodeLocalName")) {
							dynamicName = attribute.getValue();
						} else if (attribute.name.equals("internalProperty:nodePrefix")) {
							dynamicPrefix = attribute.getValue();
						} else if (attribute.name.equals("internalProperty:nodeURI")) {
							dynamicNamespace = attribute.getValue();
						} else if (attribute.name.equals("internalProperty:nodeName")) {
							String curAttributeValue = attribute.getValue();
							if (curAttributeValue != null && curAttributeValue.contains(":")) {
								dynamicName = curAttributeValue.substring(0, curAttributeValue.indexOf(":"));
								dynamicNamespace = curAttributeValue.substring(curAttributeValue.indexOf(":"));
							} else {
								dynamicName = curAttributeValue;
							}
						}
					}
					for (IndyAttribute attribute : attributes) {
						if (attribute.write()) {
							justOpen = true;
						}
					}
					// Writing text opens any queued ancestors first; the raw column value and JDBC
					// type go along for converters that need them.
					if (data != null) {
						if (isTagged && valueTag == null) {
							valueTag = data;
						}
						if (openEltToOpen(xwa.getXMLStreamWriter())) {
							justOpen = true;
						}
						xwa.writeText(this, data, resultSet.currentValue, resultSet.currentType);
					}
					if (forceWritemode && openEltToOpen(xwa.getXMLStreamWriter())) {
						justOpen = true;
					}
					// Static children recorded in md:static are written only when this element was
					// the last one just opened, so they follow its start tag and attributes
					// directly.
					if (justOpen && staticEndItem != null && !staticEndItem.isEmpty()) {
						for (StaticItem _item : staticEndItem) {
							_item.write(xwa.getXMLStreamWriter());
						}
					}
					for (IndyElement elt : elements) {
						elt.write();
					}
					// Ends the element, or drops it from the queue if it was never opened.
					closeElement();
					// The key filter is removed before the next row so siblings are not
					// restricted; a non-key element stops after this single occurrence.
					if (isKey) {
						resultSet.removeFilter(getAlias());
					} else {
						stop = true;
					}
					// The isLast element moves its cursor only after all its children were written
					// from the current row.
					if (doNext) {
						resultSet.next();
					}
					// Per-row root: either a newline between JSON lines or the end of this row's
					// document in its computed file.
					if (isRoot && superRoot == null) {
						if (isJsonLinesFormat && !resultSet.isEndeded()) {
							xwa.writeNewLineCharacter();
						} else {
							endCurrentDocument(defineNewFile());
						}
					}
				}
				// A JSON lines run that read no row still starts and ends one document, so the
				// end-of-document step always runs once.
				if (isRoot && superRoot == null && isJsonLinesFormat && !isFirstCreatedDocument) {
					startNewDocument();
					endCurrentDocument(defineNewFile());
				}
			} else {
				// Container without a cursor: it opens only when an attribute or descendant
				// writes, unless a JSON null behaviour or forced mode opens it up front.
				eltsToOpen.add(this);
				if (staticAttributes != null && !staticAttributes.isEmpty()) {
					eltsToOpen.add(staticAttributes);
				}
				for (IndyAttribute attribute : attributes) {
					attribute.write();
				}
				if (isChangeJsonNodeBehaviour || forceWritemode) {
					openEltToOpen(xwa.getXMLStreamWriter());
				}
				// With a JSON null behaviour and no data below, children are skipped; the element
				// then gets xsi:nil="true" for "Write Null Node" or stays empty for "Write Empty
				// Node".
				if (!isChangeJsonNodeBehaviour || isChildrenHavingData(elements, getFullPath())) {
					for (IndyElement elt : elements) {
						elt.write();
					}
				} else if (isWriteNullJsonNode) {
					xwa.getXMLStreamWriter().writeAttribute(xsiPrefix, XSI_URI, "nil", "true");
				}
				closeElement();
			}
			// The element that created the cursor clears the saved-values flag once its
			// occurrences are done, so justOnce does not fire again for that cursor.
			if (isFirstElement && resultSet.hasFollowingToRead) {
				resultSet.hasFollowingToRead = false;
			}
			if (elementToKeep.contains(defType)) {
				forceWritemode = false;
			}
			if (isRoot && (resultSet == null || superRoot != null)) {
				if (superRoot != null) {
					xwa.writeEndElement();
				}
				endCurrentDocument(defineNewFile());
			}
		}

		/**
		 * Looks at the first child only: if its cursor has no value it advances once, returns true
		 * if a value is then present, and otherwise recurses into that child's own children. A
		 * read failure is logged and the next child is tried.
		 */
		private boolean isChildrenHavingData(List<IndyElement> elements, String fullPath) {
			if (elements != null && !elements.isEmpty()) {
				for (IndyElement indyElement : elements) {
					try {
						IndyResultSet indyResultSet = indyElement.resultSet;
						if (indyResultSet != null && indyResultSet.getValue(indyElement.getAlias()) == null) {
							indyResultSet.next();
						}
						if (indyResultSet != null && indyResultSet.getValue(indyElement.getAlias()) != null) {
							return true;
						}
						return isChildrenHavingData(indyElement.elements, fullPath);
					} catch (EngineExceptionI e) {
						logger.error("unexpected", e);
					}
				}
			}
			return false;
		}

		/**
		 * An opened element gets its end tag and leaves eltsToClose; one never opened is removed
		 * from the queue together with everything queued after it. Closing the element that began
		 * a JSON array or object ends hex encoding of dynamic names.
		 */
		public void closeElement() throws XMLStreamException {
			if (!eltsToClose.contains(this)) {
				// element was never opened: drop it and everything queued after it
				int min = eltsToOpen.indexOf(this);
				for (int max = eltsToOpen.size() - 1; max >= min; max--) {
					eltsToOpen.remove(max);
				}
				return;
			}
			if (this == jsonRootElement) {
				jsonRootElement = null;
			}
			xwa.writeEndElement();
			eltsToClose.remove(this);
		}

		/**
		 * Links both ways; a null parent leaves the element detached, which only the root should
		 * be.
		 */
		public void setParent(IndyElement parent) {
			if (parent != null) {
				this.parent = parent;
				parent.elements.add(this);
			}
		}

		/**
		 * Internal properties are read for dynamic naming but never written as attributes.
		 */
		public void addAttribute(IndyAttribute attr) {
			if (attr.internalProperties) {
				internalProperty.add(attr);
			} else {
				attributes.add(attr);
			}
			attr.parent = this;
		}

		/**
		 * Recursively closes every cursor in the subtree and detaches it, so a second call does
		 * nothing.
		 */
		public void closeAllResultSet() throws EngineExceptionI {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			for (IndyElement element : elements) {
				element.closeAllResultSet();
			}
		}

		/**
		 * Metadata attributes, kept only with WRITE_METADATA_ATTRIBUTS, written by openEltToOpen
		 * after the start tag; null names or values are skipped.
		 */
		public void addStaticAttribute(String qName, String value) {
			if (qName != null && value != null) {
				if (staticAttributes == null) {
					staticAttributes = new HashMap<String, String>();
				}
				staticAttributes.put(qName, value);
			}
		}

		/**
		 * Cancels running statements over the whole subtree; stopAction calls it from another
		 * thread.
		 */
		public void interrupAllResultSet() throws EngineExceptionI {
			if (resultSet != null) {
				resultSet.cancel();
				try {
					jdbcConnection.isClosed();
				} catch (Exception e) {
					logger.error("Failed to close connection", e);
				}
			}
			for (IndyElement element : elements) {
				element.interrupAllResultSet();
			}
		}

		public boolean isUseCDATA() {
			return useCDATA;
		}
	}

	/**
	 * Attribute node: reads its value from its cursor and writes it on the currently queued or
	 * open element.
	 */
	public class IndyAttribute extends IndyItem {

		public String getValue() throws EngineExceptionI {
			if (resultSet != null) {
				return resultSet.getValue(getAlias());
			}
			return null;
		}

		/**
		 * Returns true when this call opened the queued elements; attributes without a cursor
		 * write nothing. A null value uses ATTRIBUTE_NULL_VALUE_REPLACEMENT when set, otherwise no
		 * attribute is written; write failures are rethrown with the attribute name and value.
		 */
		public boolean write() throws XMLStreamException, EngineExceptionI {
			if (resultSet == null) {
				return false;
			}
			boolean justOpen = false;
			String value = resultSet.getValue(getAlias());
			if (value == null && attributeNullValueReplacement != null) {
				value = attributeNullValueReplacement;
			}
			if (value != null) {
				if (isTagged && valueTag == null) {
					valueTag = value;
				}
				try {
					justOpen = openEltToOpen(xwa.getXMLStreamWriter());
					xwa.writeAttribute(this, value, resultSet.currentValue, resultSet.currentType);
				} catch (Exception e) {
					throw new EngineExceptionI(Messages.getString("JdbcToXmlActionCodeI.16") + name
							+ Messages.getString("JdbcToXmlActionCodeI.17") + value + "\"", e);
				}
				totalAttributes++;
				// Flush on exact multiples, e.g. 6000 attributes plus 4000 elements reaches 10000
				// with the frequency executeSimpleCode sets.
				if ((totalAttributes + totalElements) % flushFrequency == 0) {
					xwa.getXMLStreamWriter().flush();
				}
				if ((totalAttributes + totalElements + totalLines) % statisticFrequency == 0) {
					handleDataStatistics(false);
				}
			}
			return justOpen;
		}
	}

	/**
	 * Writes all queued items in order: each IndyElement becomes a start tag, each Map becomes
	 * metadata attributes on the element just opened. Returns true when the last queue entry was
	 * an element started by this call; the queue is empty afterwards.
	 */
	boolean openEltToOpen(XMLStreamWriter xmlw) throws Exception {
		boolean justOpen = false;
		for (int i = 0; i < eltsToOpen.size(); i++) {
			Object item = eltsToOpen.get(i);
			if (!(item instanceof IndyElement)) {
				@SuppressWarnings("unchecked")
				Map<String, String> staticAttribute = (Map<String, String>) item;
				for (Entry<String, String> e : staticAttribute.entrySet()) {
					// Keys already prefixed "md:" are written as given; other keys go into the md
					// namespace.
					if (e.getKey().startsWith("md:")) {
						xwa.getXMLStreamWriter().writeAttribute(e.getKey(), e.getValue());
					} else {
						xwa.getXMLStreamWriter().writeAttribute("md", "http://www.stambia.com/md", e.getKey(), e.getValue());
					}
					totalAttributes++;
				}
			} else {
				// write not yet closed element
				IndyElement elt = (IndyElement) item;
				// The root start tag is written only while opening is true; ancestors reaching
				// this point otherwise open here exactly once, as each element is queued only
				// while closed.
				if (!elt.isRoot || opening) {
					xwa.writeStartElement(elt);
					
					if(( (defaultWriteXsiType||elt.writeXsiType ) && elt.type != null && !elt.type.isEmpty())) {
						xmlw.writeAttribute(xsiPrefix, XSI_URI, "type", elt.type);
					}
					// JSON array and object elements get an xsi:type using the json prefix; the
					// first one opened is recorded in jsonRootElement, which turns on name
					// encoding in getLocalName until it closes.
					if (elt instanceof IndyElement && ((IndyElement) elt).isJsonArray) {
						xmlw.writeAttribute(xsiPrefix, XSI_URI, "type", jsonPrefix + ":array");
						if (jsonRootElement == null) {
							jsonRootElement = elt;
						}
					}
					if (elt instanceof IndyElement && ((IndyElement) elt).isJsonObject) {
						xmlw.writeAttribute(xsiPrefix, XSI_URI, "type", jsonPrefix + ":object");
						if (jsonRootElement == null) {
							jsonRootElement = elt;
						}
					}
					
					// Without a super root the namespace declarations go on the root; the default
					// namespace is declared only for the target namespace.
					if (elt.isRoot && superRoot==null) {
						for (String prefix : namespaces.keySet()) {
							String nameSpaceUri = namespaces.getTo(prefix);
							if (prefix != null) {
								xmlw.writeNamespace(prefix, nameSpaceUri);
							} else if (targetNamespace != null && nameSpaceUri.equals(targetNamespace)) {
								xmlw.writeDefaultNamespace(targetNamespace);
							}
						}
					}

					if (elt.isRoot && writeMetaDataAttribut) {
						xmlw.writeNamespace("md", "http://www.stambia.com/md");
					}
					if (elt.staticStartItem != null && !elt.staticStartItem.isEmpty()) {
						for (StaticItem _item : elt.staticStartItem) {
							_item.write(xwa.getXMLStreamWriter());
						}
					}
					// The last queued element may still receive attributes from its caller, so its
					// static children are left to the caller, which writes them once justOpen is
					// returned; earlier elements get theirs at once.
					if (i == eltsToOpen.size() - 1) {
						justOpen = true;
					} else {
						if (elt.staticEndItem != null && !elt.staticEndItem.isEmpty()) {
							for (StaticItem _item : elt.staticEndItem) {
								_item.write(xwa.getXMLStreamWriter());
							}
						}
					}
				}
				// Only a root written while opening is true with XML_COMMIT off is kept out of
				// eltsToClose, so it gets no end tag from closeElement.
				if (!elt.isRoot || !opening || commit) {
					eltsToClose.add(elt);
				}
				totalElements++;
			}
			if ((totalAttributes + totalElements) % flushFrequency == 0) {
				xwa.getXMLStreamWriter().flush();
			}
			if ((totalAttributes + totalElements + totalLines) % statisticFrequency == 0) {
				handleDataStatistics(false);
			}
		}
		eltsToOpen.clear();

		return justOpen;
	}

	/**
	 * Queue of pending start tags mixing IndyElement entries and metadata maps; entries are
	 * written and cleared together by openEltToOpen.
	 */
	List<Object> eltsToOpen = new ArrayList<Object>();

	/**
	 * Elements started and not yet ended; closeElement checks membership to choose between ending
	 * and dropping an element.
	 */
	List<IndyElement> eltsToClose = new ArrayList<IndyElement>();
	/**
	 * Set by nillable or JSON-typed nodes; addAdditionnalNamespaces then binds an xsi prefix.
	 */
	boolean hasXsiAttribute = false;
	boolean hasRawData;

	/**
	 * Lazy JDBC cursor: the query text comes from the descriptor's element text, and the statement
	 * executes on the first next or filter check. Values read from it are converted to strings by
	 * the data type converter.
	 */
	class IndyResultSet {

		boolean hasFollowingToRead = false;
		private boolean hasLast = false;

		/**
		 * Aliases of nodes read after the cursor's isLast element; their values are saved from the
		 * matching row, because that element advances the cursor before later siblings read.
		 */
		private HashMap<String, String> followingFields = new HashMap<String, String>();
		private HashMap<String, Object> followingObjectFields = new HashMap<String, Object>();

		private HashMap<String, Integer> followingTypeFields = new HashMap<String, Integer>();

		private ResultSet rs;

		ResultSetMetaData rsMd;

		boolean ended = false;
		boolean started = false;
		boolean neverExecuted = true;

		String query;
		private HashMap<String, String> filtersMap;
		private Connection connection;
		private IndyQuerySet sourceSet;
		private String name;

		/**
		 * Upper-cased column label to index and JDBC type, so alias lookups ignore case.
		 */
		Map<String, FieldInfo> fieldInfos;

		long totalGetTime;
		private Statement statement;

		class FieldInfo {
			int index;
			int type;
		}

		/**
		 * Advances until a row passes the filters and has a value for alias, returning that value.
		 * When filters fail or rows run out it returns null; with a null alias it skips every
		 * matching row and stops at the first non-matching one or at the end.
		 */
		public String goToNext(String alias) throws EngineExceptionI {
			boolean hasMoreElt = true;
			boolean filtersOk = true;
			String value = null;
			while (value == null && hasMoreElt && filtersOk) {
				hasMoreElt = next();
				if (hasMoreElt) {
					filtersOk = evalFiltersOk();
					if (alias != null && filtersOk) {
						value = getValue(alias);
					}
				}

			}
			return value;
		}

		/**
		 * Runs at most once per row, since nbRow is compared with lastNbRow. On a current row it
		 * saves string, raw value and type for each registered alias, and null for aliases with no
		 * such column, then marks values as saved.
		 */
		public void setFollowingValues() throws EngineExceptionI {
			if (nbRow == lastNbRow) {
				return;
			}
			lastNbRow = nbRow;
			if (followingFields.size() > 0 && started && !ended) {

				for (String alias : followingFields.keySet()) {
					FieldInfo fieldInfo = fieldInfos.get(alias.toUpperCase());
					if (fieldInfo != null) {
						String tmp;
						Object localCurrentValue = null;
						try {
							tmp = dataTypeProvider.getUnparser().jdbcToString(fieldInfo.type, rs, fieldInfo.index);
							if (tmp != null && emptyValueKeyWord != null && tmp.equals(emptyValueKeyWord)) {
								tmp = "";
								localCurrentValue = "";
							}
							else {
								localCurrentValue = dataTypeProvider.getUnparser().getCurrentValue();
							}
						} catch (SQLException e) {
							throw new EngineExceptionI(e);
						}
						followingFields.put(alias, tmp);
						followingObjectFields.put(alias, localCurrentValue);
						followingTypeFields.put(alias, fieldInfo.type);

					} else {
						followingFields.put(alias, null);
						followingObjectFields.put(alias, null);
						followingTypeFields.put(alias, null);
					}
				}

				hasFollowingToRead = true;
			}
		}

		/**
		 * If two columns share a label, the later index wins because put replaces the earlier
		 * entry.
		 */
		public void initFieldInfo() throws SQLException {
			fieldInfos = new TreeMap<String, FieldInfo>();

			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				FieldInfo fi = new FieldInfo();
				String fieldName = rs.getMetaData().getColumnLabel(i);

				fi.type = rs.getMetaData().getColumnType(i);
				fi.index = i;

				fieldInfos.put(fieldName.toUpperCase(), fi);

			}
		}

		public IndyResultSet(String name, IndyQuerySet sourceSet) {
			this.name = name;
			this.sourceSet = sourceSet;

		}

		/**
		 * Executes the query on the statement built by createResultSetStatement, applying
		 * SQL_FETCH_SIZE. A failure is rethrown with the query text appended to its message;
		 * elapsed time and the executed-query count feed the query statistics.
		 */
		void initResultSet() throws SQLException {
			
			statement =  createResultSetStatement(connection);

			if (fetchSize != null) {
				statement.setFetchSize(fetchSize);
			}
			long start = System.currentTimeMillis();

			debugLog("initResultSet", "name: " + this.name + " Query:\n " + query, runtimeContext.LOG_LEVEL3, runtimeContext.LOG_DEBUG);
			try {
				rs = statement.executeQuery(query);
			}
			catch(SQLException e) {
				
				throw new SQLException(e.getMessage()+"\n"+query	, e);
			}

			rsMd = rs.getMetaData();

			initFieldInfo();
			long end = System.currentTimeMillis();

			debugLog("initResultSet", Messages.getString("JdbcToXmlActionCodeI.18") + this.name + Messages.getString("JdbcToXmlActionCodeI.19") + (end - start) + "s",
					runtimeContext.LOG_LEVEL3, runtimeContext.LOG_DEBUG);

			totalQueryTime += (end - start);
			nbexecutedQuerys++;
			handleQueryStatistics(false);
			neverExecuted = false;
		}

		boolean hasData = false;
		long nbRow = 0;
		long lastNbRow = -1;

		/**
		 * Executes the query on the first call; every fetched row increments both this cursor's
		 * count and the run-wide row count, and a false fetch marks the cursor ended.
		 */
		boolean next() throws EngineExceptionI {
			try {
				if (neverExecuted) {
					initResultSet();
				}

				hasData = rs.next();

				if (hasData) {
					nbRow++;

					totalLines++;
					if ((totalAttributes + totalElements + totalLines) % statisticFrequency == 0) {
						handleDataStatistics(false);
					}
					started = true;
				} else {
					ended = true;
				}
				return hasData;
			} catch (SQLException e) {

				throw new EngineExceptionI(e);
			}
		}

		int followingValueIsPrepared = 0;
		boolean lastFiltersOk = false;

		/**
		 * Executes the query first if needed. On a current row every filter value must equal the
		 * column read under the filter name, with both null counting as equal; on success
		 * following values are saved. The outcome is kept in lastFiltersOk.
		 */
		boolean evalFiltersOk() throws EngineExceptionI {
			if (neverExecuted) {
				next();
			}
			if (started && !ended) {
				if (this.sourceSet.currentFilters != null) {
					for (Entry<String, String> entry : this.sourceSet.currentFilters.entrySet()) {
						Object str = null;
						str = getValue(entry.getKey());

						boolean compare = JdbcToXmlActionCodeI.equals(str, entry.getValue());
						if (!compare) {
							lastFiltersOk = false;
							return lastFiltersOk;

						}

					}
				}
				lastFiltersOk = true;
				setFollowingValues();
				return lastFiltersOk;
			} else {
				lastFiltersOk = false;
				return lastFiltersOk;
			}

		};

		public boolean hasCurrent() {
			if (started && !ended) {
				return true;
			} else {
				return false;
			}

		}

		Object currentValue;
		int currentType;

		/**
		 * Saved following values take precedence over the live row; otherwise the current row is
		 * read through the converter, with the empty keyword mapped to "". An unknown alias or a
		 * cursor not on a row gives null. currentValue and currentType are reset each call and
		 * hold the raw value and JDBC type passed to the writer.
		 */
		public String getValue(String name) throws EngineExceptionI {
			currentValue = null;
			currentType = Types.OTHER;
			long start = System.currentTimeMillis();
			if (followingFields.containsKey(name)) {
				this.currentValue = this.followingObjectFields.get(name);
				Integer followingType = this.followingTypeFields.get(name);
				this.currentType = followingType != null ? followingType : Types.OTHER;
				return followingFields.get(name);
			}
			if (started && !ended) {
				FieldInfo fieldInfo = fieldInfos.get(name.toUpperCase());
				if (fieldInfo == null) {
					return null;
				}
				String tmp;
				try {
					tmp = dataTypeProvider.getUnparser().jdbcToString(fieldInfo.type, rs, fieldInfo.index);
					if (tmp != null && emptyValueKeyWord != null && tmp.equals(emptyValueKeyWord)) {
						tmp = "";
						currentValue = "";
					} else {
						currentValue = dataTypeProvider.getUnparser().getCurrentValue();
					}
					currentType = fieldInfo.type;
				} catch (SQLException e) {
					throw new EngineExceptionI(e);
				}

				long end = System.currentTimeMillis();
				totalGetTime += (start - end);
				return tmp;
			} else {
				return null;
			}
		}

		/**
		 * Closes the statement and then the result set, and clears both; any SQLException becomes
		 * EngineExceptionI.
		 */
		public void close() throws EngineExceptionI {
			if (rs != null || statement != null) {
				try {
					if (statement != null) {
						statement.close();
						statement=null;
					}
					if (rs != null) {
						rs.close();
					}
					rs = null;
				} catch (SQLException e) {
					throw new EngineExceptionI(e);
				}
			}
		}

		/**
		 * Statement.cancel may be called from another thread to abort a running query; it is only
		 * tried once a result set exists.
		 */
		public void cancel() throws EngineExceptionI {
			if (rs != null) {
				try {
					if(statement!=null) {
						statement.cancel();
					}
				} catch (SQLException e) {
					throw new EngineExceptionI(e);
				}
			}
		}

		public boolean isEndeded() {
			return this.ended;
		}

		public boolean isStarted() {
			return this.started;
		}

		void addFilter(String alias, String val) {
			this.sourceSet.addFilter(alias, val);

		}

		void removeFilter(String alias) {
			this.sourceSet.removeFilter(alias);
		}

	}

	/**
	 * Compares the toString forms, so Integer 42 and "42" are equal; two nulls are equal, one null
	 * is not.
	 */
	static boolean equals(Object value1, Object value2) {
		if (value1 == null) {
			if (value2 == null) {
				return true;
			} else {

				return false;
			}
		}
		if (value2 == null) {
			return false;
		}

		String str1 = value1.toString();
		String str2 = value2.toString();
		return str1.equals(str2);
	}

	/**
	 * SAX handler that builds the node tree from the transformed descriptor. pile is the stack of
	 * open element and attribute nodes, and md:static blocks are recorded as replayable StaticItem
	 * lists on the current element.
	 */
	public class SimpleContentHandler extends IndyContentHandler {
		IndyElement root;
		List<IndyItem> pile = new ArrayList<IndyItem>();
		private SortedMap<String, IndyResultSet> resultSets;
		private Map<String, IndyQuerySet> querySets;

		public SimpleContentHandler(SortedMap<String, IndyResultSet> resultSets, Map<String, IndyQuerySet> querySets) {
			super();
			this.resultSets = resultSets;
			this.querySets = querySets;
		}

		boolean staticOpen = false;
		String currentTag;

		/**
		 * Inside md:static, its attributes become staticStartItem entries of the current element,
		 * and nested start tags and their attributes become staticEndItem entries. Outside it, the
		 * local name selects the node to build; namespace and data are only honoured at top level.
		 */
		@Override
		public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {
			 
			tag = false;
			if ((rawName != null && rawName.equals("md:static")) || staticOpen) {
				staticOpen = true;
				IndyElement currentElement = (IndyElement) getCurrent();
				if (rawName != null && rawName.equals("md:static")) {
					for (int index = 0; index < attributs.getLength(); index++) {
						currentElement.staticStartItem.add(new StaticAttribute(attributs.getURI(index), attributs.getLocalName(index), attributs.getQName(index), attributs.getValue(index)));

					}
					return;
				}

				currentElement.staticEndItem.add(new StaticStartElement(nameSpaceURI, localName, rawName));

				for (int index = 0; index < attributs.getLength(); index++) {
					currentElement.staticEndItem.add(new StaticAttribute(attributs.getURI(index), attributs.getLocalName(index), attributs.getQName(index), attributs.getValue(index)));

				}

				return;
			}

			if (localName.equals("tag")) {
				tag = true;
			} else if (localName.equals("element")) {
				parseElement(attributs);

			} else if (localName.equals("attribute") && !pile.isEmpty()) {
				parseAttribute(attributs);
			} else if (localName.equals("namespace") && pile.isEmpty()) {
				parseNamespace(attributs);

			} else

			if (localName.equals("data") && pile.isEmpty()) {
				// targetNamespace and both qualification flags come from the top-level data
				// element; "qualified" is the only value that turns prefixing on.
				targetNamespace = attributs.getValue("targetNamespace");

				String tmp = attributs.getValue("prefixForElement");
				prefixForElement = tmp != null && tmp.equals("qualified");

				tmp = attributs.getValue("prefixForAttribute");
				prefixForAttribute = tmp != null && tmp.equals("qualified");
			}

		}

		private void parseNamespace(Attributes attributs) {
			String uri = attributs.getValue("name");
			String prefix = attributs.getValue("prefix");
			namespaces.put(prefix, uri);
		}

		/**
		 * Applies an attribute shared by elements and attributes and returns true; false lets the
		 * caller handle the remaining names.
		 */
		private boolean parseItem(IndyItem item, Attributes attributs, int index) {

			if (attributs.getQName(index).equals("sqlToXml:id")) {
				item.id = attributs.getValue(index);
				return true;

			}
			if (attributs.getQName(index).equals("sqlToXml:alias")) {
				item.alias = attributs.getValue(index);
				return true;

			}
			if (attributs.getQName(index).equals("name")) {
				item.name = attributs.getValue(index);
				if (item.name.startsWith("internalProperty:")) {
					item.internalProperties = true;

				}
				return true;

			}
			if (attributs.getQName(index).equals("type")) {
				item.type = attributs.getValue(index);

				// Empty, json:array and json:object types are dropped so no xsi:type is written;
				// rawData marks the item and tells the writer raw data exists.
				if (item.type.isEmpty()) {
					item.type = null;
				} else if (item.type.equals("json:array")) {
					item.type = null;
				} else if (item.type.equals("json:object")) {
					item.type = null;
				} else if (item.type.equals("rawData")) {
					item.isRawData = true;
					hasRawData = true;
				}
				if (dataTypeProvider != null && item.type != null) {
					item.iType = dataTypeProvider.getDataType(item.type);

				}

				return true;

			}
			if (attributs.getQName(index).equals("sqlToXml:location")) {
				item.location = attributs.getValue(index);
				return true;

			}
			if (attributs.getQName(index).equals("namespace")) {
				item.namespace = attributs.getValue(index);
				return true;

			}
			if (attributs.getQName(index).equals("md:defType")) {
				item.defType = attributs.getValue(index);
				// JSON definition types switch on the json namespace and xsi attributes. Value,
				// array and object kinds are nillable by default, or follow defaultNillable when
				// NIL_BEHAVIOUR is forced.
				if (item.defType.startsWith("com.stambia.json")) {
					writeJsonAttributes = true;
					if (!hasXsiAttribute)
						hasXsiAttribute = true;
					boolean b = nillableIsForce ? defaultNillable : true;
					if (item.defType.toLowerCase().endsWith("value")) {
						item.writeXsiType = true; 
						((IndyElement)item).isNillable = b;
					} else if (item.defType.toLowerCase().endsWith("array")) {
						((IndyElement) item).isJsonArray = true;
						((IndyElement) item).isNillable = b;
					
					} else if (item.defType.toLowerCase().endsWith("object")) {
						((IndyElement) item).isJsonObject = true;
						((IndyElement) item).isNillable = b;
					}

				}
				return true;

			}
			if (attributs.getQName(index).equals("defType")) {
				item.defType = attributs.getValue(index);
				return true;

			}
			// "disable" keeps the item unprefixed in updateNamespace; "force" always prefixes it.
			if (attributs.getQName(index).equals("prefixQualification")) {
				String tmp = attributs.getValue(index);
				item.disablePrefix = tmp != null && tmp.equals("disable");
				item.forcePrefix = tmp != null && tmp.equals("force");
				return true;
			}
			return false;
		}

		/**
		 * Attributes are pushed on pile so a nested tag element binds to the attribute. If its
		 * cursor already has an isLast element, the attribute's alias is registered as a following
		 * field.
		 */
		private void parseAttribute(Attributes attributs) {
			IndyElement elt = (IndyElement) pile.get(pile.size() - 1);
			IndyAttribute attr = new IndyAttribute();
			pile.add(attr);
			for (int index = 0; index < attributs.getLength(); index++) {
				if (parseItem(attr, attributs, index)) {

				} else {
					if (attributs.getQName(index).equals("sqlToXml:sourceSet")) {
						String sourceSetName = attributs.getValue(index);
						if (sourceSetName != null && !sourceSetName.isEmpty()) {
							attr.resultSet = resultSets.get(sourceSetName);
						}
					}
				}
			}
			elt.addAttribute(attr);
			if (attr.resultSet != null && attr.resultSet.hasLast) {
				attr.resultSet.followingFields.put(attr.getAlias(), null);
			}

		}

		/**
		 * The first element becomes the root. Nillability starts at the default, and
		 * sqlToXml:forceIsNillable is applied after the loop so it wins over isNillable whatever
		 * the attribute order.
		 */
		private void parseElement(Attributes attributs) {
			IndyElement element = new IndyElement();
			element.useCDATA = forceUsedCData;
			if (root == null) {
				root = element;
				root.isRoot = true;
			}
			if (!pile.isEmpty()) {
				element.setParent((IndyElement) pile.get(pile.size() - 1));
			}
			pile.add(element);
			String sourceSetName = null;

			String querySetName = null;

			if (element != null) {
				element.setNillable( defaultNillable);
				String forceNillable = null;
				for (int index = 0; index < attributs.getLength(); index++) {
					if (parseItem(element, attributs, index)) {

					} else {
						if (attributs.getQName(index).equals("sqlToXml:isKey")) {
							element.isKey = (attributs.getValue(index) != null && attributs.getValue(index).equals("true"));

						} else if (attributs.getQName(index).equals("sqlToXml:sourceSet")) {
							sourceSetName = attributs.getValue(index);

						} else if (attributs.getQName(index).equals("sqlToXml:querySet")) {
							querySetName = attributs.getValue(index);
						}

						else if (attributs.getQName(index).equals("cdata")) {
							String tmp = attributs.getValue(index);
							if(Boolean.FALSE.equals(forceUsedCData)) {
								element.useCDATA = tmp != null && tmp.equals("true");
							}

						} else if (attributs.getQName(index).equals("sqlToXml:isLast")) {
							String tmp = attributs.getValue(index);
							element.isLast = tmp != null && tmp.equals("true");

						} else if (attributs.getQName(index).equals("sqlToXml:distinct")) {

						} else if (attributs.getQName(index).equals("isNillable") && !nillableIsForce && attributs.getValue(index) != null) {
							if (attributs.getValue(index).equals("true")) {
								element.setNillable(true);
							} else if (attributs.getValue(index).equals("false")) {
								element.setNillable(false);
							}

						} else if (attributs.getQName(index).equals("sqlToXml:forceIsNillable") && !nillableIsForce) {
							forceNillable = attributs.getValue(index);

						}
					}

					// Any non-sqlToXml attribute, including those also handled above, is kept as a
					// metadata attribute when WRITE_METADATA_ATTRIBUTS is on.
					if (!attributs.getQName(index).startsWith("sqlToXml:")) {
						if (writeMetaDataAttribut) {
							element.addStaticAttribute(attributs.getQName(index), attributs.getValue(index));
						}
					}

				}
				if (forceNillable != null) {
					if (forceNillable.equals("true")) {
						element.setNillable(true);
					} else if (forceNillable.equals("false")) {
						element.setNillable(false);
					}
				}
			}

			// Query sets are created on first mention and shared by name.
			IndyQuerySet qs = null;
			if (querySetName != null && !querySetName.isEmpty()) {
				qs = querySets.get(querySetName);
				if (qs == null) {
					qs = new IndyQuerySet(querySetName);
					querySets.put(querySetName, qs);
				}
			}

			IndyResultSet irs = null;

			// A new cursor needs a query set; the "__monoSS__" query set is honoured only when
			// executeSimpleCode opened a connection. The element that creates a cursor is marked
			// isFirstElement.
			if ((sourceSetName != null && !sourceSetName.isEmpty()) && (!"__monoSS__".equals(querySetName) || isRdbmsLinked)) {

				irs = resultSets.get(sourceSetName);
				if ((irs == null) && (qs != null)) {
					irs = new IndyResultSet(sourceSetName, qs);
					resultSets.put(sourceSetName, irs);
					element.isFirstElement = true;
				}

			}

			if (irs != null) {

				// The first isLast element of a cursor becomes its advancer; later elements on the
				// same cursor are registered as following fields and lose isLast.
				if (element.isLast && !irs.hasLast) {
					irs.hasLast = true;
					element.doNext = true;
				}

				else if (irs.hasLast) {
					irs.followingFields.put(element.getAlias(), null);
					element.isLast = false;
				}

				element.resultSet = irs;

			}

		}

		/**
		 * Inside md:static every nested end tag is recorded as a StaticEndElement; tag text binds
		 * the current item in tags and marks it tagged; element and attribute ends pop the pile.
		 */
		@Override
		public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
			if (staticOpen) {

				if (rawName != null && rawName.equals("md:static")) {

					staticOpen = false;

				} else {
					IndyElement currentElement = (IndyElement) getCurrent();
					currentElement.staticEndItem.add(new StaticEndElement());
				}

				return;
			}
			if (!pile.isEmpty()) {
				if (localName.equals("tag")) {
					if (currentTag != null) {
						tags.put(currentTag, getCurrent());
						IndyItem current = getCurrent();
						current.isTagged = true;
						
						tag = false;
						currentTag = null;
					}
					
				}
				if (localName.equals("element") || localName.equals("attribute")) {
					pile.remove(pile.size() - 1);
				}
			}

		}

		public IndyItem getCurrent() {
			if (!pile.isEmpty()) {
				return pile.get(pile.size() - 1);
			} else {
				return null;
			}
		}

		boolean tag;

		/**
		 * SAX may split text across calls, so tag names and query text are concatenated; the third
		 * argument is used as a character count. Whitespace between child elements is appended to
		 * the current element's query, and text under an element with no cursor lands in the
		 * caught NullPointerException.
		 */
		@Override
		public void characters(char[] ch, int start, int end) throws SAXException {
			if (staticOpen) {
				IndyElement currentElement = (IndyElement) getCurrent();
				currentElement.staticEndItem.add(new StaticCharacter(new String(ch, start, end)));
				return;
			}

			if (!pile.isEmpty()) {

				if (tag) {
					if (currentTag == null) {
						currentTag = new String(ch, start, end);
					} else {
						currentTag = currentTag + new String(ch, start, end);
					}
					
				} else {

					String query = new String(ch, start, end);

					IndyElement element = (IndyElement) getCurrent();
					IndyResultSet irs = element.resultSet;
					try {
						if (irs.query == null) {
							irs.query = query;
						} else {
							irs.query = irs.query + query;
						}
					} catch (NullPointerException e) {
						logger.warn("NPE", e);
					}

				}
			}

		}

	}

	/**
	 * Marks the action stopping and cancels all running statements; with a thread given, it also
	 * interrupts the writer and that thread.
	 */
	@Override
	public void stopAction(Thread th) {
		setStoppingAction(true);
		if (root != null) {
			try {
				root.interrupAllResultSet();
			} catch (EngineExceptionI e) {
				write(sessionName, "JdbcActionCode=>stopAction(th)", actionName + " : Exception\n" + e.getMessage(), 1, actionLevel, "ERROR");
			}
		}

		if (th != null) {
			if (xwa != null) {
				xwa.interrupt();
			}
			th.interrupt();
		}
	}

	/**
	 * Builds the standard writer, whose getRoot returns the current tree root.
	 */
	protected AbstractXmlWriterAPI createWriter(String _encoding, boolean writeXmlDeclaration, String xmlVersion, String xmlOutPutFactoryModule, String xmlOutPutFactoryClassName, File outFile,
			Map<String, Object> properties) {
		return (new XmlWriterAPI(commit, _encoding, writeXmlDeclaration, xmlVersion, xmlOutPutFactoryModule, xmlOutPutFactoryClassName, outFile, this,noDataBehaviour,fileAlreadyExistsBehaviour,osti!=null?osti.streamHookOne:null,properties) {

			@Override
			public IndyElement getRoot() {
				return root;
			}
		});
	}
	/**
	 * In JSON lines mode the writer's getRoot returns null; otherwise the standard writer is used.
	 */
	protected AbstractXmlWriterAPI createWriter(String _encoding, boolean writeXmlDeclaration, String xmlVersion, String xmlOutPutFactoryModule, String xmlOutPutFactoryClassName, File outFile,
			Map<String, Object> properties,boolean isJsonLinesFormat) {
		if(isJsonLinesFormat) {
			return (new XmlWriterAPI(commit, _encoding, writeXmlDeclaration, xmlVersion, xmlOutPutFactoryModule, xmlOutPutFactoryClassName, outFile, this,noDataBehaviour,fileAlreadyExistsBehaviour,osti!=null?osti.streamHookOne:null,properties) {

				@Override
				public IndyElement getRoot() {
					return null;
				}
			});
		}
		else {
			return createWriter(_encoding, writeXmlDeclaration, xmlVersion, xmlOutPutFactoryModule,
					xmlOutPutFactoryClassName, outFile, properties);
		}
	}

	/**
	 * Content recorded from md:static blocks, replayed verbatim on the stream writer.
	 */
	interface StaticItem {

		void write(XMLStreamWriter writer) throws XMLStreamException;

	}

	final class StaticEndElement implements StaticItem {

		@Override
		public void write(XMLStreamWriter writer) throws XMLStreamException {
			writer.writeEndElement();
		}

	}

	final class StaticCharacter implements StaticItem {
		String str;

		private StaticCharacter(String str) {
			this.str = str;
		}

		@Override
		public void write(XMLStreamWriter writer) throws XMLStreamException {
			writer.writeCharacters(str);
		}

	}

	final class StaticAttribute implements StaticItem {
		private String nameSpaceURI;
		private String localName;
		private String prefix;
		private String value;

		/**
		 * The prefix comes from the raw name when it ends with ":" plus the local name, e.g.
		 * "x:id" with local name "id" gives "x"; an empty URI is stored as null.
		 */
		public StaticAttribute(String nameSpaceURI, String localName, String rawName, String value) {
			this.nameSpaceURI = (nameSpaceURI != null && !nameSpaceURI.isEmpty()) ? nameSpaceURI : null;
			this.localName = localName;
			this.value = value;
			if (rawName != null && rawName.endsWith(":" + localName)) {
				String[] split = rawName.split(":");
				prefix = split[0];
			}
		}

		@Override
		public void write(XMLStreamWriter writer) throws XMLStreamException {
			// Chooses the writeAttribute overload from what is known: prefix and URI, URI only, or
			// neither; a failure in the last case is logged, not thrown.
			if (prefix != null && nameSpaceURI != null) {
				writer.writeAttribute(prefix, nameSpaceURI, localName, value);
			} else {

				if (nameSpaceURI != null) {
					writer.writeAttribute(nameSpaceURI, localName, value);
				} else {
					try {
						writer.writeAttribute(localName, value);
					} catch (Exception e) {
						logger.warn("unexpected", e);
					}
				}

			}
		}
	}

	final class StaticStartElement implements StaticItem {
		String nameSpaceURI;
		String localName;
		String prefix;

		private StaticStartElement(String nameSpaceURI, String localName, String rawName) {
			this.nameSpaceURI = (nameSpaceURI != null && !nameSpaceURI.isEmpty()) ? nameSpaceURI : null;
			this.localName = localName;
			if (rawName != null && rawName.endsWith(":" + localName)) {
				String[] split = rawName.split(":");
				prefix = split[0];
			}
		}

		@Override
		public void write(XMLStreamWriter writer) throws XMLStreamException {
			if (prefix != null && nameSpaceURI != null) {
				writer.writeStartElement(prefix, localName, nameSpaceURI);
			} else {

				if (nameSpaceURI != null) {
					writer.writeStartElement(nameSpaceURI, localName);
				} else {
					writer.writeStartElement(localName);
				}

			}
		}
	}

	/**
	 * Reuses a prefix already bound to the xsi URI; otherwise binds "xsi", or "stbXsi" if "xsi" is
	 * taken by another URI. The json prefix is chosen the same way with "json" and "stbJson".
	 */
	void addAdditionnalNamespaces() {
		if (defaultWriteXsiType||hasXsiAttribute) {
			xsiPrefix = namespaces.getFrom(XSI_URI);
			if (xsiPrefix == null) {
				if (namespaces.getTo("xsi") != null) {
					xsiPrefix = "stbXsi";
				} else {
					xsiPrefix = "xsi";
				}
				namespaces.put(xsiPrefix, XSI_URI);
			}

		}
		if (writeJsonAttributes) {
			jsonPrefix = namespaces.getFrom(JSON_URI);
			if (jsonPrefix == null) {
				if (namespaces.getTo("json") != null) {
					jsonPrefix = "stbJson";
				} else {
					jsonPrefix = "json";
				}
				namespaces.put(jsonPrefix, JSON_URI);
			}

		}
		
	}
	static final  int FORCE_NILLABLE_TO_TRUE=1;
	static final  int FORCE_NILLABLE_TO_FALSE=2;
    static final  int NILLABLE_TO_TRUE=4;
	static final  int NILLABLE_TO_DEFAULT=0;

	/**
	 * Builds the stream hook from properties-file text: "class" and "class.module" select the
	 * transformer class, the script.handler keys configure an optional scripting handler, and all
	 * other keys are passed to the transformer as properties.
	 */
	public static final class OutputStreamTransformerInitalizer {
		OutputStreamTransformer streamHookOne;
		ClassLoader streamHookOneCL;

		 void init(String streamHookOneClassName, ActionCodeTypeI action, ISessionContext engineContext, boolean useJsonWriter,
					OutputStreamTransformer.OutputStreamTransformerStatisticHandler ostsh, Map namespaces)
					throws EngineExceptionI {
			try {
				Properties prop = new Properties();
				prop.load(new ByteArrayInputStream(streamHookOneClassName.getBytes()));
				String className = prop.getProperty("class");
				if (className != null) {
					// The class name under the impl package is redirected to the
					// JavaGenericOutputStreamTransformer class imported here.
					if (className.equals("com.zenriza.engine.common.tools.impl.JavaGenericOutputStreamTransformer")) {
						className = JavaGenericOutputStreamTransformer.class.getName();
					}

					Class<OutputStreamTransformer> clazz = null;
					String classModules = prop.getProperty("class.module");
					ClassLoader classLoader = ClassLoaderServiceProvider.instance().getClassLoader(classModules, className);
					clazz = (Class<OutputStreamTransformer>) classLoader.loadClass(className);

					Object o = clazz.getDeclaredConstructor().newInstance();

					// Object handlers are wrapped in a generic transformer; XML serialization is
					// switched on for it unless the JSON writer is used.
					if (o instanceof JavaRealObjectHandler) {
						o = JavaRealObjectHandler
								.getJavaObjectHandler((JavaRealObjectHandler) (o));

					}

					if (o instanceof JavaObjectHandler) {
						streamHookOne = new JavaGenericOutputStreamTransformer();

						
							((JavaGenericOutputStreamTransformer) streamHookOne).setJavaObjectHandler((JavaObjectHandler) o);
							if(!useJsonWriter) {
								((JavaGenericOutputStreamTransformer) streamHookOne).xmlSerDes(true);
							}

					} else {
						streamHookOne = clazz.getDeclaredConstructor().newInstance();
					}
					streamHookOne.setActionContext(action.getActionContext());
					streamHookOne.setStatisticHandler(ostsh);

					String scriptEngineName = null;
					String scriptEngineTransaction = null;
					String handlerObjectName = null;

					for (Entry<Object, Object> entry : prop.entrySet()) {
						if (entry.getKey().equals("script.handler.language.name")) {
							scriptEngineName = (String) entry.getValue();

						} else if (entry.getKey().equals("script.handler.connection.name")) {
							scriptEngineTransaction = (String) entry.getValue();
						} else if (entry.getKey().equals("script.handler.object.name")) {
							handlerObjectName = (String) entry.getValue();
						} else if (entry.getKey().equals("script.handler.module")) {
							String moduleName = (String) entry.getValue();
							if (moduleName == null || moduleName.isEmpty()) {
								moduleName = "default";
							}
							// An empty module name falls back to "default"; executeSimpleCode
							// installs this loader as the thread context class loader while
							// writing.
							streamHookOneCL = ClassLoaderServiceProvider.instance().getClassLoader(moduleName);

						} else if (!entry.getKey().equals("class")) {

							streamHookOne.setProperty((String) entry.getKey(), (String) entry.getValue());
						}

					}

					if (namespaces != null) {
						streamHookOne.setInternalProperty("namespaces", namespaces);
					}

					// "beanshell" selects the BeanShell runtime and any other name the JS runtime;
					// for a generic transformer the named handler object from that engine replaces
					// the handler set earlier.
					if (scriptEngineName != null) {
						Object se = null;
						if (scriptEngineName.equals("beanshell")) {
							se = engineContext.getScriptingProvider().createScriptingEngine(
									IScriptingEngineProvider.EngineRuntime.BEANSHELL, scriptEngineName,
									scriptEngineTransaction, action, null).getScriptingEngine();
						} else {
							se = engineContext.getScriptingProvider()
									.createScriptingEngine(IScriptingEngineProvider.EngineRuntime.JS, scriptEngineName,
											scriptEngineTransaction, action, null).getScriptingEngine();
						}

						if (streamHookOne instanceof JavaGenericOutputStreamTransformer) {
							((JavaGenericOutputStreamTransformer) streamHookOne)
									.setJavaObjectHandler(JavaGenericOperation.getJavaObjectHandler(se, scriptEngineName,
											handlerObjectName));
						}
					}
				}
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		}
		
	}

}
