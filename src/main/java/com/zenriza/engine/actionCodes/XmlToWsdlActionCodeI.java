/*
 * Reads an XML file with a namespace-aware SAX parser and writes every element, attribute and text
 * node back out through an XML writer aimed at the same file path. Along the way it acts on
 * elements whose md:defType marks WSDL structure (wsdl, port, operation, input, output, fault,
 * part, headerPart, namespace). prepare must run before executeSimpleCode: it reads the bound
 * parameters (proxy, timeouts, TLS, HTTP headers, NTLM, WS-Security, OAuth) into fields and
 * creates the writer. The inner SimpleContentHandler tracks the current path, port, operation and
 * part, and collects input-part content into a SoapOperation or HttpOperation. It invokes that
 * operation when an output or fault part closes and writes the response into the output, while
 * operations read the outer settings through its getters via their ctx reference.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.BidiMap;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.actionCodes.utils.IndyContentHandler;
import com.zenriza.engine.actionCodes.wsdl.HttpOperation;
import com.zenriza.engine.actionCodes.wsdl.HttpPort;
import com.zenriza.engine.actionCodes.wsdl.Operation;
import com.zenriza.engine.actionCodes.wsdl.Part;
import com.zenriza.engine.actionCodes.wsdl.Port;
import com.zenriza.engine.actionCodes.wsdl.SoapOperation;
import com.zenriza.engine.actionCodes.wsdl.SoapPort;
import com.zenriza.engine.actionCodes.wsdl.Wsdl;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.zenriza.engine.actionCodes.xml.unload.XmlWriterAPI;
import com.zenriza.engine.common.ntlm.NtlmMetadata;
import com.zenriza.engine.common.scripting.StbScriptEngineManager;
import com.zenriza.engine.core.UtilsService;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.zenriza.runtime.utils.SSLUtils;
import com.semarchy.xdi.base.core.auth.OAuth2;
import com.semarchy.xdi.base.core.auth.OAuth2Metadata;
import com.semarchy.xdi.base.core.auth.OAuth2Utils;
import com.semarchy.xdi.base.core.auth.OAuthMetadata;
import com.semarchy.xdi.engine.common.BypassedX509TrustManager;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.soap.Node;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds the settings from prepare that the operations read back through the getters. It also holds
 * TLS and authentication objects, plus a mirror of the operation being processed so that
 * stopAction can reach it.
 */
public class XmlToWsdlActionCodeI extends ActionCodeTypeI {

	/**
	 * Registers the display name with the base action type.
	 */
	public XmlToWsdlActionCodeI() {
		super("Xml To Wsdl Action Code", true);
	}

