/*
 * Feeds XML or JSON input into JDBC statements, or into delimited or fixed-width files, as laid
 * out by a descriptor held in the action text. prepare reads every parameter into fields.
 * executeSimpleCode then lists the inputs and parses the descriptor once per worker into an
 * Instance, whose AnalyzeContentHandler tree maps paths to containers and fields and whose insert
 * elements give one query per container. It also prepares one statement per container. Each worker
 * pulls inputs from a shared list under a lock and streams them through a WriteContentHandler,
 * which fills field values and writes a row each time a container element ends. Errors are
 * gathered from all workers and the first is thrown once every worker has finished;
 * finalizeExecuteCode then finishes the statements and publishes statistics.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.SqlFileExportActionCodeI.FieldInfo;
import com.zenriza.engine.actionCodes.file.jdbc.FileWriter;
import com.zenriza.engine.actionCodes.file.jdbc.FixedWriter;
import com.zenriza.engine.actionCodes.file.jdbc.VariableWriter;
import com.zenriza.engine.actionCodes.jdbc.SimpleJdbcActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.actionCodes.utils.IndyContentHandler;
import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;
import com.zenriza.engine.actionCodes.xml.unload.AnalyzeContentHandler;
import com.zenriza.engine.actionCodes.xml.unload.XmlContainer;
import com.zenriza.engine.actionCodes.xml.unload.XmlField;
import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;
import com.zenriza.engine.core.actionCodes.convert.JdbcConverter;
import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;
import com.zenriza.engine.core.common.CommonUtils;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.zenriza.runtime.json.impl.JsonXmlReaderV1;
import com.zenriza.runtime.xml.internal.XmlSplitter;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The per-worker Instance objects, the shared input list and the inner handlers all read the
 * configuration fields that prepare sets, so prepare must run before executeSimpleCode.
 */
public class XmlToJdbcActionCodeI  extends SimpleJdbcActionCodeTypeI {

	/**
	 * Parameter naming the element under which field paths are resolved; prepare turns a value
	 * such as ROOT into //ROOT/ and keeps the default // unchanged.
	 */
	private static final String 		PARAM_XML_SUPER_ROOT_NAME = "SUPER_ROOT_NAME";

	// log
	private boolean 					handleStatisticAndLog = true;

	// parameters
	private InputStream					isDescriptor;
	/**
	 * Folder JdbcToXmlActionCodeLog under the core temporary folder, created in prepare and handed
	 * to XmlSplitter when SPLIT_PATH is set.
	 */
	private File						temporaryFolder;
	/**
	 * Either // or //name/, prefixed to every placeholder path in prepareStatement and given to
	 * each AnalyzeContentHandler.
	 */
	private String 						superRoot;
	/**
	 * When false, an element that appears gets an empty value even without text, and xsi:nil sets
	 * it back to null; when true, neither of these happens.
	 */
	private Boolean 					emptyElementAsNull ; 
	/**
	 * Input charset name; prepare stores null for a missing or empty value, and the parser then
	 * reads raw bytes instead of a decoded reader.
	 */
	private String 						encoding;
	/**
	 * Set for JSON input, where the first element name the reader reports is replaced by the
	 * descriptor's first element name.
	 */
	private boolean 					dontControlFirstLevel = false;
	/**
	 * Scale for generated keys: 1 with one worker, 1000 with several, so that key = position *
	 * multiplicator + instanceId keeps the rows of different workers apart.
	 */
	int									multiplicator = 1;
	
	/**
	 * Supplies the parser provider given to each AnalyzeContentHandler; loaded from
	 * DATA_TYPE_PROVIDER, or an XmlDataTypeProvider by default.
	 */
	private AbstractDataTypeConverter	dataTypeProvider;

	/**
	 * Inline input from IN_CONTENT; when non-empty it is the only resource and IN_FILE_NAME is not
	 * read.
	 */
	private String						inputContent;
	/**
	 * Path or wildcard pattern of input files; a <tempDir> prefix is resolved to the core
	 * temporary folder in prepare.
	 */
	private String						inputFile;
	/**
	 * When set, each input that failed and has a file is copied into this folder under its own
	 * file name.
	 */
	private String						errorDir;	
	/**
	 * Default true; executeSimpleCode throws when no input is found and this is true.
	 */
	private Boolean						failsIfNoFile;
	
	/**
	 * Optional XMLReader implementation; naming JsonXmlReaderV1 also sets isJson.
	 */
	private String						xmlReaderClass;

	/**
	 * Properties parsed from FILE_EXPORT_PROPERTIES; prepareFileStatement reads them, and it runs
	 * only when enableFileExport is true.
	 */
	private Properties					fileExportProperties;
	/**
	 * Taken from the enable property; when true, rows go to files through FileWriter statements
	 * instead of the JDBC connection.
	 */
	private boolean						enableFileExport;
	
	/**
	 * Fixes the action type to INSERT and sets bNullCodeAllowed to false before any parameter is
	 * read.
	 */
	public XmlToJdbcActionCodeI() {
		super("Java Jdbc to Xml Class"); //$NON-NLS-1$
		sqlActionType = "INSERT"; //$NON-NLS-1$
		bNullCodeAllowed = false;
	}
	
	/**
	 * NB_WRITER, the upper bound on workers; see computeThreadNumber.
	 */
	private Integer			nbParallelizedStatement = 1;
	/**
	 * SPLIT_NB_ELEMENT, passed to XmlSplitter together with SPLIT_PATH.
	 */
	private Integer			splitNbElement;
	
	public void read() throws SAXException, IOException, EngineExceptionI {    	
	}
    