	/**
	 * Builds an HTTP proxy only when PROXY_HOST was bound; otherwise returns null. If a host is
	 * set but PROXY_PORT is not, the port is -1, and InetSocketAddress throws
	 * IllegalArgumentException for ports outside 0 to 65535.
	 */
	public Proxy getProxy() {
		if (proxyHost != null) {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		return null;
	}

	/**
	 * XML Schema instance namespace. openCurrent compares attribute namespaces with it so that
	 * xsi:nil and xsi:type keep the xsiPrefix. startElement declares it on the root output
	 * element.
	 */
	static String xsiUri = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Prefix declared on the root output element for the md namespace, and reused for every
	 * attribute whose namespace URI equals mdURI. Reads elsewhere use Attributes.getValue with a
	 * qualified name such as "md:defType", so input attributes must carry exactly this prefix to
	 * be recognized.
	 */
	private static String mdPrefix = "md";

	private static String mdURI = "http://www.stambia.com/md";
	/**
	 * Logger for warnings from failed fault and output handling in the handler.
	 */
	private final Logger log = LogManager.getLogger(getClass());

	/**
	 * Path of the XML to parse. After prepare, a leading "<tempDir>" has been replaced by the
	 * engine's temporary folder, and the writer is given the same path as its output file.
	 */
	private String inputFile;
	/**
	 * Writer created in prepare and closed in the finally block of executeSimpleCode; the handler
	 * writes every echoed node through it.
	 */
	private AbstractXmlWriterAPI xwa;

	/**
	 * Retry and timeout values default to 0 when unbound and are exposed to the operations through
	 * the getters below.
	 */
	private int retryNumber;
	private int readTimeout;
	private int connectionTimeout;
	private int retryDelay;
	private int delayBetweenInvocation;
	private String encoding;
	private String urlEncoding;

	// Proxy data
	private String proxyHost;
	/**
	 * Defaults to -1 when PROXY_PORT is unbound; it is also copied into the OAuth2 metadata.
	 */
	private int proxyPort;
	private String proxyUser;
	/**
	 * Encrypted proxy password, decrypted only inside a secret() callback when OAuth2 is
	 * configured.
	 */
	private ISecretValue proxyPassword;
	/**
	 * Defaults to -1 and is copied into each Wsdl opened by the handler.
	 */
	private Integer errorAcceptanceNumber;
	/**
	 * Created by prepare when the parameter is non-empty; it stays null otherwise and is handed to
	 * each Wsdl.
	 */
	private File sentMessagesFolder;
	private File receivedMessagesFolder;
	/**
	 * Script text read from SOAP_START_MESSAGE_SCRIPT and exposed through
	 * getSoapStartMessageScript.
	 */
	private String soapStartMessageScript;

	// Others
	private boolean activeScripting;
	/**
	 * Engine and bindings are set only when ACTIVE_SCRIPTING is true; both remain null otherwise.
	 */
	private ScriptEngine engine;
	private Bindings bindings;
	/**
	 * Header name to value pairs parsed in prepare and shared with every Wsdl by reference.
	 */
	private Map<String, String> headerParameters;
	// WSSE Param
	private boolean wsse;
	private String wsseUsernname;
	private String wssePassword;
	/**
	 * Defaults to "PasswordDigest", which makes addWSSE hash the password; any other value sends
	 * the password as given.
	 */
	private String wssePasswordType;
	private String wsseRawContent;
	private Integer technicalErrorAcceptanceNumber;
	private Integer technicalErrorRetryNumber;
	private Integer technicalErrorRetryDelay;
	/**
	 * Built only when NTLM_USER is bound and passed to every operation before it is invoked.
	 */
	private NtlmMetadata ntlmMetadata = null;
	private boolean wsseAddsANonce;
	private boolean wsseAddsACreated;
	/**
	 * Copied into each SoapOperation through setEnloseActionByQUote; it defaults to false.
	 */
	private Boolean encloseActionWithQuote = false;
	/**
	 * Expiry offset in milliseconds, added to the current time in addWSSE; a null or non-positive
	 * value means no Timestamp is written.
	 */
	private Long wsseTimeToLive;

	private String tempFolder;
	private String attachmentsFolder;
	/**
	 * Defaults to "1.1"; it is passed to the writer and to each HttpOperation.
	 */
	private String xmlVersion;
	/**
	 * Mirror of the handler's current operation, assigned and cleared together with it. stopAction
	 * reads it here, possibly from another thread.
	 */
	private Operation currentOperation;

	@SneakyThrows
	public int executeSimpleCode() throws EngineExceptionI {
		try {
			try {
				// try-with-resources closes the input stream before the outer finally closes the
				// writer.
				try (FileInputStream is = new FileInputStream(inputFile)) {
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					// External general and parameter entities and external DTD loading are turned
					// off, so parsing reads only the file's own content.
					parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					parserFactory.setFeature("http://xml.org/sax/features/validation", false);
					// Namespace awareness is required: startElement works on localName, and
					// openCurrent classifies attributes by their namespace URI.
					parserFactory.setNamespaceAware(true);
					SAXParser parser = parserFactory.newSAXParser();
					XMLReader saxReader = parser.getXMLReader();
					// A new handler per run means the path, the root flag, the skip counter and
					// the invocation counters all start from zero.
					SimpleContentHandler sch = new SimpleContentHandler();
					saxReader.setContentHandler(sch);
					saxReader.parse(new InputSource(is));
				}
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		} finally {
			// xwa is null when prepare was never called or failed before the writer was created.
			if (xwa != null)
				xwa.close();
		}
		return 0;
	}

	/**
	 * Reads all parameters without a result set row.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	/**
	 * Re-reads every parameter from the current row of sourceRSet and runs a full parse, so each
	 * row can point at its own file and settings.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws EngineExceptionI {

		this.prepare(sourceRSet);

		this.executeSimpleCode();

		return 0;
	}

	/**
	 * Reads every parameter into fields, creates the writer, and builds the TLS, NTLM, WSSE and
	 * OAuth state. A failure at any step throws EngineExceptionI and leaves the fields set so far
	 * in place. It always returns 0.
	 */
	public int prepare(ResultSet rs) throws EngineExceptionI {
		attachmentsFolder = getLocalStringBindedParameter(rs, "RECEIVED_ATTACHMENTS_FOLDER", null);
		proxyHost = getLocalStringBindedParameter(rs, "PROXY_HOST", null);
		proxyPort = getLocalIntegerBindedParameter(rs, "PROXY_PORT", -1);
		proxyUser = getLocalStringBindedParameter(rs, "PROXY_USER", null);
		proxyPassword = getLocalSecretBindedParameter(rs, "PROXY_PASSWORD", null);
		// The temporary folder comes from a core variable, not a bound parameter; it is used for
		// "<tempDir>" expansion and by each HttpOperation.
		tempFolder = this.getStringParameter(runtimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER);
		inputFile = this.getLocalStringBindedParameter(rs, "IN_FILE_NAME");
		// "<tempDir>" is 9 characters, so substring(9) keeps the rest. For example,
		// "<tempDir>in.xml" with the temporary folder "/tmp/x" becomes "/tmp/x/in.xml". The folder
		// is created first if missing.
		if (inputFile.startsWith("<tempDir>")) {
			File localTempFolder = new File(tempFolder);
			if (!localTempFolder.exists()) {
				localTempFolder.mkdirs();
			}
			inputFile = localTempFolder + File.separator + inputFile.substring(9);
		}
		// The output file is the same path as the input file.
		File outFile = new File(inputFile);

		readTimeout = getLocalIntegerBindedParameter(rs, "READ_TIMEOUT", 0);
		connectionTimeout = getLocalIntegerBindedParameter(rs, "CONNECTION_TIMEOUT", 0);
		retryNumber = getLocalIntegerBindedParameter(rs, "RETRY_NUMBER", 0);
		retryDelay = getLocalIntegerBindedParameter(rs, "RETRY_DELAY", 0);
		delayBetweenInvocation = getLocalIntegerBindedParameter(rs, "DELAY_BETWEEN_INVOCATIONS", 0);

		String xmlOutPutFactoryClassName = getLocalStringBindedParameter(rs, "XML_OUTPUT_FACTORY", null);
		xmlVersion = getLocalStringBindedParameter(rs, "WRITE_XML_VERSION", "1.1");
		this.encoding = getLocalStringBindedParameter(rs, "OUT_FILE_ENCODING", null);
		urlEncoding = getLocalStringBindedParameter(rs, "URL_ENCODED_CHARSET", null);
		boolean writeXmlDeclaration = this.getLocalBooleanBindedParameter(rs, "WRITE_XML_DECLARATION", true);

		errorAcceptanceNumber = this.getLocalIntegerBindedParameter(rs, "ERROR_ACCEPTANCE_NUMBER", -1);
		technicalErrorAcceptanceNumber = this.getLocalIntegerBindedParameter(rs, "TECHNICAL_ERROR_ACCEPTANCE_NUMBER", 0);
		technicalErrorRetryNumber = this.getLocalIntegerBindedParameter(rs, "TECHNICAL_ERROR_RETRY_NUMBER", 0);
		technicalErrorRetryDelay = this.getLocalIntegerBindedParameter(rs, "TECHNICAL_ERROR_RETRY_DELAY", 0);
		String currentParam = this.getLocalStringBindedParameter(rs, "SENT_MESSAGES_FOLDER", null);
		// mkdirs' result is not checked; the isDirectory test afterwards catches both a failed
		// creation and a path that exists as a regular file.
		if (currentParam != null && !currentParam.isEmpty()) {
			sentMessagesFolder = new File(currentParam);
			sentMessagesFolder.mkdirs();
			if (!sentMessagesFolder.isDirectory()) {
				throw new EngineExceptionI(Messages.getString("XmlToWsdlActionCodeI.0") + currentParam + Messages.getString("XmlToWsdlActionCodeI.1")); //$NON-NLS-2$
			}
		}
		currentParam = this.getLocalStringBindedParameter(rs, "RECEIVED_MESSAGES_FOLDER", null);
		if (currentParam != null && !currentParam.isEmpty()) {
			receivedMessagesFolder = new File(currentParam);
			receivedMessagesFolder.mkdirs();
			if (!receivedMessagesFolder.isDirectory()) {
				throw new EngineExceptionI(Messages.getString("XmlToWsdlActionCodeI.2") + currentParam + Messages.getString("XmlToWsdlActionCodeI.3")); //$NON-NLS-2$
			}
		}

		// The writer is configured to delete an existing file when no data is written and to
		// replace an existing file otherwise. The anonymous subclass supplies no root element.
		xwa = new XmlWriterAPI(true, this.getEncoding(), writeXmlDeclaration, xmlVersion, null, xmlOutPutFactoryClassName, outFile, this, AbstractXmlWriterAPI.NoDataBehaviour.deleteExistingFile, AbstractXmlWriterAPI.FileAlreadyExistsBehaviour.replace, null, null) {

			@Override
			public JdbcToXmlActionCodeI.IndyElement getRoot() {
				return null;
			}
		};

		soapStartMessageScript = this.getLocalStringBindedParameter(rs, "SOAP_START_MESSAGE_SCRIPT", null);

		activeScripting = this.getLocalBooleanBindedParameter(rs, "ACTIVE_SCRIPTING", false);

		// The script engine is looked up by the name "rhino" through the class loader registered
		// as "internal", and engine-scope bindings are kept for the operations.
		if (isActiveScripting()) {
			StbScriptEngineManager manager;
			try {
				manager = new StbScriptEngineManager(ClassLoaderServiceProvider.instance().getClassLoader("internal"));
			} catch (ClassLoaderServiceProvider.ClassLoaderServiceException ex) {
				throw new EngineExceptionI(ex);
			}
			engine = manager.getEngineByName("rhino");
			bindings = this.getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
		}

		// IGNORE_TRUST_STORE installs BypassedX509TrustManager. Otherwise a TRUST_STORE, if given,
		// is loaded with type JKS and password "changeit" unless overridden. The password is
		// decrypted only inside the secret() callback.
		TrustManager[] trustManagers = null;
		if (Boolean.TRUE.equals(this.getLocalBooleanBindedParameter(rs, "IGNORE_TRUST_STORE", false))) {
			trustManagers = new TrustManager[] { new BypassedX509TrustManager() };
		} else {
			String trustStore = this.getLocalStringBindedParameter(rs, "TRUST_STORE", null);
			if (trustStore != null) {
				String keyStoreType = this.getLocalStringBindedParameter(rs, "TRUST_STORE_TYPE", "JKS");
				ISecretValue keyStorePassword = this.getLocalSecretBindedParameter(rs, "TRUST_STORE_PASSWORD", "changeit");
				try {
					trustManagers = secret(new ISecretStatement<TrustManager[]>() {
						@Override
						public TrustManager[] execute(ISecretContext context) throws Exception {
							return SSLUtils.loadTrustStore(trustStore, keyStoreType, keyStorePassword.decryptString(context));
						}
					});
				} catch (Exception e) {
					throw new EngineExceptionI(e);
				}
			}
		}
		// When set, the verifier accepts every host name; otherwise hostnameVerifier stays null.
		if (Boolean.TRUE.equals(this.getLocalBooleanBindedParameter(rs, "IGNORE_HOSTNAME_VERIFIER", false))) {
			hostnameVerifier = (hostname, sslSession) -> true;
		}

		// An explicit KEY_STORE parameter wins. Without one, the standard javax.net.ssl.keyStore
		// system properties are used when set, with their type and password read the same way.
		final String keyStore = this.getLocalStringBindedParameter(rs, "KEY_STORE", null);
		KeyManager[] keyManagers = null;
		if (keyStore != null) {
			final String keyStoreType = this.getLocalStringBindedParameter(rs, "KEY_STORE_TYPE", "JKS");
			ISecretValue keyStorePassword = this.getLocalSecretBindedParameter(rs, "KEY_STORE_PASSWORD", "changeit");

			try {
				keyManagers = secret(new ISecretStatement<KeyManager[]>() {
					@Override
					public KeyManager[] execute(ISecretContext context) throws Exception {
						return SSLUtils.loadKeyStore(keyStore, keyStoreType, keyStorePassword.decryptString(context));
					}
				});
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		} else if (System.getProperty("javax.net.ssl.keyStore") != null) {
			try {
				keyManagers = SSLUtils.loadKeyStore(System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.keyStoreType"),
						System.getProperty("javax.net.ssl.keyStorePassword"));
			} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
				throw new EngineExceptionI(e);
			}
		}
		// Final custom SSLContext
		if (keyManagers != null || trustManagers != null) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, trustManagers, null);
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				throw new EngineExceptionI(e);
			}
		}

		user = this.getLocalStringBindedParameter(rs, "USER", null);
		password = this.getLocalSecretBindedParameter(rs, "PASSWORD", null);


		// Headers are split with String.split, which treats the separator as a regular expression.
		// Each entry is trimmed and cut at the first value separator, and entries without one are
		// dropped. For example, "Accept: text/xml\nX-A:1" gives Accept mapped to " text/xml" (the
		// leading space kept) and X-A mapped to "1". A repeated name keeps its last value.
		final String httpHeaderParameterSeprator = this.getLocalStringBindedParameter(rs, "HTTP_HEADER_PARAMETER_SEPARATOR", "\n");
		final String httpHeaderValueSeprator = this.getLocalStringBindedParameter(rs, "HTTP_HEADER_VALUE_SEPARATOR", ":");
		String httpHeaders = this.getLocalStringBindedParameter(rs, "HTTP_HEADER_PARAMETERS", null);
		this.headerParameters = new HashMap<>();
		if (httpHeaders != null) {
			for (String param : httpHeaders.split(httpHeaderParameterSeprator)) {
				param = param.trim();
				int index = param.indexOf(httpHeaderValueSeprator);
				if (index > -1) {
					this.headerParameters.put(param.substring(0, index), param.substring(index + 1));
				}
			}
		}
		String ntlmUser = this.getLocalStringBindedParameter(rs, "NTLM_USER", null);
		String ntlmDomain = this.getLocalStringBindedParameter(rs, "NTLM_DOMAIN", null);
		ISecretValue ntlmEncPassword = this.getLocalSecretBindedParameter(rs, "NTLM_PASSWORD", null);
		// NTLM metadata is assembled inside the secret callback so the password is decrypted only
		// there.
		if (ntlmUser != null) {
			try {
				ntlmMetadata = secret(new ISecretStatement<NtlmMetadata>() {
					@Override
					public NtlmMetadata execute(ISecretContext context) throws Exception {
						return new NtlmMetadata(ntlmUser, ntlmEncPassword.decryptString(context), ntlmDomain);
					}
				});
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		}

		wsseUsernname = this.getLocalStringBindedParameter(rs, "WSSE_USERNAME", null);
		wssePassword = this.getLocalPasswordParameter(rs, "WSSE_PASSWORD", "WSSE_UNCRYPTED_PASSWORD", null);
		wssePasswordType = this.getLocalStringBindedParameter(rs, "WSSE_PASSWORD_TYPE", "PasswordDigest");
		wsseTimeToLive = this.getLocalLongBindedParameter(rs, "WSSE_TIME_TO_LIVE", null);
		wsseAddsACreated = this.getLocalBooleanBindedParameter(rs, "WSSE_ADDS_CREATED", false);
		wsseAddsANonce = this.getLocalBooleanBindedParameter(rs, "WSSE_ADDS_NONCE", false);
		wsseRawContent = this.getLocalStringBindedParameter(rs, "WSSE_RAW_CONTENT", null);
		// Example: username "" with time to live 300000 enables WSSE through the timestamp alone.
		// Username "u" with no time to live and no raw content enables it through the
		// UsernameToken.
		wsse = (wsseUsernname != null && !wsseUsernname.isEmpty()) || (wsseTimeToLive != null && wsseTimeToLive > 0) || (wsseRawContent != null && !wsseRawContent.isEmpty());
		encloseActionWithQuote = this.getLocalBooleanBindedParameter(rs, "SOAP_ENCLOSE_ACTION_URI", false);
		final String oauth2AccessToken = this.getLocalStringBindedParameter(rs, "OAUTH2_ACCESS_TOKEN", null);
		final String oauth2RefreshToken = this.getLocalStringBindedParameter(rs, "OAUTH2_REFRESH_TOKEN", null);
		final String oauth2FlowType = this.getLocalStringBindedParameter(rs, "OAUTH2_FLOW_TYPE", null);
		// An access token alone fills only the token and proxy fields. A refresh token or flow
		// type also loads the token-endpoint configuration below.
		if (oauth2AccessToken != null || oauth2RefreshToken != null || oauth2FlowType != null) {
			oAuth2 = new OAuth2Metadata();
			OAuth2Utils.setLog4JLogger(oAuth2, LogManager.getLogger(runtimeContext.comIndyEngineActionCodes));
			oAuth2.accessToken = oauth2AccessToken;
			oAuth2.proxyHost = proxyHost;
			oAuth2.proxyPort = proxyPort;
			oAuth2.proxyUser = getProxyUser();

			try {
				oAuth2.proxyPassword = secret(new ISecretStatement<String>() {
					@Override
					public String execute(ISecretContext context) throws Exception {
						return getProxyPassword().decryptString(context);					}
				});
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
			if (oauth2RefreshToken != null || oauth2FlowType != null) {
				oAuth2.refreshToken = oauth2RefreshToken;
				oAuth2.flowType = oauth2FlowType;
				oAuth2.tokenEndpoint = getLocalStringBindedParameter(rs, "OAUTH2_TOKEN_ENDPOINT", null);
				final ISecretValue secretClientId = this.getLocalSecretBindedParameter(rs, "OAUTH2_CLIENT_ID", null);
				// The client secret falls back to the value of OAUTH2_UNCRYPTED_CLIENT_SECRET when
				// the encrypted parameter is unbound.
				final ISecretValue secretClientSecret = this.getLocalSecretBindedParameter(rs, "OAUTH2_CLIENT_SECRET", this.getLocalStringBindedParameter(rs, "OAUTH2_UNCRYPTED_CLIENT_SECRET", null));
				oAuth2.expiresIn = this.getLocalLongBindedParameter(rs, "OAUTH2_EXPIRES_IN", 0l);
				oAuth2.numberOfAttempts = this.getLocalIntegerBindedParameter(rs, "OAUTH2_NUMBER_OF_ATTEMPTS", 1);
				oAuth2.connectionTimeout = this.getLocalIntegerBindedParameter(rs, "OAUTH2_CONNECTION_TIMEOUT", -1);
				boolean sendClientId = this.getLocalBooleanBindedParameter(rs, "OAUTH2_SEND_CLIENT_ID", false);
				boolean sendClientSecret = this.getLocalBooleanBindedParameter(rs, "OAUTH2_SEND_CLIENT_SECRET", false);
				String credentialPolicyName = getLocalStringBindedParameter(rs, "OAUTH2_SEND_CLIENT_CREDENTIALS_POLICY", null);
				OAuth2.CredentialMode credentialPolicy = OAuth2.CredentialMode.NONE;

				// Without an explicit policy, the legacy flags decide. Client id and secret both
				// sent gives PARAMETER_CLIENT_ID_AND_SECRET; the id alone gives
				// PARAMETER_CLIENT_ID; every other combination leaves NONE. An explicit policy
				// name is resolved by label, and an unknown label throws EngineExceptionI.
				if (credentialPolicyName == null) {
					// If the policy is not provided, we assume that it comes from the legacy parameters.
					if (sendClientId) {
						if (sendClientSecret) {
							credentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
						} else {
							credentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID;
						}
					}
				} else {
					credentialPolicy = OAuth2.CredentialMode.fromLabel(credentialPolicyName);
					if (credentialPolicy == null) {
						throw new EngineExceptionI(String.format(Messages.getString("XmlToWsdlActionCodeI.4"), credentialPolicyName));
					}
				}
				oAuth2.clientCredentialPolicy = credentialPolicy;
				oAuth2.tokenEndpointHttpMethod = this.getLocalStringBindedParameter(rs, "OAUTH2_TOKEN_ENDPOINT_HTTP_METHOD", "POST");
				final ISecretValue secretLogin = this.getLocalSecretBindedParameter(rs, "OAUTH2_USERNAME", null);
				oAuth2.scope = this.getLocalStringBindedParameter(rs, "OAUTH2_SCOPE", null);
				final ISecretValue secretPassword = this.getLocalSecretBindedParameter(rs, "OAUTH2_PASSWORD", null);


				// All four credentials are read in one secret callback. The client id and login
				// are read with getString, and the secret and password with decryptString.
				secret(new ISecretStatement<Object>() {
					@Override
					public Object execute(ISecretContext context) throws Throwable {
						oAuth2.clientId = secretClientId.getString(context);
						oAuth2.clientSecret = secretClientSecret.decryptString(context);
						oAuth2.login = secretLogin.getString(context);
						oAuth2.password = secretPassword.decryptString(context);
						return null;
					}
				});
				// Additional parameters use java.util.Properties text, one key=value per line, for
				// example "audience=api" and "resource=x" on two lines.
				String additionnalParameters = this.getLocalStringBindedParameter(rs, "OAUTH2_ADDITIONAL_PARAMETERS", null);
				if (additionnalParameters != null) {
					Properties p = new Properties();
					StringReader sr = new StringReader(additionnalParameters);
					try {
						p.load(sr);
						oAuth2.additionnalParameters = p;
					} catch (IOException e) {
						throw new EngineExceptionI(e);
					}
				}
			}
		}

		String oauth1Token = this.getLocalStringBindedParameter(rs, "OAUTH_TOKEN", null);
		// OAuth 1.0 metadata is built only when OAUTH_TOKEN is bound. The version is fixed to
		// "1.0", and the metadata is attached to each HttpOperation in invoke.
		if (oauth1Token != null) {
			oAuth = new OAuthMetadata();
			oAuth.token = oauth1Token;
			oAuth.consumerKey = this.getLocalStringBindedParameter(rs, "OAUTH_CONSUMER_KEY");
			oAuth.consumerSecret = this.getLocalPasswordParameter(rs, "OAUTH_CONSUMER_SECRET", "OAUTH_UNCRYPTED_CONSUMER_SECRET");
			oAuth.signatureMethod = this.getLocalStringBindedParameter(rs, "OAUTH_SIGNATURE_METHOD"); // HMAC-SHA1
			oAuth.tokenSecret = this.getLocalPasswordParameter(rs, "OAUTH_TOKEN_SECRET", "OAUTH_UNCRYPTED_TOKEN_SECRET");
			oAuth.version = "1.0";
		}
		return 0;
	}

	/**
	 * Prefix to URI mappings declared outside any wsdl element, plus the WSSE and WSU prefixes
	 * chosen in computeWSSENamespaces. Each Wsdl receives this same map instance as
	 * globalNamespaces.
	 */
	private BidiMap<String, String> namespaces = new BidiMap<>();

	/**
	 * SAX handler that echoes the document and drives the operations. Element starts push a
	 * segment onto currentPath and element ends pop it. Comparing currentPath with the paths saved
	 * on the port, operation, part, input and output tells endElement which structure is closing.
	 */
	public class SimpleContentHandler extends IndyContentHandler {

		/**
		 * Statistic names under which success and error counts are published.
		 */
		private static final String WSDL_NB_DONE = "WSDL_NB_DONE";
		private static final String WSDL_NB_ERROR = "WSDL_NB_ERROR";

		/**
		 * Once a wsdl element has been opened, new prefix mappings go into that Wsdl's own map;
		 * before that, they go into the shared map. The shown handler never clears currentWsdl.
		 */
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			if (currentWsdl != null) {
				currentWsdl.namespaces.put(prefix, uri);
			} else {

				namespaces.put(prefix, uri);
			}
		}

		/**
		 * Removes by prefix from the same map that startPrefixMapping chooses.
		 */
		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			if (currentWsdl != null) {
				currentWsdl.namespaces.remove(prefix);

			} else {
				namespaces.remove(prefix);
			}
		}