	/**
	 * Builds the default reader. Namespace awareness is needed because WriteContentHandler matches
	 * on local names and attribute URIs. External general and parameter entities, external DTD
	 * loading and validation are all turned off.
	 */
	private XMLReader createSaxReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		return parser.getXMLReader();
	}
    
	/**
	 * Reads every parameter into fields and returns the value of prepareBatchSize.
	 * OVERRIDE_ACTION_PARAMETERS is applied first and cleared at the end, so the overrides cover
	 * the reads made in between. sourceRSet may be null, as prepareSimpleExecuteCode passes it.
	 */
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
        int         	ret = 0;

        // The override text is parsed as java.util.Properties; a load failure is only logged, and
        // the normal parameters are still read.
        String          overload = getLocalStringBindedParameter(sourceRSet, "OVERRIDE_ACTION_PARAMETERS", null); //$NON-NLS-1$
        if (overload != null) {
        	Properties prop = new Properties();
        	try {
				prop.load(new ByteArrayInputStream(overload.getBytes()));
            	fillOverLoadParameters(prop);
			} catch (IOException e) {
				logger.error("Failed to overload properties", e); //$NON-NLS-1$
			}
        }
                
        // The connection is prepared before prepareBatchSize and before executeSimpleCode builds
        // any statement.
        prepareConnection();
        
    	ret = prepareBatchSize(sourceRSet);	

    	// hold the descriptor Data       
        isDescriptor = new ByteArrayInputStream(actionTxtCode.getBytes(StandardCharsets.UTF_8));
                
        inputContent = getLocalStringBindedParameter(sourceRSet, "IN_CONTENT", null);
        // Inline content takes precedence; otherwise IN_FILE_NAME is read.
        if (inputContent == null || inputContent.isEmpty()) {
	        inputFile = getLocalStringBindedParameter(sourceRSet, "IN_FILE_NAME"); //$NON-NLS-1$
	        // The nine characters of <tempDir> are cut off, so <tempDir>in/a.xml becomes the temp
	        // folder, a separator and in/a.xml; the temp folder is created if missing.
	        if (inputFile.startsWith("<tempDir>")) { //$NON-NLS-1$
	        	String tempFolder  = getStringParameter(runtimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER);
	        	File localTempFolder = new File(tempFolder);
	        	if (!localTempFolder.exists()) {
	                	localTempFolder.mkdirs();
	            }
	        	inputFile = tempFolder + File.separator + inputFile.substring(9);
	        } 
        }
        
        // This tempFolder is also the base for a relative base64 extract directory below.
        String tempFolder  = getStringParameter(runtimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER);
    	temporaryFolder = new File(tempFolder + "/JdbcToXmlActionCodeLog"); //$NON-NLS-1$
    	if (!temporaryFolder.exists()) {
    		temporaryFolder.mkdirs();
    	}
                
    	superRoot =  getLocalStringBindedParameter(sourceRSet, PARAM_XML_SUPER_ROOT_NAME, "//"); //$NON-NLS-1$
    	superRoot = superRoot.equals("//") ? superRoot : "//" + superRoot + "/" ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        emptyElementAsNull = this.getLocalBooleanBindedParameter(sourceRSet,  "EMPTY_ELEMENT_AS_NULL", false);  //$NON-NLS-1$
        // An empty IN_FILE_ENCODING is turned into null, so the worker's encoding test sees only
        // real names.
        encoding = getLocalStringBindedParameter(sourceRSet, "IN_FILE_ENCODING", null);  //$NON-NLS-1$
        if (encoding != null) {
        	if (encoding.isEmpty()) {
        		encoding = null;
        	}
        }
        
    	errorDir = getLocalStringBindedParameter(sourceRSet, "ERROR_DIR", null);  //$NON-NLS-1$
        
        // The provider class is loaded from the named module's class loader when
        // DATA_TYPE_PROVIDER_MODULE is set, otherwise from this class's loader, and is built with
        // its no-argument constructor; any failure becomes an EngineExceptionI naming the class.
        String dataTypeProviderClassName = getLocalStringBindedParameter(sourceRSet, "DATA_TYPE_PROVIDER", null);  //$NON-NLS-1$
        if (dataTypeProviderClassName != null) {
			try {
				ClassLoader cl;
				String dataTypeProviderModule = getLocalStringBindedParameter(sourceRSet, "DATA_TYPE_PROVIDER_MODULE", null);    
				if (dataTypeProviderModule != null) {	    			
					cl = ClassLoaderServiceProvider.instance().getClassLoader(dataTypeProviderModule, dataTypeProviderClassName);  
				} else { 
					cl = this.getClass().getClassLoader();  
				}
				Class<AbstractDataTypeConverter> clazz = (Class<AbstractDataTypeConverter>) cl.loadClass(dataTypeProviderClassName);
				dataTypeProvider = clazz.newInstance();
			} catch (Exception e) {
				throw new EngineExceptionI(Messages.getString("XmlToJdbcActionCodeI.0") + dataTypeProviderClassName, e); //$NON-NLS-1$
			} 
        } else {
        	dataTypeProvider =  new XmlDataTypeProvider();    	
        }
        
        // Honored only with an XmlDataTypeProvider; a relative directory such as bin becomes
        // tempFolder/bin and is created before it is set on the provider.
        String extractBase64BinaryDirectory = getLocalStringBindedParameter(sourceRSet, "BASE_64_BINARIES_EXTRACT_DIRECTORY", null);
        if (extractBase64BinaryDirectory != null && dataTypeProvider instanceof XmlDataTypeProvider) {
        	if (!new File(extractBase64BinaryDirectory).isAbsolute()) {
        		extractBase64BinaryDirectory = tempFolder + File.separator + extractBase64BinaryDirectory;
        	}
        	new File(extractBase64BinaryDirectory).mkdirs();
        	((XmlDataTypeProvider) dataTypeProvider).setExtractBase64BinaryPath(extractBase64BinaryDirectory);
        } 
        
        failsIfNoFile = getLocalBooleanBindedParameter(sourceRSet,"FAILS_IF_NO_FILE", true); 
             
        // USE_JSON_FORMAT drives jsonFile, which causes first-level renaming and the removal of @
        // in placeholders, while isJson is set only by the reader class; both go to
        // AnalyzeContentHandler.
        jsonFile = getLocalBooleanBindedParameter(sourceRSet,"USE_JSON_FORMAT", false);  
        xmlReaderClass = getLocalStringBindedParameter(sourceRSet, "XML_READER_CLASS", null);
        xmlReaderModule = getLocalStringBindedParameter(sourceRSet, "XML_READER_CLASS_MODULE", null);
        if (JsonXmlReaderV1.class.getName().equals(xmlReaderClass)) {
        	isJson = true;
        }

        if (jsonFile) {
        	this.dontControlFirstLevel = true;
        }

        // The enable flag defaults to false, so giving the properties alone does not switch to
        // file export; unlike the override text, a parse failure here is fatal.
        String fileExportPropertiesValue = getLocalStringBindedParameter(sourceRSet, "FILE_EXPORT_PROPERTIES", null); //$NON-NLS-1$
		if (fileExportPropertiesValue != null) {
        	fileExportProperties = new Properties();  
			try {
				fileExportProperties.load(new ByteArrayInputStream(fileExportPropertiesValue.getBytes()));
            	enableFileExport = Boolean.valueOf(fileExportProperties.getProperty("enable", "false")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				throw new EngineExceptionI(e);
			}
        }
        // NB_WRITER and SPLIT_NB_ELEMENT both default to 1; a null SPLIT_PATH means no splitting.
        nbParallelizedStatement = (Integer) this.getLocalIntegerBindedParameter(sourceRSet, "NB_WRITER", 1);  //$NON-NLS-1$
        splitNbElement = (Integer) this.getLocalIntegerBindedParameter(sourceRSet, "SPLIT_NB_ELEMENT", 1);  //$NON-NLS-1$
        splitPath = getLocalStringBindedParameter(sourceRSet, "SPLIT_PATH", null); //$NON-NLS-1$

        // A value still starting with ${ counts as unset; otherwise the hook initializer is bound
        // to this action and reports statistics through handleStatistic.
        String       streamHookOneValue = getLocalStringBindedParameter(sourceRSet, "STREAM_HOOK_01", null); //$NON-NLS-1$
        if (streamHookOneValue != null && ! streamHookOneValue.startsWith("${")) { //$NON-NLS-1$
        	osti = new JdbcToXmlActionCodeI.OutputStreamTransformerInitalizer();
        	osti.init(streamHookOneValue, this, engineContext, false, this::handleStatistic, null); 
        } else {
        	osti = null;
        }
        // OUT_FILE_NAME, when set, makes each input be copied to that file before parsing;
        // ATTRIBUTE_NULL_VALUE_REPLACEMENT is the attribute value that is read as null.
        outFile = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_NAME", null);  //$NON-NLS-1$
        attributeNullValueReplacement = getLocalStringBindedParameter(sourceRSet, "ATTRIBUTE_NULL_VALUE_REPLACEMENT", null);  //$NON-NLS-1$
        
        // Paired with fillOverLoadParameters above; every parameter read in prepare sits between
        // the two calls.
        clearOverLoadParameters();
		return ret;
	}
	/**
	 * Stream hook from STREAM_HOOK_01, or null; when present, each worker passes its input through
	 * streamHookOne.start.
	 */
	private JdbcToXmlActionCodeI.OutputStreamTransformerInitalizer osti;
	 /**
	  * OUT_FILE_NAME, or null when inputs are parsed directly.
	  */
	 private String   outFile;
	 // The workers share OUT_FILE_NAME, so each one holds it from its copy to the end of its parse.
	 private final java.util.concurrent.locks.ReentrantLock outFileLock = new java.util.concurrent.locks.ReentrantLock();
	 /**
	  * Module whose class loader supplies xmlReaderClass; used only together with a non-empty
	  * class name.
	  */
	 private String xmlReaderModule;
    /**
     * Attribute value that WriteContentHandler stores as null instead of as text.
     */
    private String attributeNullValueReplacement;
    
	// parameters and not parameters but that's the way it is
	static String xsiUri = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

	static final String 		PARAM_WRITE_XML_DECLARATION	= "WRITE_XML_DECLARATION"; //$NON-NLS-1$
	static final String 		PARAM_XML_VERSION 			= "WRITE_XML_VERSION"; //$NON-NLS-1$
	static final String 		PARAM_XML_OUTPUT_FACTORY 	= "XML_FACTORY_CLASS_NAME"; //$NON-NLS-1$

	int 							fetchSize;
	
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);	    	
	}

    /**
     * Per source row, prepares from that row and then runs the whole load; the return value is
     * always 0.
     */
    public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws InterruptedException, EngineExceptionI, SQLException {
    	prepare(sourceRSet);
    	executeSimpleCode();
    	return 0;
    }
	
	/**
	 * Runs the parent's finalization first. It then finishes every container statement of each
	 * instance, adding the returned row counts, and logs the element, attribute and size totals.
	 * Last, it closes the connection when it auto-commits and publishes statistics
	 * unconditionally.
	 */
	@Override
	public int finalizeExecuteCode() throws EngineExceptionI {
		int ret = 0;
		ret = super.finalizeExecuteCode();
		for (Instance sub: instances) {
			for (XmlContainer container : sub.sch.allContainers()) {
				// finalizeStatement receives the instance's line count, the same counter that
				// write increments for each row.
				sub.sqlNbRows += finalizeStatement(sub.totalLines, ((Instance.InstanceXmlContainer)container).ps);
			}
		    
		    debugLog("finalizeExecuteCode", "Nb Elements: " + sub.totalElements, runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO); //$NON-NLS-1$ //$NON-NLS-2$
		    debugLog("finalizeExecuteCode", "Nb Attributes: " + sub.totalAttributes, runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO); //$NON-NLS-1$ //$NON-NLS-2$
		    debugLog("finalizeExecuteCode", "In File size: " + sub.totalSize, runtimeContext.LOG_LEVEL1, runtimeContext.LOG_INFO); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (isTransactionAutoCommit()) {
			closeConnection(connectionName, sqlTransName, sqlTransType,true);
		}
	    handleStatistics(true);
	    return ret;
	}
	
	/**
	 * Parses the descriptor nb times, once per worker, so that each Instance owns a separate node
	 * tree, fields and statements. With one worker the stream is parsed directly. With more, the
	 * whole input is first copied into memory and each pass reads its own ByteArrayInputStream
	 * over those bytes.
	 */
	public void buildMemoryTree(InputStream input, int nb) throws EngineExceptionI {
		try { 
		    byte[] readBytes = null;
		    XMLReader saxReader = createSaxReader();
		    for (int i = 0; i < nb; i++) {
		    	
		    	InputStream is = null;
		    	if (nb == 1) {
		    		is = input;		    		
		    	} else {
		    		if (i == 0) {
		    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    			IOUtils.copy(input, baos);
		    			readBytes = baos.toByteArray();
		    		} 
		    	}
		    	if (is == null) {
		    		is = new ByteArrayInputStream(readBytes);
		    	}
		    	// Instances are added in order, so instanceId equals the index in instances, from
		    	// 0 to nb - 1.
		    	Instance sub = new Instance();
		    	instances.add(sub);
		    	sub.instanceId = i;
		    	sub.inserts = new HashMap<>();
			    // Handler that builds the node tree and also collects query text. An insert
			    // element is not passed to the tree; its datastore attribute joined to
			    // superRootName becomes the key under which the following text is stored.
			    // executeSimpleCode later looks that key up by container path.
			    sub.sch = new AnalyzeContentHandler(superRoot, dataTypeProvider.getParserProvider(), jsonFile, isJson) {
			    	private String currentContainer;

					@Override
					public void startElement(
							String nameSpaceURI,
							String localName,
							String rawName,
							Attributes attributs) throws SAXException {
						// An insert element returns before super.startElement, so it creates no
						// node.
						if (localName.equals("insert")) { //$NON-NLS-1$
							for (int index= 0 ; index < attributs.getLength(); index ++) {
								if (attributs.getQName(index).equals("datastore")) { //$NON-NLS-1$
									currentContainer = this.superRootName + attributs.getValue(index);
								}
							}
							return;
						}
						super.startElement(nameSpaceURI, localName, rawName, attributs);
					}
					   
					// The factories return the Instance's own subclasses, which executeSimpleCode
					// and WriteContentHandler cast back to.
					@Override
					public XmlContainer createNewContainer() {
						return sub.createNewContainer();
					}

					@Override
					public XmlField createNewField() {
						return sub.createNewField();
					}

					/* (non-Javadoc)
					 * @see com.zenriza.engine.actionCodes.utils.IndyContentHandler#characters(char[], int, int)
					 */
					@Override
					public void characters(char[] ch, int start, int end) throws SAXException {
						// The third SAX argument is a length; SAX may split one text into several
						// calls, which appendToInsert concatenates.
						if (currentContainer != null) {
							sub.appendToInsert(currentContainer, new String(ch, start, end));
						}
						super.characters(ch, start, end);
					}
					
					// Resolves descriptor functions when WriteContentHandler meets their node.
					// Node functions read the function node's parent and yield null if a link on
					// the way is missing. File functions need a current file and read
					// sub.resource, which the worker sets from popResource before each parse.
					@Override
					public Callable<String> getInternalFunctionHelper(final String name, final AnalyzeContentHandler.Node node) {
					   return new Callable<String>() {
				            public String call() throws Exception {
								if (name.equals("nodeLocalName")) { //$NON-NLS-1$
									try {
										return node.parent.currentName;
									} catch (NullPointerException ex) {
									}
								} else if (name.equals("nodePath")) { //$NON-NLS-1$
									try {
										return node.parent.getPath();
									} catch (NullPointerException ex) {
									}
								} else if (name.equals("nodeLocalPosition")) { //$NON-NLS-1$
									try {
										return String.valueOf(node.parent.getPosition());
									} catch (NullPointerException ex) { }
								} else if (name.equals("nodeAbsolutePosition")) { //$NON-NLS-1$
									try {
										return String.valueOf(node.parent.getAbsolutePosition());
									} catch (NullPointerException ex) { }
								} else if (name.equals("nodeUUID")) { //$NON-NLS-1$
									// A new random UUID on every call.
									return UUID.randomUUID().toString();
								} 

								// Without a current resource or file, every remaining name returns
								// null.
								if (sub.resource == null || sub.resource.file == null) {
									return null;
								} else if (name.equals("fileSequenceNumber")) { //$NON-NLS-1$
									return String.valueOf(sub.resource.sequenceNumber);
								} else if (name.equals("fileParentName")) { //$NON-NLS-1$
									return sub.resource.file.getParentFile().getName();
								} else if (name.equals("fileParentPath")) { //$NON-NLS-1$
									return sub.resource.file.getParent();
								} else if (name.startsWith("file")) { //$NON-NLS-1$
									Method method = File.class.getMethod("get" + name.substring(4)); //$NON-NLS-1$
									if (method != null) {
										Object o = method.invoke(sub.resource.file);
										if (o != null) {
											return o.toString();
										}
									}
								} else if (name.equals("stringContent") || name.equals("binaryContent")) { //$NON-NLS-1$ //$NON-NLS-2$
									String fileContent = null;
									String contentEncoding = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8.toString() : encoding;
									try (InputStream fileIs = new FileInputStream(sub.resource.file)) {
										ByteArrayOutputStream fileBaos = new ByteArrayOutputStream();
										IOUtils.copy(fileIs, fileBaos);
										fileContent = name.equals("stringContent") ? new String(fileBaos.toByteArray(), contentEncoding) : DatatypeConverter.printBase64Binary(fileBaos.toByteArray()); //$NON-NLS-1$
									} 
									return fileContent;
								}
								return null;
				            }};
					}
					
				};
		        // One reader serves every pass, each with its own handler.
		        saxReader.setContentHandler(sub.sch);
		        // The mark taken before parsing lets a mark-supporting stream be rewound
		        // afterwards, leaving it at its start.
		        is.mark(Integer.MAX_VALUE);
				saxReader.parse(new InputSource(is));		    
	            // this will be used only in case of multiple threads
				if (is.markSupported()) {
					is.reset();
				} 
		    }
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}
	/**
	 * State of one worker: its descriptor tree and handler, the query text per container, the
	 * current input, its thread, and the counters that handleStatistics sums.
	 */
	class Instance  {
	  
		/**
		 * Input currently parsed, set from popResource and read by the file functions.
		 */
		Resource2					resource ;
		private int 				totalElements;
		private int 				totalTexts;
		private int 				totalAttributes;
		/**
		 * Sum of input sizes; popResource gives the size only with the first stream of a file, so
		 * a split file is counted once.
		 */
		long 						totalSize = 0l;
		private int 				totalFile;
		private int 				sqlNbRows;
	    /**
	     * Rows sent so far, incremented before each executeStatement and passed to
	     * finalizeStatement.
	     */
	    private int					totalLines; 
	    
	    int instanceId;
	    Thread thread;
	    private AnalyzeContentHandler 			sch;

	    /**
	     * Query text per key superRootName + datastore, filled while the descriptor is parsed.
	     */
	    private HashMap<String, StringBuilder> inserts;
	    
		void appendToInsert(String insertKey, String value) {
			inserts.computeIfAbsent(insertKey, k -> new StringBuilder()).append(value);
		}
	
		public XmlContainer createNewContainer() {
			return new InstanceXmlContainer();
		}
	
		public WriteContentHandler createWriteContentHandler() {
			return new WriteContentHandler() ;
		}
	
		/**
		 * Handler for the data pass: currentNode walks the descriptor tree in step with the data,
		 * going to a child node on each start tag and back to the parent on each end tag.
		 * currentNode must be set to the tree root before each parse, as the worker does.
		 */
		public class WriteContentHandler extends IndyContentHandler {
		    AnalyzeContentHandler.Node         currentNode;

			@Override
			public void endDocument() throws SAXException {
			}
		   
			/**
			 * textDone tracks an element's own text: null before any text, false while collecting,
			 * and true once a child element has started. So text after a child, such as the y in
			 * <a>x<b/>y</a>, is ignored. A null value is made empty before appending, and each
			 * call counts in totalTexts.
			 */
			@Override
			public void characters(char[] ch, int start, int end) throws SAXException {
				totalTexts ++;
				InstanceXmlField field = (InstanceXmlField)currentNode.field;
				if (currentNode.textDone == null) {
					currentNode.textDone = false;
				}
				if (Boolean.FALSE.equals(currentNode.textDone)) {
					if (field != null) {
			            if (field.getCurrentvalue().isNull()) {
			                field.getCurrentvalue().setToEmpty();
			            }
			            field.getCurrentvalue().append(ch, start, end);
			         }
				} 
			}
		
		    /**
		     * The flag lives on the handler, which a worker keeps for all its inputs, so only the
		     * first start tag this handler sees is renamed.
		     */
		    boolean neverReadFirstElement = true;
			@Override
			public void startElement(String nameSpaceURI, String localName,
				      String rawName, Attributes attributs) throws SAXException {
				//set text done
				if (currentNode.textDone != null && currentNode.textDone == false) {
					currentNode.textDone = true;
				}
				if (dontControlFirstLevel && neverReadFirstElement) {
					neverReadFirstElement = false;
					// for json file we may have no root element
					localName = sch.getFirstElementName();
				}
				// Moves to the child node matching this name and counts the occurrence on it.
				currentNode = currentNode.getLocalNode(false,localName,false);
				currentNode.incrPosition();
				totalElements++;
				// With emptyElementAsNull false, <a/> binds an empty string; with true, the field
				// keeps its current value, which write resets to null after each row.
				if (currentNode.field != null && !emptyElementAsNull) {
		            currentNode.field.getCurrentvalue().setToEmpty();
				}
				// Attributes are keyed by local name, with xsi: added for the schema-instance
				// namespace. A matching field node gets the value, or null when the value equals
				// attributeNullValueReplacement.
				for (int index= 0 ; index < attributs.getLength(); index ++) {
					totalAttributes++;
					String name = attributs.getLocalName(index);
					String uri = attributs.getURI(index);
					if (uri != null) {
						if (uri.equals(xsiUri)) {
							// xsi:nil applies to the element's own field, and only when
							// emptyElementAsNull is false.
							if (Boolean.FALSE.equals(emptyElementAsNull) && name != null) {
								if (name.equals("nil") && currentNode.field != null) { //$NON-NLS-1$
									currentNode.field.getCurrentvalue().setToNull();
								}
							}
							name = "xsi:" + name;  //$NON-NLS-1$
						}
					}
				
					AnalyzeContentHandler.Node fieldNode = currentNode.getLocalNode(true,name, false);
					XmlField field = (fieldNode != null) ? fieldNode.field : null;
					if (field != null) {
						fieldNode.incrPosition();
	        			String attrValue = attributs.getValue(index);
						if (attributeNullValueReplacement != null && attributeNullValueReplacement.equals(attrValue)) {
							field.getCurrentvalue().setToNull();
						} else {
	        				field.getCurrentvalue().setValue(attrValue);
	        			}
					}
				}

				// Function nodes run after attributes are set; a null result keeps the current
				// value, and an exception is only logged.
				for (AnalyzeContentHandler.Node n : currentNode.getFunctions()) {
					try {
						String result = n.function.call();
						if (result != null) {
							n.field.getCurrentvalue().setValue(result);
						}
					} catch (Exception e) {
						logger.error("unexpected", e); //$NON-NLS-1$
					}
				}
				
			}
	
			/**
			 * Ending a container element writes its row at once, so the rows of nested containers
			 * are written before the row of the element that holds them.
			 */
			@Override
			public void endElement(String nameSpaceURI, String localName, String rawName)
				throws SAXException {
				currentNode.textDone = null;
				XmlContainer datastore = currentNode.container;
				if (datastore != null) {
					try {
                        ((InstanceXmlContainer)datastore).write();
                    } catch (EngineExceptionI e) {
                        // executeSimpleCode recognizes this message and unwraps the
                        // EngineExceptionI again.
                        throw new SAXException("INTERNAL_FOR_SAX", e); //$NON-NLS-1$
                    }
				} 
				currentNode.clearPosition();
				currentNode = currentNode.parent;
			}
		}
	
		public XmlField createNewField() {
			return new InstanceXmlField();
		}
	
	
		/**
		 * Field bound into its container's statement; a field named in several placeholders has
		 * one FieldInfoCache per parameter index.
		 */
		final class InstanceXmlField extends XmlField {

			/**
			 * Parameter index with its JDBC type, looked up once from ParameterMetaData on first
			 * write; OTHER when metadata is missing or the lookup fails.
			 */
			final class FieldInfoCache {
				public FieldInfoCache(int pos) {
					position = pos;
				}
				int position;
				int targetType = java.sql.Types.OTHER;
				boolean typeIsSet = false;
			}

			protected List<FieldInfoCache> positions =new ArrayList<FieldInfoCache>();
			boolean targetColTypeSet = false;
		
			/**
			 * Parses the text with the field's parser when there is one, and otherwise binds the
			 * string; a null value binds null. The same object goes to every parameter index of
			 * the field.
			 */
			public void write(Value value) throws EngineExceptionI, SQLException {
				Object readValue = null;
				PreparedStatement ps = ((InstanceXmlContainer)parent).ps.getPreparedStatement();
				if (getParser() != null &&  ! value.isNull()) {
					readValue = getParser().doParse(value.toString());
				} else if (! value.isNull()) {
					readValue = value.toString();
				} else {
					readValue = null;
				}	  
				for (FieldInfoCache position : positions) {
					// Done once per index: later writes reuse the type even when the lookup
					// failed.
					if (position.typeIsSet == false) {
						if (((InstanceXmlContainer)parent).metadata != null) {
							
							try {
								position.targetType = (((InstanceXmlContainer)parent).metadata).getParameterType(position.position);
							} catch (Exception e) {
								// failed to get meta data. Let the engine find the best;
								position.targetType = java.sql.Types.OTHER;
							}
						} 
						position.typeIsSet = true;
					}
					if (getParser() != null) {
						JdbcConverter.setJavaObjectToJdbc(ps, position.targetType, position.position, readValue, getParser(),converter);
					} else {
						JdbcConverter.setJavaObjectToJdbc(ps, position.targetType, position.position, readValue,converter);
					}
				}
			}
		}
		
	    /**
	     * Container for one row type: holds the query text taken from the descriptor, the
	     * statement prepared from it, and its parameter metadata.
	     */
	    final class InstanceXmlContainer extends XmlContainer {
		  
		    /**
		     * Null when the query has no placeholders, in which case write returns at once.
		     */
		    WrappedPreparedStatement 	ps;
		    String   query;
		    
	        /**
	         * parameters
	         */
	        private ParameterMetaData   metadata;
	
			/**
			 * Builds a file-backed statement in place of a JDBC one. Columns list stb_parent_key
			 * and stb_key when present, then each field once per parameter index, typed from its
			 * parser. Example: a key, a parent key and a field bound twice give indexes 1, 2, 3
			 * and 4.
			 */
			public PreparedStatement prepareFileStatement(boolean hasPk, boolean hasFk) throws EngineExceptionI, SQLException { 
				
				// Defaults: delimited format, a [objectName].dat mask, space padding, a comma
				// separator, newline rows, a queue of 1000, and the global date format for dates
				// and timestamps.
				String fileFormat = nullIfEmpty(fileExportProperties.getProperty("fileFormat"), "delimited");  //$NON-NLS-1$ //$NON-NLS-2$
				String objectMask = nullIfEmpty( fileExportProperties.getProperty("fileMask"), "[objectName].dat"); //$NON-NLS-1$ //$NON-NLS-2$
				String numericPadChar = nullIfEmpty(fileExportProperties.getProperty("numericPadChar"), " "); //$NON-NLS-1$ //$NON-NLS-2$
				String strTimestampFormat = nullIfEmpty(fileExportProperties.getProperty("timestampFormat"), runtimeContext.GLOBAL_DATE_FORMAT); //$NON-NLS-1$
				String localeLanguage = nullIfEmpty(fileExportProperties.getProperty("localeLanguage"), null); //$NON-NLS-1$
				DecimalFormatSymbols dfs;

				// An unusable language falls back to the default symbols.
				if (localeLanguage != null) {
					try {
						dfs = new DecimalFormatSymbols(new Locale(localeLanguage));
					} catch (Exception e) {
						dfs = new DecimalFormatSymbols();
					}
				} else {
					dfs = new DecimalFormatSymbols();
				}
				String  numericSeparatorChar = nullIfEmpty(fileExportProperties.getProperty("numericDecimalSeparator"), null); //$NON-NLS-1$
				if (numericSeparatorChar != null) {
					// Only the first character of a separator property is used.
					dfs.setDecimalSeparator(numericSeparatorChar.toCharArray()[0]);
				}
				DecimalFormat decimalFormat;
				String  numericGroupingChar = nullIfEmpty(fileExportProperties.getProperty("numericGroupingSeparator"), null); //$NON-NLS-1$
				// Grouping is used only when a grouping separator is given.
				if (numericGroupingChar != null) {
					if (numericGroupingChar.length() > 0) { // if null => default => not set else set to an empty char
						dfs.setGroupingSeparator(numericGroupingChar.toCharArray()[0]);
					}
					decimalFormat = new DecimalFormat("",dfs);  //$NON-NLS-1$
					decimalFormat.setGroupingUsed(true);
				} else {
					decimalFormat = new DecimalFormat("",dfs); //$NON-NLS-1$
					decimalFormat.setGroupingUsed(false);
				}
				// Parsed numbers come back as BigDecimal.
				decimalFormat.setParseBigDecimal(true);
				
				String  stringPadChar = nullIfEmpty(fileExportProperties.getProperty("stringPadChar"), " "); //$NON-NLS-1$ //$NON-NLS-2$
				String  fileEncoding = nullIfEmpty(fileExportProperties.getProperty("fileEncoding"), null); //$NON-NLS-1$
				String  strDateFormat = nullIfEmpty(fileExportProperties.getProperty("dateFormat"), runtimeContext.GLOBAL_DATE_FORMAT); //$NON-NLS-1$
				String  strTimeFormat = fileExportProperties.getProperty("timeFormat"); //$NON-NLS-1$
				boolean booleanAsNumeric = Boolean.parseBoolean(fileExportProperties.getProperty("booleanAsNumeric")); //$NON-NLS-1$
				boolean addRecordNumber = Boolean.parseBoolean(fileExportProperties.getProperty("addRecordNumber")); //$NON-NLS-1$
				String stringDelimiter = nullIfEmpty(fileExportProperties.getProperty("stringDelimiter"), null); //$NON-NLS-1$
				String fieldSep = nullIfEmpty(fileExportProperties.getProperty("fieldSeparator"), ","); //$NON-NLS-1$ //$NON-NLS-2$
				int xmlQueueSize = Integer.parseInt(nullIfEmpty(fileExportProperties.getProperty("queueSize"), "1000")); //$NON-NLS-1$ //$NON-NLS-2$
				String rowSeparator = nullIfEmpty(fileExportProperties.getProperty("rowSeparator"), "\n") ; //$NON-NLS-1$
				String nullValueRemplacement = nullIfEmpty(fileExportProperties.getProperty("nullValueReplacement"), null); //$NON-NLS-1$
				String stringDelimiterReplacment = nullIfEmpty(fileExportProperties.getProperty("stringDelimiterReplacement"), null); //$NON-NLS-1$
				String fieldSeparatorReplacement = nullIfEmpty(fileExportProperties.getProperty("fieldSeparatorReplacement"), null); //$NON-NLS-1$
				String rowSeparatorReplacement = nullIfEmpty(fileExportProperties.getProperty("rowSeparatorReplacement"), null); //$NON-NLS-1$
				boolean rowSepOnLastRow = Boolean.parseBoolean(fileExportProperties.getProperty("rowSepOnLastRow")); //$NON-NLS-1$
				
                FileWriter vw;
                // Any format other than delimited or fixed is rejected.
                if (fileFormat.equals("delimited")) { //$NON-NLS-1$
                	vw = new VariableWriter(runtimeContext, booleanAsNumeric, strTimestampFormat, strDateFormat, strTimeFormat, decimalFormat, stringDelimiter, addRecordNumber, fieldSep, nullValueRemplacement, stringDelimiterReplacment, rowSeparator, false, fieldSeparatorReplacement, rowSeparatorReplacement);
                } else if (fileFormat.equals("fixed")) { //$NON-NLS-1$
                	vw =  new FixedWriter(runtimeContext, decimalFormat, numericPadChar, stringPadChar, strTimestampFormat, strDateFormat, strTimeFormat, booleanAsNumeric, addRecordNumber);
                } else {
                    throw new EngineExceptionI("Error file format: " + fileFormat + " is not supported"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                List<FieldInfo> fieldInfosList = new ArrayList<>();
                int i = 0;
                if (hasPk) {
                	if (hasFk) {
                		fieldInfosList.add(new FieldInfo("stb_parent_key", java.sql.Types.INTEGER, i + 1 , 0, 0, 0)); //$NON-NLS-1$
                		i++;
                	} 
                	fieldInfosList.add(new FieldInfo("stb_key", java.sql.Types.INTEGER, i + 1 , 0, 0, 0)); //$NON-NLS-1$
            		i++;
                }
                for (XmlField field : fields) {
                	for (int k = 0; k < ((InstanceXmlField)field).positions.size(); k ++ ) {
                		if (field.getParser() instanceof AbstractParser.AbstractBooleanParser) { 
                    		fieldInfosList.add(new FieldInfo(field.getName(), java.sql.Types.BOOLEAN, i + 1 , 0, 0, 0));
                		} else if (field.getParser() instanceof AbstractParser.AbstractDoubleParser) { 
                    		fieldInfosList.add(new FieldInfo(field.getName(), java.sql.Types.DOUBLE, i + 1 , 0, 0, 0));
                		} else if (field.getParser() instanceof AbstractParser.AbstractFloatParser) { 
                    		fieldInfosList.add(new FieldInfo(field.getName(), java.sql.Types.FLOAT, i + 1 , 0, 0, 0));
                		} else if (field.getParser() instanceof AbstractParser.AbstractBigDecimalParser) { 
                    		fieldInfosList.add(new FieldInfo(field.getName(), java.sql.Types.DECIMAL, i + 1 , 0, 0, 0));
                		} else {
                    		fieldInfosList.add(new FieldInfo(field.getName(), java.sql.Types.VARCHAR, i + 1 , 0, 0, 0));
                		}
                		i++;
                	}
                }

                FieldInfo[] fieldInfos = new FieldInfo[fieldInfosList.size()];
                fieldInfos = fieldInfosList.toArray(fieldInfos);

                Writer writer;
    			try {
    				// Example: the mask out/[objectName]_[threadId].csv for container ORDERS in
    				// worker 1 gives out/ORDERS_1.csv, so workers write separate files when the
    				// mask holds [threadId]; missing parent folders are created.
    				String fileName = objectMask.replace("[objectName]", name); //$NON-NLS-1$
    				fileName = fileName.replace("[threadId]", instanceId + ""); //$NON-NLS-1$$
	    			File file = new File(fileName);
	    			if (file.getParentFile() != null && !file.getParentFile().exists()) {
	    				file.getParentFile().mkdirs();
	    			}
	    			// Without fileEncoding, the platform default charset is used.
	    			if (fileEncoding != null) {
	    				writer = new OutputStreamWriter(new FileOutputStream(file), fileEncoding);
	    			} else {
	    				writer = new OutputStreamWriter(new FileOutputStream(file));
	    			}
				} catch (IOException e) {
					throw new EngineExceptionI(e);
				}
    			// This local name shadows the container's field; it names the writer after the
    			// calling thread and the container.
    			String name = Thread.currentThread().getName()+"|SubThread." + this.name; //$NON-NLS-1$
    			return vw.createPreparedStatement(new BufferedWriter(writer), fieldInfos, rowSeparator, name, xmlQueueSize, sqlBatchSize, rowSepOnLastRow);
			}
		
			/**
			 * Turns :{path}: placeholders into ? and records, per field, the 1-based parameter
			 * index of each occurrence; an empty :{}: also takes an index. Example: :{}:, :{}:,
			 * :{a}: puts field a at 3. Unknown paths, or paths whose field belongs to another
			 * container, fail the prepare.
			 */
			public 
		    void prepareStatement() throws EngineExceptionI {
				try {
					Pattern pDeb = Pattern.compile(":\\{([^}]*)\\}:"); //$NON-NLS-1$
					Matcher mDeb = pDeb.matcher(query);
					int position = 1;
					while (mDeb.find()) {
						String fieldName = mDeb.group(1);
						if (!fieldName.isEmpty()) {
							// For JSON, @ in a placeholder path is dropped before the lookup.
							if (jsonFile) {
								fieldName = fieldName.replace("@", ""); //$NON-NLS-1$ //$NON-NLS-2$
							}
                            // A path may resolve to several nodes; each must carry a field of this
                            // container.
                            List<AnalyzeContentHandler.Node> nodes = sch.initNode(superRoot + fieldName);
                            for (AnalyzeContentHandler.Node node : nodes) {
                                InstanceXmlField field = (InstanceXmlField)node.field;                              
                                if (field == null) {
                                	throw new EngineExceptionI(Messages.getString("XmlToJdbcActionCodeI.4") + fieldName); //$NON-NLS-1$
                                } else {
	                                if (fields.contains(field)) {
	                                	   field.positions.add(field.new FieldInfoCache(position));
	                                } else {
                                		throw new EngineExceptionI(Messages.getString("XmlToJdbcActionCodeI.5") + fieldName + Messages.getString("XmlToJdbcActionCodeI.6") + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                                }
                                }
                            }
						} 
                        // Incremented for empty placeholders too, which keeps indexes aligned with
                        // the ? marks.
                        position ++;
					}
				
					boolean 	hasParamter = false;
                    for (XmlField field : fields) {
                        hasParamter = true;
                        String stringToReplace = ":\\{" + field.getPath() + "\\}:";  //$NON-NLS-1$ //$NON-NLS-2$
						query = query.replaceAll(Pattern.quote(stringToReplace), "?");  //$NON-NLS-1$
					}
					// An empty :{}: enables generated keys. With a parent, write binds the parent
					// key at 1 and the row key at 2; without one, it binds the row key at 1. So
					// these placeholders must come before field placeholders.
					int pos = query.indexOf(":{}:");   //$NON-NLS-1$
					boolean hasPk = false;
					boolean hasFk = false;
					if (pos > -1) {
						hasParamter = true;
						hasPkFk = true;
						// there is a PK
						hasPk = true;
						query = query.replaceFirst(":\\{\\}:", "?");  //$NON-NLS-1$
						pos = query.indexOf(":{}:");   //$NON-NLS-1$
						if (pos > -1) {
							// there is an FK
							hasFk = true;
							query = query.replaceFirst(":\\{\\}:", "?");  //$NON-NLS-1$
						}
					}
                    // FILE syntax may remove binding parameters !
                    query = query.replaceAll(":\\{[^}]*\\}:", "?"); //$NON-NLS-1$ //$NON-NLS-2$
					// Without any field or key placeholder, no statement is prepared.
					if (hasParamter) {
						PreparedStatement localStatement;
			            if (enableFileExport) {
			               localStatement = prepareFileStatement(hasPk, hasFk);
			            } else {
			            	localStatement = jdbcConnection.prepareStatement(query);
			            }
			            ps = new WrappedPreparedStatement(localStatement);
                        // Metadata is optional: on failure, types fall back to OTHER.
                        try {
                            metadata = ps.getParameterMetaData();
                        } catch (Exception e) {
                            logger.error("Failed to get ParameterMetaData", e); //$NON-NLS-1$
                        }
					} 
				} catch (SQLException e) {
					throw new EngineExceptionI(e);
				}
			}

			/**
			 * Set when the query has key placeholders; write then binds generated integer keys.
			 */
			boolean        hasPkFk = false;

			/**
			 * Binds keys and field values for the current element, adds the row through
			 * executeStatement and advances position. Keys are position * multiplicator +
			 * instanceId: with multiplicator 1000 and worker 2, a row at position 7 under a parent
			 * at position 3 gets key 7002 and parent key 3002. A parent's position advances only
			 * after its own write, which follows its children, so a child's parent key equals the
			 * key bound for the parent's row.
			 */
			public 
		    void write() throws EngineExceptionI {
			    if (ps == null) {
			        return;
			    }
			    XmlField lastField = null;
			    try {
			    	if (hasPkFk) {
			    		if (parent != null) {
			    			((WrappedPreparedStatement)ps).getPreparedStatement().setInt(1,parent.position * multiplicator + instanceId);
			    			((WrappedPreparedStatement)ps).getPreparedStatement().setInt(2,position * multiplicator + instanceId);
			    		} else {
			    			((WrappedPreparedStatement)ps).getPreparedStatement().setInt(1,position * multiplicator + instanceId);
			    		}
			    	}
			        // Each value is reset to null after binding, so the next row starts from null.
			        for (XmlField field :fields) {
			        	lastField = field;
			        	((InstanceXmlField)field).write(((InstanceXmlField)field).getCurrentvalue());
			        	((InstanceXmlField)field).getCurrentvalue().setToNull();
			        	// set null
			        }
			       // Positive counts returned by executeStatement are added to the worker's rows.
			       int ret = executeStatement(++totalLines, ps, null);  
				   if (ret > 0) {
					   sqlNbRows += ret;
				   }
			    } catch (EngineExceptionI e) {
			    	// already managed
			    	throw e;
			    } catch (SQLException e) {
			        // The deepest chained exception gets a new link naming the container path, the
			        // 1-based row, the last field bound and every current value.
			        SQLException sql = e;
			        
			        while (sql.getNextException() != null) {
			        	sql = sql.getNextException(); 
	                }
			        
			        SQLException ex1 = new SQLException(Messages.getString("XmlToJdbcActionCodeI.7") + path + ")[" + (position + 1) + "]");  //$NON-NLS-1$//$NON-NLS-2$
			        String str = fields
			                  .stream()
			                   .map(field -> field.getName()+ ": " + field.getCurrentvalue().toString2())  //$NON-NLS-1$
			                   .collect(Collectors.joining(";")); //$NON-NLS-1$
			        String lastFieldName = lastField != null ? lastField.getName() : "unknown"; //$NON-NLS-1$
			        ex1.setNextException(new SQLException(Messages.getString("XmlToJdbcActionCodeI.8") + lastFieldName +  Messages.getString("XmlToJdbcActionCodeI.9") // //$NON-NLS-1$ //$NON-NLS-2$
                                                  + str)); 
	                sql.setNextException(ex1);
			        throw new EngineExceptionI(sql);
			    } catch (Exception e) {
			    	throw new EngineExceptionI(e);
			    }
			    // Reached only after a successful write.
			    position++;
			}
		}
	}

	/**
	 * Publishes running statistics at each batch, unless handleStatisticAndLog is off.
	 */
	@Override
	public void handleBatch() {
	    handleStatistics(false);
	}

	/**
	 * Serializes concurrent handleStatistics calls.
	 */
	Object lockStats = new Object();

	/**
	 * Sums the counters of every instance and publishes them as XML_NB_ELEMENTS,
	 * XML_NB_ATTRIBUTES, XML_NB_TEXTS, IN_FILE_SIZE, IN_NB_FILES and SQL_NB_ROWS.
	 */
	public void handleStatistics(boolean force) {
		if (force || handleStatisticAndLog) {
			synchronized (lockStats) {
				int totalElements = 0;
				int totalAttributes = 0;
				int totalTexts = 0;
				long totalSize = 0l;
				long totalFile = 0l;
				int sqlNbRows = 0;
				for (Instance sub: instances) {
					totalElements += sub.totalElements;
					totalAttributes += sub.totalAttributes;
					totalTexts += sub.totalTexts;
					totalSize += sub.totalSize;
					totalFile += sub.totalFile;
					sqlNbRows += sub.sqlNbRows;
				}
				publishVariable("XML_NB_ELEMENTS", Integer.valueOf(totalElements)); //$NON-NLS-1$
				publishVariable("XML_NB_ATTRIBUTES", Integer.valueOf(totalAttributes)); //$NON-NLS-1$
				publishVariable("XML_NB_TEXTS", Integer.valueOf(totalTexts)); //$NON-NLS-1$
	    		publishVariable("IN_FILE_SIZE", Long.valueOf(totalSize)); //$NON-NLS-1$
	    		publishVariable("IN_NB_FILES", Long.valueOf(totalFile)); //$NON-NLS-1$
	    		publishVariable("SQL_NB_ROWS", Integer.valueOf(sqlNbRows)); //$NON-NLS-1$
			}
		}    	
	}

	private List<IResource> listFile2(String filePath) {
		List<IResource> ret = new ArrayList<>();
		if (!filePath.contains("**") && !filePath.contains("|")) { //$NON-NLS-1$ //$NON-NLS-2$
			for (File file : listFile(filePath)) {
				ret.add(IResourceFactory.of(file));
			}
			return ret;
		}
		for (File file : CommonUtils.getFile(filePath, "\\|")) { //$NON-NLS-1$
			ret.add(IResourceFactory.of(file));
		}
		return ret;
	}

	/**
	 * Lists the regular files of the pattern's folder whose names match the wildcard name. Case is
	 * ignored when the file system ignores it, which is detected by comparing File a with File A.
	 * A folder that cannot be listed gives an empty list.
	 */
	private List<File> listFile(String filePath) {
		List<File> ret = new ArrayList<>();
		File file = new File(filePath);
		file = file.getAbsoluteFile();
		File parent = file.getParentFile();
		String exp = file.getName();
		final boolean isFileSystemCaseSensitive = !new File("a").equals(new File("A")); //$NON-NLS-1$ //$NON-NLS-2$
		// the file name may hold wildcards, matched against the files of its folder
		File[] childrenFiles = parent.listFiles(new FileFilter() {
			final String includeRegexp = StringOperations.replaceWildCharsWithGroups(exp);

			@Override
			public boolean accept(File pathname) {
				if (isFileSystemCaseSensitive) {
					return pathname.getName().matches(includeRegexp);
				}
				return pathname.getName().toLowerCase().matches(includeRegexp.toLowerCase());
			}
		});
		if (childrenFiles != null) {
			for (File child : childrenFiles) {
				if (child.isFile()) {
					ret.add(child);
				}
			}
		}
		return ret;
	}

    /**
     * File being consumed, shared by workers and accessed only inside popResource's lock.
     */
    Resource  currentResource;
    /**
     * Counts the files taken, so the first file is number 1.
     */
    private int fileSequenceNumber;
    /**
     * One input file, either read whole or handed out chunk by chunk by an XmlSplitter.
     */
    class Resource {
    	InputStream 				is;
    	long 						size;
    	File 						file;
    	int 						sequenceNumber = 0;
    	XmlSplitter 				splitter;
    	boolean 					next = true;
    	/**
    	 * With a splitter, takes its next chunk; otherwise returns the stream once and then null,
    	 * which marks the file as used up.
    	 */
    	InputStream nextInputStream() throws FileNotFoundException, InterruptedException {
    		 if (splitter != null) {
    			 return splitter.take();
    		 } else if  (next) {
    			 next = false;
    			 return is;
    		 } else {
    			 return null;
    		 }
    	}
    }

    /**
     * A worker's view of one stream: its file, sequence number and size.
     */
    class Resource2 {
        protected int       sequenceNumber;
        InputStream     is;
        File            file;
        long            size;
    }

  

    String splitPath = null;
    /**
     * Conversion options built in executeSimpleCode and passed to every bind.
     */
    JdbcWriterProperties converter;

	/**
	 * Gives the calling worker its next stream under the files lock. The current file is drained
	 * first. When it yields null, a new file is taken from the end of the list, so files are
	 * processed last to first. Only the first stream of a file carries its size, and null means no
	 * more input.
	 */
	private Resource2 popResource() throws InterruptedException, XMLStreamException, FactoryConfigurationError, IOException {
		synchronized (files ) {
			if (currentResource != null) {
				InputStream is = currentResource.nextInputStream();
				if (is != null) {
					Resource2 res = new Resource2();
					res.is = is;
					res.file =  currentResource.file;
					res.sequenceNumber =  currentResource.sequenceNumber;
					return res;
				} else {
					currentResource = null;
				}
			} 
			if (files.isEmpty()) {
				return null;
			} 
			 IResource inFile = files.get(files.size()-1);
			 files.remove(files.size()-1);
			 currentResource = new Resource();
			 currentResource.sequenceNumber = ++fileSequenceNumber;
			 currentResource.is = inFile.getInputStream();
			 currentResource.size = inFile.getLength();
			 currentResource.file = inFile.getFile();
			 if (splitPath != null) {
				 // The splitter is started at once, so chunks become available while workers
				 // parse.
				 currentResource.splitter = new XmlSplitter(currentResource.is, this.splitPath, splitNbElement,temporaryFolder);
				 currentResource.splitter.start();
			 }
			 Resource2 res = new Resource2();
			 res.is = currentResource.nextInputStream();
			 res.size = currentResource.size;
			 res.file =  currentResource.file;
			 res.sequenceNumber =  currentResource.sequenceNumber;
			 if (res.is != null) {
				 return res;
			 } else {
				 return null;
			 }
		}
	}

	/**
	 * From USE_JSON_FORMAT.
	 */
	private boolean jsonFile = false;

    /**
     * One per worker, filled by buildMemoryTree.
     */
    List<Instance>				instances = new ArrayList<>();
    
	/**
	 * Resources still to read; also the lock for popResource.
	 */
	private List<IResource> files;


	private boolean isJson;
	/**
	 * Message marking SAXExceptions that wrap an EngineExceptionI thrown while writing a row.
	 */
	public static final String  INTERNAL_FOR_SAX = "INTERNAL_FOR_SAX";
	/**
	 * Runs the load: collects the inputs, builds one Instance per worker, prepares their
	 * statements, runs the workers and waits for all of them. With one worker, the work runs on
	 * the calling thread. Errors are collected from every worker, and only the first is thrown
	 * after all have finished.
	 */
	@SuppressWarnings("unchecked")
	public int executeSimpleCode() throws EngineExceptionI {
		converter = new JdbcWriterProperties();
		converter.setDateAsTimestamp(setDateAsTimestamp);
		converter.setNVarcharAsVarchar(setNVarcharAsVarchar);
		converter.setDisableImplicitConversion(disableImplicitConversion);

		
		if (inputContent != null && ! inputContent.isEmpty()) {
			files = new ArrayList<>();
			files.add(IResourceFactory.of(inputContent));
		} else {
			files = listFile2(inputFile);
		}
	    int nbThread = computeThreadNumber();
		
	    // Without descriptor text no Instance is built, so nothing is parsed.
	    if (actionTxtCode != null && !actionTxtCode.isEmpty()) {
	    	buildMemoryTree(isDescriptor, nbThread);
	    }
		// A factor of 1000 leaves the low three digits of generated keys to the instanceId of up
		// to 1000 workers.
		if (instances.size() > 1) {
			multiplicator = 1000;
		}
	    
	    // Checked after the thread count, which is at least 1 even with no file.
	    if (files.isEmpty() && Boolean.TRUE.equals(failsIfNoFile)) {
	        throw new EngineExceptionI(Messages.getString("XmlToJdbcActionCodeI.1") + inputFile); //$NON-NLS-1$
	    }

	    // Shared by workers, hence synchronized.
	    List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
	    
	    for (Instance sub: instances) {
		    for (XmlContainer cont: sub.sch.allContainers()) {
		    	// Each container's query must come from an insert element whose datastore matches
		    	// the container path; a missing one stops the run.
		    	StringBuilder insert = sub.inserts.get(cont.path);
		    	if (insert == null) {
		    		throw new EngineExceptionI(Messages.getString("XmlToJdbcActionCodeI.2") + cont.name + Messages.getString("XmlToJdbcActionCodeI.3") + cont.path); //$NON-NLS-1$//$NON-NLS-2$
		    	}
		    	((Instance.InstanceXmlContainer)cont).query = insert.toString();
		    	((Instance.InstanceXmlContainer)cont).prepareStatement();
		    }
		    Runnable runnable = new Runnable(){
	
					@Override
					public void run() {
						// Each worker keeps one handler and one reader for all the inputs it
						// takes.
						Instance.WriteContentHandler wch = sub.createWriteContentHandler();
						XMLReader saxReader;
						try {
							// Reader choice: a class from a module's class loader, a class by name
							// through XMLReaderFactory, or the default reader.
							if (xmlReaderModule != null && xmlReaderClass != null && ! xmlReaderClass.isEmpty()) {
				                final ClassLoader cl = ClassLoaderServiceProvider.instance().getClassLoader(xmlReaderModule);
				                saxReader = (XMLReader) cl.loadClass(xmlReaderClass).getDeclaredConstructor().newInstance();
							} else if (xmlReaderClass != null && ! xmlReaderClass.isEmpty()){
								saxReader = XMLReaderFactory.createXMLReader(xmlReaderClass);
							} else {
								saxReader = createSaxReader();
							}
						    // Every external entity resolves to empty text, so no DTD or entity
						    // file is read.
						    saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(""))); //$NON-NLS-1$
					        saxReader.setContentHandler(wch);
						} catch (Exception e) {
							// A worker whose reader cannot be built stops before taking any input.
							exceptions.add(e);
							return;
						}
						do {
							boolean error = false;
							try {
								sub.resource = popResource();
								if (sub.resource != null) {
									ClassLoader previousLoader = null;
									
									// The hook's class loader is the context loader during the
									// parse and is restored in finally.
									if (osti !=null && osti.streamHookOneCL != null) {
										previousLoader = Thread.currentThread().getContextClassLoader();
										Thread.currentThread().setContextClassLoader(osti.streamHookOneCL);
									}
									InputStream isData = null;
									try {
										if (osti != null) {
											isData = osti.streamHookOne.start(sub.resource.is);
										} else {
											isData = sub.resource.is;
										}
										// When OUT_FILE_NAME is set, the input is first copied to
										// that file and then parsed from it, one worker at a time.
										if (outFile != null) {
											// The lock stays held through the parse and is
											// released in finally; the copy closes the incoming
											// stream, and the parse reads the written file.
											outFileLock.lock();
											try (InputStream copied = isData; OutputStream fos =new FileOutputStream(outFile)) {
												IOUtils.copy(isData, fos);
												isData = new FileInputStream(outFile);
											} 
										}								
										InputSource source = null;
										// With an encoding, the parser gets decoded characters;
										// otherwise it gets bytes and determines the encoding
										// itself.
										if (encoding != null && ! encoding.isEmpty()) {
											Charset charset = Charset.forName(encoding);
											Reader reader = new BufferedReader(new InputStreamReader(isData, charset));
											source = new InputSource(reader);
										} else {
											source = new InputSource(new BufferedInputStream(isData));
										}
										// Restarts at the tree root for each input.
										wch.currentNode = sub.sch.getRoot();
										saxReader.parse(source);
									} finally {
										IOUtils.closeQuietly(isData);
										if (outFileLock.isHeldByCurrentThread()) {
											outFileLock.unlock();
										}
										if (previousLoader != null) {
											Thread.currentThread().setContextClassLoader(previousLoader);
										}
									}
	
									// Counters change only after a parse ends without error.
									sub.totalSize += sub.resource.size;
									sub.totalFile ++;
									isData.close();
									if (osti !=null ) {
										osti.streamHookOne.close();
									}
	
		                            // Flushes rows still batched for each container after every
		                            // input.
		                            for (XmlContainer container : sub.sch.allContainers()) {
		                                if (container instanceof Instance.InstanceXmlContainer) {
		                                	Instance.InstanceXmlContainer c = (Instance.InstanceXmlContainer) container;
		                                	if (c.ps != null) { 
			                                	sub.sqlNbRows += c.ps.executeBatch();
		                                	}
		                                }
		                            }
								}
		                    } catch (Throwable e) {
		                    	// Restores the interrupt flag that was cleared when
		                    	// InterruptedException was thrown.
		                    	if (e instanceof InterruptedException) {
		                    		Thread.currentThread().interrupt();
		                    	}
								// The hook's own error is recorded before the parse error, since
								// the latter may carry no detail.
								if (osti !=null && osti.streamHookOne.getException() != null) {
									// it can be a SAXParser exception that give no information
									exceptions.add(osti.streamHookOne.getException());
								}
								// internal for SAX handler
								error = true;
								// The loop goes on with the next input, so one bad input does not
								// stop the others.
								exceptions.add(e);
		                    } finally {
			            		try {
			            			if (sub.resource != null) {
			            				if (sub.resource.is != null) {
			            					sub.resource.is.close();
			            				}
										// manage error file
										if (error && errorDir != null && sub.resource != null && sub.resource.file != null) {
											try (InputStream is = new FileInputStream(sub.resource.file)) {
												try (OutputStream os = new FileOutputStream(new File(errorDir, sub.resource.file.getName()))) {
													IOUtils.copy(is, os);
												}
											}
										}
			            			}            		
			            		} catch (IOException ex) {
									exceptions.add(ex);
			            		}
							}
						} while (sub.resource != null);
					}
		        };
		    // A single worker runs inline; the others run on threads named after the caller,
		    // followed by |SubThread. and their id, each started as soon as its statements are
		    // prepared.
		    if (instances.size() == 1) {
		    	runnable.run();
		    } else {
	        sub.thread = new Thread(runnable);
	        String name = Thread.currentThread().getName()+"|SubThread." + sub.instanceId; //$NON-NLS-1$
	        sub.thread.setName(name);
	        sub.thread.start();
	        }
	    }
	    
	    // wait for all
		for (Instance sub: instances) {
	        // joining the current threads to process
	        try {
				if (sub.thread != null) {
					sub.thread.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new EngineExceptionI(e);
			}
		}
		// An EngineExceptionI wrapped by endElement is rethrown as is; anything else is wrapped.
		if (! exceptions.isEmpty()) {
			Throwable e = exceptions.get(0);
			if (e instanceof SAXException && e.getMessage() != null && e.getMessage().equals(INTERNAL_FOR_SAX)) {
				if (((SAXException)e).getException() instanceof EngineExceptionI) {
					throw (EngineExceptionI)((SAXException)e).getException();
				}
			}
			throw new EngineExceptionI(e);
		}
		return 0;
	}

	/**
	 * Worker count: NB_WRITER when splitting, otherwise the smaller of the file count and
	 * NB_WRITER, and never under 1. Example: 3 files and NB_WRITER 8 give 3, and no file gives 1.
	 */
	private int computeThreadNumber() {
		int res = -1;
		if (splitPath != null) {
			res = nbParallelizedStatement; //split writers
		} else if (files.size() < nbParallelizedStatement) {
			res = files.size(); 
		} else {
			res = nbParallelizedStatement;
		}
		if (res < 1) {
			res = 1;
		}

		return res;
	}


	/**
	 * Callback handed to the stream hook in prepare; publishes value under name as a cumulative
	 * Long variable, adding it to the total kept in previousStat when one exists for that name.
	 */
	private void handleStatistic(String name, long value) {
		if (handleStatisticAndLog) {
			Long currentValue = previousStat.get(name);
			if (currentValue == null) {
				currentValue = value;
			} else {
				currentValue = currentValue + value;
				previousStat.put(name, currentValue);
			}
		    publishCumulativeVariable(name, currentValue, "Long", false); //$NON-NLS-1$
		}
	}
	/**
	 * Totals per statistic name for handleStatistic.
	 */
	Map<String,Long> previousStat = new HashMap<>();

	/**
	 * Input abstraction for listed files and inline content; getFile may return null, and callers
	 * check for it.
	 */
	interface IResource {
		File getFile();
		InputStream getInputStream() throws IOException;
		long getLength();
	}


	/**
	 * Returns replacement for a null or empty value and the value otherwise; replacement may
	 * itself be null. Example: ("", ",") gives ",".
	 */
	private static String nullIfEmpty(String val, String replacement) {
		if (val == null || val.isEmpty()) {
			if (replacement != null) {
				return replacement;
			}
			return null;
		}
		return val;
	}

}