		/**
		 * Finishes the written document at the input path, then publishes the final error and
		 * success totals. Writer failures surface as SAXException.
		 */
		@Override
		public void endDocument() throws SAXException {
			try {
				xwa.endCurrentDocument(new File(inputFile));
				publishStatistic(WSDL_NB_ERROR, nbInvocationError, true);
				publishStatistic(WSDL_NB_DONE, nbInvocation, true);
			} catch (Exception e) {
				throw new SAXException(e);
			}
			super.endDocument();
		}

		/**
		 * Starts a new output document before the first element is echoed.
		 */
		@Override
		public void startDocument() throws SAXException {
			try {
				xwa.startNewDocument(false);
			} catch (Exception e) {
				throw new SAXException(e);
			}
			super.startDocument();
		}

		/**
		 * Every text chunk is echoed to the output. While an input part is open, the chunk is also
		 * routed: SOAP text goes to the current element, HTTP PARAM mode text becomes a parameter
		 * value, and XML or RAW mode text becomes body text. The third argument is the SAX length
		 * and is used as a character count. SAX may deliver one text node in several chunks, and
		 * each chunk is passed on as it comes.
		 */
		@Override
		public void characters(char[] ch, int start, int end) throws SAXException {
			try {
				if (currentOperation != null && currentOperation.inputPartState == Operation.PartState.OPEN) {
					if (currentOperation instanceof SoapOperation)
						currentOperation.addText(new String(ch, start, end));
					else if (currentOperation instanceof HttpOperation) {
						if (((HttpOperation) currentOperation).getInputMode() == HttpOperation.InputMode.PARAM)
							((HttpOperation) currentOperation).addParameterValue(new String(ch, start, end));
						else if (((HttpOperation) currentOperation).getInputMode() == HttpOperation.InputMode.XML)
							currentOperation.addText(new String(ch, start, end));
						else if (((HttpOperation) currentOperation).getInputMode() == HttpOperation.InputMode.RAW)
							currentOperation.addText(new String(ch, start, end));
					}
				}
				xwa.getXMLStreamWriter().writeCharacters(ch, start, end);
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}

		/**
		 * Counts start tags that were not written because the operation asked to suppress them.
		 * closeCurrent decrements this count instead of writing an end tag, which keeps start and
		 * end tags balanced.
		 */
		int skipedElement = 0;

		/**
		 * Prefixes each debug line with the current element path.
		 */
		private void debug(String message) {
			getActionCodeLogger().debug("{} {}", currentPath, message);
		}

		private void closeHttpParameter() {

			((HttpOperation) currentOperation).closeParameter();
		}

		/**
		 * Order matters. First the interruption check. Then an element nested inside an open input
		 * part is ended in the operation. Then at most one structural close runs, in this
		 * priority: port, operation, part, input, output. Then the end tag is echoed, and finally
		 * the last path segment is dropped. For example, "/a/b/c" becomes "/a/b", and the root
		 * "/a" becomes "".
		 */
		@Override
		public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
			debug("endElement");
			try {
				interruptedException();
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				throw new SAXException(e1);
			}
			try {
				// The input part state is set to OPEN only after initPart has created a part, so
				// currentPart is non-null in this branch. The part's own end is excluded here
				// because the part branch below handles it.
				if (currentOperation != null && currentOperation.inputPartState == Operation.PartState.OPEN && !currentPart.path.equals(currentPath)) {
					closeInputPartElement();
				}

				if (currentPort != null && currentPort.path.equals(currentPath)) {
					closePort();
				} else if (currentOperation != null && currentOperation.path.equals(currentPath)) {
					closeOperation();
				} else if (currentPart != null && currentPart.path.equals(currentPath) && currentOperation != null) {
					// Closes whichever part kind is active, then forgets the part so that
					// following elements are no longer routed into it.
					currentOperationStateAction(localName);
					currentPart = null;
					debug("Current Part is Reset");
				} else if (currentOperation != null && currentOperation.inputPath.equals(currentPath)) {
					closeInput();
				} else if (currentOperation != null && currentOperation.outputPath.equals(currentPath)) {
					closeOutput();
				}
				// Runs for every element, structural ones included, because every start was either
				// echoed or counted in skipedElement.
				closeCurrent();
				if (currentPath.contains("/"))
					currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
			} catch (Exception e) {
				// Failures are rethrown with the path where the element ended, to help locate
				// them.
				throw new SAXException(Messages.getString("XmlToWsdlActionCodeI.5") + currentPath, e); //$NON-NLS-2$
			}
		}

		/**
		 * An open input part takes priority, then the OUTPUT state, then the FAULT state; in any
		 * other state nothing happens.
		 */
		private void currentOperationStateAction(String localName) throws SOAPException {
			if (currentOperation.inputPartState == Operation.PartState.OPEN) {
				closeInputPart();
			} else if (currentOperation.state == Operation.OperationState.OUTPUT) {
				closeOutputPart(localName);
			} else if (currentOperation.state == Operation.OperationState.FAULT) {
				closeFaultPart();
			}
		}

		/**
		 * At the end of the output element the operation is invoked (a no-op if a part already did
		 * so), then it leaves output mode and its buffers are cleared.
		 */
		private void closeOutput() throws Exception {
			invoke();
			currentOperation.intoOutput = false;
			currentOperation.clear();
		}

		/**
		 * Marking the input CLOSE is what allows invoke to call the operation later.
		 */
		private void closeInput() {
			currentOperation.inputPartState = Operation.PartState.CLOSE;
		}

		/**
		 * For HTTP PARAM mode, the open parameter is closed and the mode reset to null so the next
		 * part chooses its own mode. For SOAP, only type parts opened a wrapper element in
		 * openInputPart4Soap, so only those are ended here.
		 */
		private void closeInputPart() throws SOAPException {
			this.currentOperation.inputPartState = Operation.PartState.CLOSE;
			if (this.currentOperation instanceof HttpOperation) {
				if (((HttpOperation) this.currentOperation).getInputMode() == HttpOperation.InputMode.PARAM) {
					closeHttpParameter();
					((HttpOperation) this.currentOperation).setInputMode(null);
				}
			} else if (this.currentOperation instanceof SoapOperation) {
				SoapOperation op = (SoapOperation) this.currentOperation;
				if (currentPart.hasType) {
					op.endElement();
				}
			}
		}

		/**
		 * Operations already created keep their own port reference, so clearing the handler's port
		 * does not affect them.
		 */
		private void closePort() {
			currentPort = null;
		}

		private void closeInputPartElement() throws Exception {
			currentOperation.endElement();
		}

		/**
		 * Writes the end tag only when the matching start tag was written; otherwise it consumes
		 * one skipped start.
		 */
		private void closeCurrent() throws XMLStreamException {
			if (skipedElement == 0) {
				xwa.getXMLStreamWriter().writeEndElement();
			} else {
				skipedElement--;
			}
		}

		/**
		 * Clears both the handler field and the outer mirror, so stopAction no longer targets a
		 * finished operation.
		 */
		private void closeOperation() {
			currentOperation = null;
			XmlToWsdlActionCodeI.this.currentOperation = null;
		}

		/**
		 * Invokes the operation if needed and writes the fault into the output. Errors are logged
		 * as warnings and not rethrown, unlike in closeOutputPart. The state returns to NONE
		 * either way.
		 */
		private void closeFaultPart() {
			currentOperation.faultPartState = Operation.PartState.CLOSE;
			try {
				invoke();
				currentOperation.writeFault(xwa);
			} catch (Exception e) {
				log.warn(e);
			}
			currentOperation.state = Operation.OperationState.NONE;
		}

		/**
		 * Running totals published as statistics, both after each invocation and again in
		 * endDocument.
		 */
		int nbInvocation = 0;
		int nbInvocationError = 0;

		/**
		 * Invokes the operation at most once, guarded by isAlreadyInvokated. It first injects NTLM
		 * metadata and, per type, the attachments folder (SOAP) or the OAuth 1.0 metadata (HTTP,
		 * null when not configured). The call happens only when the input is closed. A return of 1
		 * counts as a success and -1 as an error; any other value is counted in neither. The
		 * counters are pre-incremented, so a third success publishes 3.
		 */
		private void invoke() throws Exception {
			if (this.currentOperation.isAlreadyInvokated) {
				return;
			}
			if (this.currentOperation instanceof SoapOperation) {
				SoapOperation so = ((SoapOperation) this.currentOperation);
				if (ntlmMetadata != null)
					so.setNtlmMetadata(ntlmMetadata);
				so.setAttachmentsFolder(attachmentsFolder);
			} else if (this.currentOperation instanceof HttpOperation) {
				HttpOperation ho = (HttpOperation) this.currentOperation;
				ho.setOauth(oAuth);
				if (ntlmMetadata != null)
					ho.setNtlmMetadata(ntlmMetadata);
			}
			if (this.currentOperation.inputPartState == Operation.PartState.CLOSE) {
				int ret = this.currentOperation.invoke();
				this.currentOperation.isAlreadyInvokated = true;
				if (ret == 1) {
					publishStatistic(WSDL_NB_DONE, ++nbInvocation, false);
				} else if (ret == -1) {
					publishStatistic(WSDL_NB_ERROR, ++nbInvocationError, false);
				}
			}
		}

		/**
		 * Writes the response under the part's element name and the first child name recorded by
		 * openOutputPartElement. Failures are logged and rethrown as SOAPException.
		 * FIRST_OUTPUT_DONE makes the next part element switch the state back to OUTPUT.
		 */
		private void closeOutputPart(String localName) throws SOAPException {
			currentOperation.outputPartState = Operation.PartState.CLOSE;
			try {
				invoke();
				currentOperation.writeMessage(xwa, localName, currentPart.firstOutputElementName);
			} catch (Exception e) {
				log.warn(e);
				throw new SOAPException(e);
			}
			currentOperation.state = Operation.OperationState.FIRST_OUTPUT_DONE;
		}

		/**
		 * Slash-joined local names from the root, for example "/root/service/operation";
		 * structural objects store this value when they open.
		 */
		String currentPath = ""; //$NON-NLS-2$
		Part currentPart;
		Port currentPort;
		Wsdl currentWsdl;
		/**
		 * Shadows the outer field of the same name; openOperation and closeOperation always set
		 * both together.
		 */
		Operation currentOperation;
		/**
		 * Style read from the latest port's md:style and applied to every SOAP operation opened
		 * after it.
		 */
		String currentStyle;

		/**
		 * Lets the xsi and md namespace declarations be written on the first output element only.
		 */
		private boolean isRoot = true;

		/**
		 * HTTP creates an HttpPort with its address and an optional verb, and SOAP creates a
		 * SoapPort with its address and transport URI. Any other or missing protocol leaves no
		 * port, so operations beneath it get no operation object. The verb is parsed by exact enum
		 * name, such as "GET". Enum.valueOf raises IllegalArgumentException for an unknown name,
		 * which startElement wraps in SAXException.
		 */
		private void openPort(Attributes attributs) throws SAXException {
			currentPort = null;
			String protocol = attributs.getValue("md:protocol");
			currentStyle = attributs.getValue("md:style");
			if (protocol != null) {
				if (protocol.equals("HTTP")) {
					HttpPort hp = new HttpPort();
					currentPort = hp;
					hp.mainAdress = attributs.getValue("md:address");

					String verb = attributs.getValue("md:verb");
					if (verb != null) {
						hp.verb = HttpOperation.HttpVerb.valueOf(verb);
						if (hp.verb == null) {
							throw new SAXException("unknown HTTP Verb: " + verb);
						}
					}
				} else if (protocol.equals("SOAP")) {
					SoapPort sp = new SoapPort();
					currentPort = sp;
					sp.address = attributs.getValue("md:address");
					sp.transportURI = attributs.getValue("md:transportURI");
				}
			}
			if (currentPort != null) {
				currentPort.path = currentPath;
				currentPort.wsdl = currentWsdl;
			}
		}

		/**
		 * Steps run in order: the interruption check, push the path, echo or skip the start tag,
		 * declare the namespaces on the root, route the element into an open part, then dispatch
		 * on md:defType (falling back to an unprefixed defType). Elements without either are only
		 * echoed.
		 */
		@Override
		public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {
			try {
				interruptedException();
				currentPath += "/" + localName;
				debug("startElement");
				openCurrent(localName, attributs);
				// The declarations must follow the root's writeStartElement so they attach to that
				// element.
				if (isRoot) {
					isRoot = false;
					xwa.getXMLStreamWriter().writeNamespace(xsiPrefix, xsiUri);
					xwa.getXMLStreamWriter().writeNamespace(mdPrefix, mdURI);
				}
				// A part's own start tag arrives while currentPart is still null, because the
				// previous part was cleared when it ended. Only elements nested inside a part are
				// routed here.
				if (currentPart != null) {
					if (currentOperation.inputPartState == Operation.PartState.OPEN) {
						openInputPartElement(nameSpaceURI, localName, attributs);
					} else if (currentOperation.outputPartState == Operation.PartState.OPEN) {
						openOutputPartElement(localName, attributs);
					} else if (currentOperation.faultPartState == Operation.PartState.OPEN) {
						openFaultPartElement(attributs);
					}
				}
				String typeNode = attributs.getValue("md:defType");
				typeNode = (typeNode == null) ? attributs.getValue("defType") : typeNode;
				if (typeNode == null) {
					return;
				}
				if (typeNode.equals("com.stambia.xml.namespace")) {
					parseNamespace(attributs);
				} else if (typeNode.equals("com.stambia.wsdl.wsdl")) {
					openWsdl(attributs);
				} else if (typeNode.equals("com.stambia.wsdl.port")) {
					openPort(attributs);
				} else if (typeNode.equals("com.stambia.wsdl.operation")) {
					openOperation(attributs);
				} else if (typeNode.equals("com.stambia.wsdl.input")) {
					openInput();
				} else if (typeNode.equals("com.stambia.wsdl.output")) {
					openOutput();
				} else if (typeNode.equals("com.stambia.wsdl.fault")) {
					// A fault element switches the operation to FAULT, so the following part
					// elements are handled as fault parts.
					if (currentOperation != null)
						currentOperation.state = Operation.OperationState.FAULT;
				} else if (typeNode.equals("com.stambia.wsdl.part")) {
					if (currentOperation != null) {
						// After the first output part was written, each further part element
						// switches back to OUTPUT so it is treated as an output part too.
						if (currentOperation.state == Operation.OperationState.FIRST_OUTPUT_DONE) {
							currentOperation.state = Operation.OperationState.OUTPUT;
						}
						if (currentOperation.state == Operation.OperationState.INPUT)
							openInputPart(localName, attributs, false);
						else if (currentOperation.state == Operation.OperationState.OUTPUT)
							openOutputPart(localName, attributs);
						else if (currentOperation.state == Operation.OperationState.FAULT)
							openFaultPart(attributs);
					}
				} else if (typeNode.equals("com.stambia.wsdl.headerPart")) {
					// Header parts apply only while the operation is in INPUT state;
					// openInputPart4Soap moves the cursor to the SOAP header for them.
					if (currentOperation != null && currentOperation.state == Operation.OperationState.INPUT)
						openInputPart(localName, attributs, true);
				}
			} catch (SAXException e) {
				throw e;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SAXException(e);
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}

		/**
		 * A JSON root inside a fault part sets the fault type to JSON with the declared encoding,
		 * or UTF-8 when none is given. It assumes the operation is an HttpOperation.
		 */
		private void openFaultPartElement(Attributes attributs) {
			String typeNode = attributs.getValue("md:defType");
			if (typeNode != null) {
				if (typeNode.startsWith("com.stambia.json.root")) {
					String readEncoding = attributs.getValue("md:encoding");
					if (readEncoding == null || readEncoding.isEmpty()) {
						readEncoding = StandardCharsets.UTF_8.name();
					}
					((HttpOperation) currentOperation).setFaultEncoding(readEncoding);
					((HttpOperation) currentOperation).setFaultType(HttpOperation.PartType.JSON);
				}
			}
		}

		/**
		 * Records only the first element name inside the output part; closeOutputPart passes it to
		 * writeMessage. A JSON root also sets the output type and encoding.
		 */
		private void openOutputPartElement(String localName, Attributes attributs) {
			if (currentPart.firstOutputElementName == null)
				currentPart.firstOutputElementName = localName;

			String typeNode = attributs.getValue("md:defType");
			if (typeNode != null) {
				if (typeNode.startsWith("com.stambia.json.root")) {
					String readEncoding = attributs.getValue("md:encoding");
					if (readEncoding == null || readEncoding.isEmpty()) {
						readEncoding = StandardCharsets.UTF_8.name();
					}
					((HttpOperation) currentOperation).setOutputEncoding(readEncoding);
					((HttpOperation) currentOperation).setOutputPartType(HttpOperation.PartType.JSON);
				}
			}

		}

		/**
		 * A simpleType element takes the part's name. A JSON root sets the input type JSON and its
		 * encoding, UTF-8 by default. With use="encoded", the element is opened without a
		 * namespace and given an xsi:type taken from md:originalType; otherwise it keeps its own
		 * namespace URI. Then every attribute not prefixed "md:" is copied by qualified name.
		 */
		private void openInputPartElement(String nameSpaceURI, String localName, Attributes attributs) throws Exception {
			String name = localName;
			String type = null;
			String typeNode = attributs.getValue("md:defType");
			if (typeNode != null) {
				if (typeNode.equals("com.stambia.wsdl.simpleType")) {
					name = currentPart.getName();
				} else if (typeNode.startsWith("com.stambia.json.root")) {
					((HttpOperation) currentOperation).setInputPartType(HttpOperation.PartType.JSON);
					String readEncoding = attributs.getValue("md:encoding");
					if (readEncoding == null || readEncoding.isEmpty()) {
						readEncoding = StandardCharsets.UTF_8.name();
					}
					((HttpOperation) currentOperation).setInputEncoding(readEncoding);
				}
			}
			if (currentPart.use != null && currentPart.use.equals("encoded")) {
				type = attributs.getValue("md:originalType");
				Element elt = currentOperation.openElement(name, null);
				elt.setAttribute(((SoapOperation) currentOperation).getXsiPrefix() + ":type", type);
			} else {
				currentOperation.openElement(name, nameSpaceURI);
			}
			for (int i = 0; i < attributs.getLength(); i++) {
				String attName = attributs.getQName(i);
				String attValue = attributs.getValue(i);
				if (attValue != null && attName != null) {
					if (!attName.startsWith("md:"))
						currentOperation.setAttribute(attName, attValue);
				}
			}
		}

		/**
		 * When the operation says to suppress output, neither the tag nor its attributes are
		 * written and the skip is counted. Otherwise xsi nil and type keep the xsi prefix, md
		 * attributes keep the md prefix, and every other attribute is written by local name
		 * without a namespace.
		 */
		private void openCurrent(String localName, Attributes attributs) throws XMLStreamException {
			if (currentOperation != null && currentOperation.stopOpenOrClose()) {
				skipedElement++;
				return;
			} else {
				xwa.writeStartElement(localName);
			}
			for (int i = 0; i < attributs.getLength(); i++) {
				String attName = attributs.getLocalName(i);
				String attNamespace = attributs.getURI(i);
				String value = attributs.getValue(i);
				if (attName != null && (attName.equals("nil") || attName.equals("type")) && attNamespace != null && attNamespace.equals(xsiUri)) {
					xwa.getXMLStreamWriter().writeAttribute(xsiPrefix, attNamespace, attName, value);
				} else if (attNamespace != null && attNamespace.equals(mdURI)) {
					xwa.getXMLStreamWriter().writeAttribute(mdPrefix, mdURI, attName, value);

				} else {
					xwa.getXMLStreamWriter().writeAttribute(attName, value);
				}
			}
		}

		/**
		 * Records the output path so that endElement calls closeOutput when that element ends.
		 */
		private void openOutput() {
			if (currentOperation == null) {
				return;
			}
			currentOperation.state = Operation.OperationState.OUTPUT;
			currentOperation.outputPath = currentPath;
			currentOperation.intoOutput = true;
		}

		/**
		 * For SOAP, a message is started with the cursor on the body. With WSSE, the cursor moves
		 * to the header, addWSSE writes the Security element, the two endElement calls step back
		 * out, and the body is selected again. For HTTP with OAuth2, an Authorization parameter
		 * with a Bearer token from OAuth2.getToken is added at every input.
		 */
		private void openInput() throws Exception {
			if (currentOperation != null) {
				currentOperation.state = Operation.OperationState.INPUT;
				currentOperation.inputPath = currentPath;
				if (currentOperation instanceof SoapOperation) {
					((SoapOperation) currentOperation).startMessage();
					((SoapOperation) currentOperation).setCurrentElementToBody();
					if (wsse) {
						((SoapOperation) currentOperation).setCurrentElementToHeader();
						addWSSE();
						((SoapOperation) currentOperation).endElement();
						((SoapOperation) currentOperation).endElement();
						((SoapOperation) currentOperation).setCurrentElementToBody();
					}
				} else if (currentOperation instanceof HttpOperation && oAuth2 != null) {
					((HttpOperation) currentOperation).openParameter("Authorization", 3);
					((HttpOperation) currentOperation).addParameterValue("Bearer " + OAuth2.getToken(oAuth2));
					((HttpOperation) currentOperation).closeParameter();
				}
			}
		}

		/**
		 * Explicit namespace elements add the pair md:prefix to md:name to the current Wsdl;
		 * before any wsdl element they are ignored.
		 */
		private void parseNamespace(Attributes attributs) {
			if (currentWsdl != null) {
				String uri = attributs.getValue("md:name");
				String prefix = attributs.getValue("md:prefix");
				currentWsdl.namespaces.put(prefix, uri);
			}
		}

		/**
		 * Finds a prefix that is unbound or already bound to the wanted namespace. Each clash
		 * appends prefix + "_" + counter to the growing candidate: with the default "wsse" bound
		 * elsewhere, it tries "wssewsse_1", then "wssewsse_1wsse_2". The winner is passed to the
		 * consumer and registered in the shared map.
		 */
		private void computeWSSENamespaces(String defaultPrefix, String prefix, String namespace, Consumer<String> prefixConsumer) {
			int i = 1;
			StringBuilder currentPrefix = new StringBuilder(defaultPrefix);
			String currentNamespace = null;
			do {
				currentNamespace = namespaces.getFrom(currentPrefix.toString());
				if (currentNamespace == null || currentNamespace.equals(namespace)) {
					// This prefix is available or the given namespace can be
					// used.
					currentNamespace = null;
				} else {
					currentPrefix.append(prefix + "_" + (i++));
				}
			} while (currentNamespace != null);
			prefixConsumer.accept(currentPrefix.toString());
			namespaces.put(currentPrefix.toString(), namespace);

		}

		/**
		 * Creates the Wsdl for the element. md:prefixForElement and md:prefixForAttribute equal to
		 * "qualified" turn on prefixing. With WSSE, the wsse and wsu prefixes are resolved against
		 * the shared map first. The shared settings are then attached by reference.
		 */
		private void openWsdl(Attributes attributs) {
			Wsdl wsdl = new Wsdl();
			String targetNamespace = attributs.getValue("md:targetNamespace");
			wsdl.targetNamespace = targetNamespace;
			String elementForm = attributs.getValue("md:prefixForElement");
			String attributeForm = attributs.getValue("md:prefixForAttribute");
			if (elementForm != null && elementForm.equals("qualified")) {
				wsdl.prefixElement = true;
			}
			if (attributeForm != null && attributeForm.equals("qualified")) {
				wsdl.prefixAttribute = true;
			}

			if (wsse) {
				computeWSSENamespaces("wsse", wssePrefix, WSSE_URI, s -> wssePrefix = s);
				computeWSSENamespaces("wsu", wsuPrefix, WSU_URI, s -> wsuPrefix = s);
			}

			wsdl.globalNamespaces = namespaces;
			wsdl.errorAcceptanceNumber = errorAcceptanceNumber;
			wsdl.sentMessagesFolder = sentMessagesFolder;
			wsdl.receivedMessagesFolder = receivedMessagesFolder;
			wsdl.headerParameters = headerParameters;
			this.currentWsdl = wsdl;
		}

		/**
		 * A header part moves the cursor to the SOAP header. In RPC style, a wrapper named after
		 * the operation is opened once per message, with the SOAP encoding style attribute when
		 * use is "encoded". Parts declared by type get their own element, plus xsi:type from
		 * md:originalType when the part is RPC-encoded.
		 */
		private void openInputPart4Soap(String localName, Attributes attributs, boolean headerPart, SoapOperation op) throws Exception {
			if (headerPart) {
				op.setCurrentElementToHeader();
			}
			currentPart.use = attributs.getValue("md:use");

			if (op.getStyle() == SoapOperation.SoapStyle.RPC && !op.isRPCOperationISOpen()) {
				op.openElement(currentOperation.getName(), null);
				if (currentPart.use != null && currentPart.use.equals("encoded")) {
					String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
					op.setAttribute("SOAP-ENV:encoding-style", encodingStyle);
				}
				op.setRPCOperationISOpen(true);
			}

			String typeOrElement = attributs.getValue("md:typeOrElement");
			currentPart.hasType = (typeOrElement != null && typeOrElement.equals("type"));

			if (currentPart.hasType) {
				Element elt = ((SoapOperation) currentOperation).openElement(localName, null);
				if (op.getStyle() == SoapOperation.SoapStyle.RPC && currentPart.use != null && currentPart.use.equals("encoded")) {
					String type = attributs.getValue("md:originalType");
					elt.setAttribute(((SoapOperation) currentOperation).getXsiPrefix() + ":type", type);
				}
			}
		}

		/**
		 * Without md:bindingType, GET and DELETE default to "http:urlEncoded" and other verbs to
		 * "mime:content". Without a content type, non-GET and non-DELETE verbs get form encoding
		 * for mime:content or XML for mime:mimeXml. For example, POST with neither attribute opens
		 * a form parameter, while GET opens a URL-encoded parameter. A content type given with an
		 * "http:" binding is discarded.
		 */
		private void openInputPart4Http(String localName, Attributes attributs, HttpOperation op) throws Exception {
			String contentType = attributs.getValue("md:contentType");
			String bindingType = attributs.getValue("md:bindingType");
			HttpOperation.HttpVerb verb = ((HttpPort) ((HttpOperation) currentOperation).port).verb;
			if (bindingType == null && verb != null) {
				if (verb == HttpOperation.HttpVerb.GET || verb == HttpOperation.HttpVerb.DELETE)
					bindingType = "http:urlEncoded";
				else
					bindingType = "mime:content";
			}
			if (contentType == null) {
				if (verb == null || verb == HttpOperation.HttpVerb.GET || verb == HttpOperation.HttpVerb.DELETE) {
					// Ignored
				} else {
					if (bindingType.equals("mime:content")) {
						contentType = "application/x-www-form-urlencoded";
					} else if (bindingType.equals("mime:mimeXml")) {
						contentType = "text/xml; charset=UTF-8";
					}
				}
			} else {
				if (bindingType != null && bindingType.startsWith("http:")) {
					// Means that just when content is MIME when WSDL uses the contentType attribute.
					contentType = null;
				}
			}
			if (contentType != null) {
				op.setInputContentType(contentType);
			} else {
				contentType = "";
			}
			// The media type is compared lowercased and without parameters: "Application/JSON;
			// charset=UTF-8" becomes "application/json", which matches "/json". The form-encoding
			// test before it compares the original string exactly.
			String contentTypeLC = contentType.toLowerCase();
			if (contentTypeLC.contains(";")) {
				contentTypeLC = contentTypeLC.substring(0, contentTypeLC.indexOf(";"));
			}

			if (bindingType.equals("http:urlEncoded")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 1);
			} else if (bindingType.equals("mime:content") && contentType.equals("application/x-www-form-urlencoded")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 2);
			} else if (bindingType.equals("http:urlReplacement")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 4);
			} else if (bindingType.equals("http:urlReplacementNotEncoded")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 9);
			} else if ((bindingType.equals("mime:content") && (contentTypeLC.endsWith("/json") || contentTypeLC.endsWith("/xml") // This one is just in case.
					|| contentTypeLC.endsWith("+json") || contentTypeLC.endsWith("+xml"))) || (bindingType.equals("mime:mimeXml"))) {
				op.setInputMode(HttpOperation.InputMode.XML);
				op.inputPartState = Operation.PartState.OPEN;
			} else if (bindingType.equals("http:header")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 3);
			} else if (bindingType.equals("http:method")) {
				op.setInputMode(HttpOperation.InputMode.PARAM);
				op.openParameter(localName, 8);
			} else if (bindingType.equals("mime:content")) {
				String type = attributs.getValue("md:type");
				if (type != null) {
					if (type.equals("string")) {
						((HttpOperation) currentOperation).setInputMode(HttpOperation.InputMode.RAW);
						((HttpOperation) currentOperation).setInputPartType(HttpOperation.PartType.STRING);
					} else if (type.equals("base64Binary")) {
						((HttpOperation) currentOperation).setInputMode(HttpOperation.InputMode.RAW);
						((HttpOperation) currentOperation).setInputPartType(HttpOperation.PartType.BINARY);
					} else if (type.equals("anyURI")) {
						((HttpOperation) currentOperation).setInputMode(HttpOperation.InputMode.RAW);
						((HttpOperation) currentOperation).setInputPartType(HttpOperation.PartType.URI);
					}
				}
			}
		}

		/**
		 * Creates the part, opens the input, and delegates to the protocol-specific setup; an
		 * operation of another type gets only the open state.
		 */
		private void openInputPart(String localName, Attributes attributs, boolean headerPart) throws Exception {
			initPart();
			this.currentOperation.inputPartState = Operation.PartState.OPEN;
			if (this.currentOperation instanceof SoapOperation) {
				SoapOperation op = (SoapOperation) this.currentOperation;
				openInputPart4Soap(localName, attributs, headerPart, op);
			} else if (this.currentOperation instanceof HttpOperation) {
				HttpOperation op = (HttpOperation) this.currentOperation;
				openInputPart4Http(localName, attributs, op);
			}
		}

		/**
		 * Prints the instant in UTC using the xsd:dateTime lexical form of DatatypeConverter.
		 */
		private String formatDateTime(long timeInMilli) {
			Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			currentCalendar.setTimeInMillis(timeInMilli);
			return DatatypeConverter.printDateTime(currentCalendar);
		}

		/**
		 * Raw content replaces the generated tokens: it is parsed, and its first child node is
		 * appended under Security. Otherwise a Timestamp is written when the time to live is
		 * positive, and a UsernameToken when a username is set. With both, the ids are "id-1" and
		 * "id-2"; with the token alone, it gets "id-1". The nonce is 16 random bytes, which encode
		 * to 24 Base64 characters.
		 */
		private void addWSSE() throws Exception {
			if (wsse) {
				((SoapOperation) currentOperation).openElement("Security", WSSE_URI);
				if (wsseRawContent != null && !wsseRawContent.isEmpty()) {
					Document doc = UtilsService.getXmlUtils().stringToDOMDocument(wsseRawContent);
					((SoapOperation) currentOperation).appendChild((Node) doc.getChildNodes().item(0));
				} else {
					long currentTime = System.currentTimeMillis();
					Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					currentCalendar.setTimeInMillis(currentTime);
					String formatedCurrentDateTime = formatDateTime(currentTime);
					String nonce;
					try {
						nonce = Base64.getEncoder().encodeToString(nonce(16));
					} catch (NoSuchAlgorithmException e) {
						throw new SOAPException(e);
					}
					int id = 1;
					if (wsseTimeToLive != null && wsseTimeToLive > 0) {
						String expires = formatDateTime(currentTime + wsseTimeToLive);
						SOAPElement timpestamp = (SOAPElement) ((SoapOperation) currentOperation).openElement("Timestamp", WSU_URI);
						timpestamp.addAttribute(new QName(WSU_URI, "Id", wsuPrefix), "id-" + (id++));
						((SOAPElement) ((SoapOperation) currentOperation).openElement("Created", WSU_URI)).addTextNode(formatedCurrentDateTime);
						((SoapOperation) currentOperation).endElement();
						((SoapOperation) currentOperation).openElement("Expires", WSU_URI, wsuPrefix).addTextNode(expires);
						((SoapOperation) currentOperation).endElement();
						((SoapOperation) currentOperation).endElement();
					}
					if (wsseUsernname != null && !wsseUsernname.isEmpty()) {
						SOAPElement usernameToken = (SOAPElement) ((SoapOperation) currentOperation).openElement("UsernameToken", WSSE_URI);
						usernameToken.addAttribute(new QName(WSU_URI, "Id", wsuPrefix), "id-" + id);
						SOAPElement username = (SOAPElement) ((SoapOperation) currentOperation).openElement("Username", WSSE_URI);
						username.addTextNode(wsseUsernname);
						((SoapOperation) currentOperation).endElement();

						// The Password element is written only when a password was configured;
						// PasswordDigest replaces it with the hash from digest. The Type attribute
						// appends the configured type to the token-profile URI.
						String curPassord = wssePassword;
						if (curPassord != null) {
							if (wssePasswordType.equals("PasswordDigest")) {
								try {
									curPassord = digest(wsseAddsANonce ? nonce : null, wsseAddsACreated ? formatedCurrentDateTime : null, curPassord.getBytes(StandardCharsets.UTF_8));
								} catch (NoSuchAlgorithmException e) {
									throw new SOAPException(e);
								}
							}
							SOAPElement passwordElt = (SOAPElement) ((SoapOperation) currentOperation).openElement("Password", WSSE_URI);
							passwordElt.addAttribute(new QName("Type"), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#" + wssePasswordType);
							passwordElt.addTextNode(curPassord);
							((SoapOperation) currentOperation).endElement();
						}

						// Nonce and Created are written only when their flags are on, the same
						// flags that decide whether they enter the digest.
						if (wsseAddsANonce) {
							SOAPElement nonceElt = (SOAPElement) ((SoapOperation) currentOperation).openElement("Nonce", WSSE_URI);
							nonceElt.addAttribute(new QName("EncodingType"), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
							nonceElt.addTextNode(nonce);
							((SoapOperation) currentOperation).endElement();
						}

						if (wsseAddsACreated) {
							SOAPElement created = (SOAPElement) ((SoapOperation) currentOperation).openElement("Created", WSU_URI);
							created.addTextNode(formatedCurrentDateTime);
							((SoapOperation) currentOperation).endElement();
						}

					}
				}
				((SoapOperation) currentOperation).endElement();
			}
		}

		private void openOutputPart(String localName, Attributes attributs) throws Exception {
			initPart();
			String outputContentType = attributs.getValue("md:contentType");
			if (outputContentType != null) {
				((HttpOperation) currentOperation).setOutputContentType(outputContentType);
			}
			this.currentOperation.outputPartState = Operation.PartState.OPEN;
			String bindingType = attributs.getValue("md:bindingType");
			if (bindingType == null)
				return;
			if (this.currentOperation instanceof HttpOperation) {
				HttpOperation op = (HttpOperation) this.currentOperation;
				String type = attributs.getValue("md:type");
				if (type != null) {
					op.setOutputPartType(HttpOperation.PartType.fromMdType(type));
				}

				if (bindingType.equals("http:responseCode")) {
					op.openParameter(localName, 5);
					op.closeParameter();
				} else if (bindingType.equals("http:header")) {
					op.openParameter(localName, 6);
					op.closeParameter();
				} else if (bindingType.equals("http:responseMessage")) {
					op.openParameter(localName, 7);
					op.closeParameter();
				} else if (bindingType.equals("error:technicalErrorMessage")) {
					op.openParameter(localName, 10);
					op.closeParameter();
				} else if (bindingType.equals("error:technicalErrorException")) {
					op.openParameter(localName, 11);
					op.closeParameter();
				}
			} else if (this.currentOperation instanceof SoapOperation) {
				SoapOperation op = (SoapOperation) this.currentOperation;
				if (bindingType.equals("error:technicalErrorMessage")) {
					op.setErrorMessageName(localName);
				} else if (bindingType.equals("error:technicalErrorException")) {
					op.setErrorExceptionName(localName);
				}
			}
		}

		private void openFaultPart(Attributes attributs) {
			initPart();
			if (this.currentOperation != null) {
				this.currentOperation.faultPartState = Operation.PartState.OPEN;
				this.currentOperation.faultPath = currentPath;
			}
			String bindingType = attributs.getValue("md:bindingType");
			if (bindingType != null && (this.currentOperation instanceof HttpOperation)) {
				HttpOperation op = (HttpOperation) this.currentOperation;
				String type = attributs.getValue("md:type");
				if (type != null) {
					if (type.equals("base64Binary")) {
						op.setFaultType(HttpOperation.PartType.BINARY);
					} else if (type.equals("string")) {
						op.setFaultType(HttpOperation.PartType.STRING);
					} else if (type.equals("anyURI")) {
						op.setFaultType(HttpOperation.PartType.URI);
					}
				}
			}
		}

		private void initPart() {
			currentPart = new Part();
			currentPart.path = currentPath;
			currentPart.operation = currentOperation;
			debug("Current Part is Set");
		}

		private void openOperation(Attributes attributs) {
			if (currentPort instanceof SoapPort) {
				SoapOperation so = new SoapOperation();
				so.setEnloseActionByQUote(encloseActionWithQuote);
				currentOperation = so;
				XmlToWsdlActionCodeI.this.currentOperation = currentOperation;
				if (currentStyle != null) {
					if (currentStyle.equals("document")) {
						so.setStyle(SoapOperation.SoapStyle.DOCUMENT);
					} else if (currentStyle.equals("rpc")) {
						so.setStyle(SoapOperation.SoapStyle.RPC);
					}
				}
				String actionURI = attributs.getValue("md:actionURI");
				if (actionURI != null) {
					so.setActionURI(actionURI);
				}
			} else if (currentPort instanceof HttpPort) {
				HttpOperation ho = new HttpOperation(runtimeContext);
				ho.setTemporaryFolder(tempFolder);
				ho.setXmlVersion(xmlVersion);
				currentOperation = ho;
				XmlToWsdlActionCodeI.this.currentOperation = currentOperation;
				ho.setMethodAddress(attributs.getValue("md:address"));
			}

			if (currentOperation != null) {
				currentOperation.ctx = XmlToWsdlActionCodeI.this;
				currentOperation.path = currentPath;
				currentOperation.port = currentPort;
				if (currentOperation instanceof HttpOperation) {
					((HttpOperation) currentOperation).setUrlEncoding(urlEncoding);
				}
			}
		}
	}

	/**
	 * Prefix used for xsi:nil and xsi:type in the output and for xsi:type on encoded RPC elements.
	 */
	private String xsiPrefix = "xsi";
	/**
	 * OASIS WS-Security extension and utility namespaces used for the Security, Timestamp and
	 * UsernameToken elements.
	 */
	public static final String WSSE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSU_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	public static final String DEFAULT_WSSE_PREFIX = "wsse";
	public static final String DEFAULT_WSU_PREFIX = "wsu";

	/**
	 * SHA-1 instance created on the first digest call and reused; MessageDigest.digest resets it
	 * after each hash.
	 */
	private MessageDigest digest;

	/**
	 * Replaced by computeWSSENamespaces when the default prefix is already bound to another
	 * namespace.
	 */
	private String wssePrefix = DEFAULT_WSSE_PREFIX;
	private String wsuPrefix = DEFAULT_WSU_PREFIX;

	private Map<String, CompiledScript> compiledScripts;

	/**
	 * USER and PASSWORD values from prepare, exposed to the operations through getUser and
	 * getPassword.
	 */
	private String user;

	private ISecretValue password;

	private SecureRandom random;

	/**
	 * Hashes nonce bytes, then created text, then the password, concatenated in that order, with
	 * SHA-1 and returns Base64. A null nonce or created value contributes no bytes. For example, a
	 * 16-byte nonce, created text of n bytes and a password of p bytes hash 16+n+p bytes, and the
	 * 20-byte result encodes to 28 characters.
	 */
	public String digest(String nonce, String created, byte[] password) throws NoSuchAlgorithmException {
		String passwdDigest = null;
		byte[] b1 = nonce != null ? Base64.getDecoder().decode(nonce) : new byte[0];
		byte[] b2 = created != null ? created.getBytes(StandardCharsets.UTF_8) : new byte[0];
		byte[] b3 = password;
		byte[] b4 = new byte[b1.length + b2.length + b3.length];
		int offset = 0;
		System.arraycopy(b1, 0, b4, offset, b1.length);
		offset += b1.length;
		System.arraycopy(b2, 0, b4, offset, b2.length);
		offset += b2.length;
		System.arraycopy(b3, 0, b4, offset, b3.length);
		byte[] digestBytes = null;
		if (digest == null) {
			digest = MessageDigest.getInstance("SHA-1");
		}
		digestBytes = digest.digest(b4);
		passwdDigest = Base64.getEncoder().encodeToString(digestBytes);
		return passwdDigest;
	}

	/**
	 * Returns length random bytes from a SHA1PRNG SecureRandom created on first use and reused
	 * afterwards.
	 */
	public byte[] nonce(int length) throws NoSuchAlgorithmException {
		byte[] temp;
		if (random == null) {
			random = SecureRandom.getInstance("SHA1PRNG");
		}
		temp = new byte[length];
		random.nextBytes(temp);
		return temp;
	}

	/**
	 * Null unless OAuth parameters were bound in prepare. The handler adds OAuth2 Bearer headers
	 * to HTTP inputs and attaches the OAuth 1.0 metadata to each HttpOperation.
	 */
	OAuth2Metadata oAuth2 = null;
	OAuthMetadata oAuth = null;

	/**
	 * After the base stop, aborts the connections of the operation being processed, read through
	 * the outer mirror field.
	 */
	@Override
	public void stopAction(Thread th) {
		super.stopAction(th);
		if (currentOperation != null) {
			currentOperation.killOpenedConnections();
		}
	}

	/**
	 * Null unless prepare built a custom SSLContext from key or trust managers.
	 */
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	/**
	 * Null unless IGNORE_HOSTNAME_VERIFIER was set, in which case it accepts every host.
	 */
	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	/**
	 * @return the proxyUser
	 */
	public String getProxyUser() {
		return proxyUser;
	}

	/**
	 * @return the proxyPassword
	 */
	public ISecretValue getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * @return the readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return the delayBetweenInvocation
	 */
	public int getDelayBetweenInvocation() {
		return delayBetweenInvocation;
	}

	/**
	 * @return the technicalErrorRetryNumber
	 */
	public Integer getTechnicalErrorRetryNumber() {
		return technicalErrorRetryNumber;
	}

	/**
	 * @return the retryNumber
	 */
	public int getRetryNumber() {
		return retryNumber;
	}

	/**
	 * @return the technicalErrorRetryDelay
	 */
	public Integer getTechnicalErrorRetryDelay() {
		return technicalErrorRetryDelay;
	}

	/**
	 * @return the retryDelay
	 */
	public int getRetryDelay() {
		return retryDelay;
	}

	/**
	 * @return the technicalErrorAcceptanceNumber
	 */
	public Integer getTechnicalErrorAcceptanceNumber() {
		return technicalErrorAcceptanceNumber;
	}

	/**
	 * @return the activeScripting
	 */
	public boolean isActiveScripting() {
		return activeScripting;
	}

	/**
	 * @return the soapStartMessageScript
	 */
	public String getSoapStartMessageScript() {
		return soapStartMessageScript;
	}

	/**
	 * @return the bindings
	 */
	public Bindings getBindings() {
		return bindings;
	}

	/**
	 * @return the engine
	 */
	public ScriptEngine getEngine() {
		return engine;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password
	 */
	public ISecretValue getPassword() {
		return password;
	}

	/**
	 * @return the compiledScripts
	 */
	public Map<String, CompiledScript> getCompiledScripts() {
		return compiledScripts;
	}
}
