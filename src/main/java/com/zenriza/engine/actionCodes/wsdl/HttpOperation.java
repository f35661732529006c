/*
 * Sends one WSDL-described HTTP operation through HttpURLConnection and replays its response into
 * an XML writer. A caller first feeds request data, either as named parameters through
 * openParameter, addParameterValue and closeParameter, or as an input document built with
 * openElement, addText, setAttribute and endElement. invoke then retries invoke2, which routes GET
 * and DELETE to getInvoke and other verbs to postInvoke; both build the connection in
 * getConnection and read it in call, which leaves the body in is or err together with the status
 * code, message and any IOException. writeMessage and writeFault stream that saved state into the
 * output, and clear resets the per-request state between calls. When the port's sent or received
 * folders are set, every URL, header set and body is also copied to files named after msgName.
 */
package com.zenriza.engine.actionCodes.wsdl;

import com.zenriza.engine.actionCodes.utils.XmlReaderToWriter;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.zenriza.engine.common.ntlm.NtlmMetadata;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.runtime.json.JsonUtils;
import com.semarchy.xdi.base.core.auth.OAuth;
import com.semarchy.xdi.base.core.auth.OAuthMetadata;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.net.proxy.URLUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uses port, ctx, state and the part states from Operation; one instance holds the state of a
 * single in-flight request, so its fields are overwritten on each invoke.
 */
public class HttpOperation extends Operation {

    /**
     * Says how a part's content is carried: BINARY as base64 text, STRING as plain text, URI as a
     * file URI whose file holds the bytes, JSON as a body converted to or from XML; a null type
     * means plain XML.
     */
    public enum PartType {
        BINARY,
        STRING,
        JSON,
        URI;
        
        /**
         * base64Binary, anyURI and string give BINARY, URI and STRING, as for the input and fault
         * parts, and any other name gives null. A null argument makes the switch throw
         * NullPointerException.
         */
        public static PartType fromMdType(String mdType) {
            switch (mdType) {
            case "base64Binary":
                return BINARY;
            case "anyURI":
                return URI;
            case "string":
                return STRING;
            }
            return null;
        }
    }
    
    /**
     * Only XML changes behaviour in this class: endElement adds buffered text to the document as a
     * text node only in that mode, otherwise the text is kept for postInvoke to send as a raw
     * body.
     */
    public enum InputMode {
        PARAM,
        XML,
        HEADER,
        RAW,
        ;
    }
    
    /**
     * GET and DELETE are sent by getInvoke with no body; POST, PUT and PATCH go through
     * postInvoke, which can write a form body or a document.
     */
    public enum HttpVerb {
        GET,
        DELETE,
        POST,
        PUT,
        PATCH,
        ;
    }
    
    /**
     * Random per instance and used in temporary file names, so instances that share a temporary
     * folder write separate files such as uuid_0.data.
     */
    String uuid = UUID.randomUUID().toString();
    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Path appended to the port's mainAdress; it may contain {name} placeholders that getUrlString
     * fills from queryReplacementParams.
     */
    private String methodAddress;

    /**
     * Inner rather than static so getEncodedValue can read the outer urlEncoding.
     */
    public class Param {
        public Param(String localName) {
            this.name = localName;
        }

        boolean encode = true;
        
        public void setEncode(boolean encode) {
            this.encode = encode;
        }

        String name;
        String value;
        
        /**
         * Encodes with URLEncoder in urlEncoding when one is set, otherwise with the
         * platform-default overload; with encode false the raw value is returned. With UTF-8, a
         * value of "a b&c" becomes "a+b%26c".
         */
        public String getEncodedValue() throws UnsupportedEncodingException {
            if (encode) {
                if (HttpOperation.this.urlEncoding != null) {
                    return URLEncoder.encode(this.value, HttpOperation.this.urlEncoding);
                }
                return URLEncoder.encode(this.value);
            } else {
                return value;
            }
        }

        /**
         * Appends because a value can arrive in several addParameterValue chunks: "ab" then "cd"
         * gives "abcd". The first chunk is assigned, so no "null" prefix appears.
         */
        public void setValue(String value) {
            if (this.value == null) {
                this.value = value;
            } else {
                this.value += value;
            }
        }
    }

    /**
     * The parameter currently receiving text; openParameter sets it and closeParameter clears it,
     * so addParameterValue outside an open parameter dereferences null.
     */
    private Param currentParam;
    /**
     * Response body of the last call, or its in-memory copy when received messages are being
     * saved; invoke2 nulls it before each attempt.
     */
    private InputStream is;
    /**
     * Error body of the last failed attempt, handled in the same way as is and read by writeFault.
     */
    private InputStream err;
    /**
     * Charset name for URLEncoder; when null the platform-default URLEncoder overload is used.
     */
    private String urlEncoding;

    InputMode inputMode = null;

    public InputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    RuntimeContext rc;
    /**
     * Synchronized because killOpenedConnections may run on another thread while call is blocked;
     * call adds the connection before reading and removes it in its finally block.
     */
    private Set<HttpURLConnection> openedHttpConnections = Collections.synchronizedSet( new HashSet<HttpURLConnection>());
    
    public HttpOperation(RuntimeContext rc) {
        this.rc = rc;
    }

    /**
     * The list is created on the first add, so a null list means no parameter of that kind was
     * opened; encode reports that as null and nothing is appended.
     */
    private class Params {
        List<Param> paramList;

        private void add(Param add) {
            if (paramList == null) {
                paramList = new ArrayList<>();
            }
            paramList.add(add);
        }

        
        /**
         * Appends "name=value", joining with "&" when the builder already holds a parameter, so
         * a=1 then b="x y" gives "a=1&b=x+y". The checked encoding exception is wrapped in
         * IllegalArgumentException because the caller runs this from a stream lambda, and encode
         * unwraps it again.
         */
        private void appendParameterInQuery(StringBuilder queryString, Param param) throws IllegalArgumentException {
            if (!queryString.isEmpty()) {
                queryString.append("&");
            }
            String name = param.name;
            try {
                // A name wrapped as "_." ... "._" loses two characters at each end, is hex-decoded
                // by JsonUtils, then URL-encoded unless disableParamsEncoding is set; any other
                // name is appended exactly as given.
                if (name.startsWith("_.") && name.endsWith("._")) {
                    name = name.substring(2, name.length() - 2);
                    name = JsonUtils.decodeHexString(name);
                    if (!disableParamsEncoding) {
                        if (urlEncoding != null) {
                            name = URLEncoder.encode(name, urlEncoding);
                        } else {
                            name = URLEncoder.encode(name);
                        }
                    }
                }
                // The value always goes through getEncodedValue, so its own encode flag applies
                // whatever happened to the name.
                queryString.append(String.format("%s=%s", name, param.getEncodedValue()));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        
        /**
         * Parameters lacking a name or a value are skipped; if every listed parameter is skipped
         * the result is an empty string, not null.
         */
        private String encode() throws UnsupportedEncodingException {
            if (paramList == null) {
                return null;
            }
            StringBuilder queryString = new StringBuilder();
            try {
                paramList.stream().filter(p -> p != null && p.name != null && p.value != null).forEach(p -> appendParameterInQuery(queryString, p));
            } catch (IllegalArgumentException e) {
                // Restores the checked exception wrapped by appendParameterInQuery so callers see
                // UnsupportedEncodingException.
                throw (UnsupportedEncodingException) e.getCause();
            }
            return queryString.toString();
        }

        Params() {
            
        }
        
        /**
         * Substitutes each "{name}" in the address with the parameter's encoded value; with
         * replacePlus, the "+" that URLEncoder uses for a space becomes "%20", so "/items/{id}"
         * with id "a b" gives "/items/a%20b". An encoded literal plus is "%2B" and stays as it is.
         */
        public String replace(String methodAddress, boolean replacePlus) throws UnsupportedEncodingException {
            String tempMethodAddress = methodAddress;
            if (paramList == null) {
                return methodAddress;
            }
            for (Param param : paramList) {
                String replace = param.getEncodedValue();
                if (replacePlus) {
                    // This also turns a raw "+" into "%20" in a type 9 value, because those values
                    // are not encoded first.
                    replace = replace.replace("+", "%20");
                }
                tempMethodAddress = tempMethodAddress.replace("{" + param.name + "}", replace);
            }
            return tempMethodAddress;
        }


    }
    
    /**
     * Body form parameters (type 2), sent by postInvoke as the request body.
     */
    Params contentEncodedParams = new Params();
    /**
     * Query string parameters (type 1), appended to the URL by initURL.
     */
    Params queryEncodedParams = new Params();
    /**
     * Path placeholders (types 4 and 9), substituted into methodAddress by getUrlString.
     */
    Params queryReplacementParams = new Params();
    /**
     * Header parameters (type 3), set on the connection by getConnection.
     */
    Params headerParams = new Params();

    /**
     * Output element names that writeMessage fills from the response header of the same name
     * rather than from the body.
     */
    Set<String> outputHeaderParamsName = new HashSet<>();
    String responseCodeName = null;
    String errorExceptionName = null;
    String errorMessageName = null;

    /**
     * Affects only hex-decoded parameter names in appendParameterInQuery; values follow each
     * Param's own encode flag.
     */
    boolean disableParamsEncoding = false;

    /**
     * paramType = 1 for URL Query String <br/>
     * 2 for input parameter whose content is encoded as a query string in the request body. <br/>
     * 3 for an input header parameter whose content is using in the resquest header. <br/>
     * 4 for a encoded replacement <br/>
     * 5 for a return parameter whose content is the HTTP Response Code.
     * 6 the http return header (value of http header) <br/>
     * 7 the http return message <br/>
     * 8 the http method ("GET", "POST", ...) <br/>
     * 9 the http replacement <br/>
     * 10 the error message <br/>
     * 11 the error exception stack trace <br/>
     * @param localName
     * @param paramType
     */
    public void openParameter(String localName, int paramType) {
        // Marks a parameter as open; invoke sends nothing while this stays false.
        parameterStatus = false;
        // An openParameter arriving while one is open is ignored, so values keep going to the
        // parameter opened first.
        if (this.currentParam == null) {
            currentParam = new Param(localName);
            if (paramType == 1 ) {
                this.queryEncodedParams.add(currentParam);
            } else if (paramType == 2) {
                this.contentEncodedParams.add(currentParam);
            } else if (paramType == 3) {
                this.headerParams.add(currentParam);
            } else if (paramType == 4 || paramType == 9) {
                this.queryReplacementParams.add(currentParam);
                if (paramType == 9) {
                    currentParam.setEncode(false);
                }
            } else if (paramType == 5) {
                // For types 5, 6, 7, 10 and 11 only the name is kept; currentParam still absorbs
                // addParameterValue calls, but it is stored in no list, so its value is dropped.
                this.responseCodeName = localName;
            } else if (paramType == 6) {
                this.outputHeaderParamsName.add(localName);
            } else if (paramType == 7) {
                this.responseMessageName = localName;
            } else if (paramType == 8) {
                // The type 8 value becomes the verb in getConnection and getVerb, overriding the
                // port's verb.
                this.method = currentParam;
            } else if (paramType == 10) {
                this.errorMessageName = localName;
            } else if (paramType == 11) {
                this.errorExceptionName = localName;
            }
        }
    }
    /**
     * Ends the current parameter and allows invoke to send the request again.
     */
    public void closeParameter() {
        this.currentParam = null;
        parameterStatus = true;
    }


    /**
     * True when no parameter is open; invoke skips every attempt while it is false and goes
     * straight to error counting.
     */
    boolean parameterStatus = true;

    private String responseMessage;

    /**
     * Millisecond timestamp set by initURL and used as the base name of the saved .in, .header.in,
     * .content.in, .out and .header.out files, so all files of one request share it.
     */
    private String msgName;

    /**
     * Needs an open parameter; text is appended through Param.setValue.
     */
    public void addParameterValue(String string) {
        this.currentParam.setValue(string);
    }
    
    /**
     * When set, getConnection adds an OAuth Authorization header computed over the query and body
     * parameters.
     */
    OAuthMetadata oauth;
    private NtlmMetadata ntlmMetadata = null;


    /**
     * Zero means no HTTP status was obtained, which invoke counts as a technical error rather than
     * a functional one.
     */
    private int responseCode;
    private String responseMessageName;

    private Param method;

    /**
     * Last connection passed to call; writeMessage reads output headers from it, and clear nulls
     * it.
     */
    private HttpURLConnection conn;

    /**
     * Last IOException; call resets it, writeMessage and writeFault report it, and invoke may
     * rethrow it.
     */
    IOException exception;

    public void setOauth(OAuthMetadata oauth) {
        this.oauth = oauth;
    }
    
    public void setNtlmMetadata(NtlmMetadata ntlmMetadata) {
        this.ntlmMetadata = ntlmMetadata;
    }
    
    /**
     * HttpURLConnection.setRequestMethod rejects PATCH, so the protected method field is written
     * by reflection instead. For the JDK HTTPS implementation the field is set on the connection
     * held in its delegate field, since that inner object performs the request. A missing field or
     * refused access becomes an AssertionError.
     */
    private void setRequestMethod(HttpURLConnection c, String value) {
        try {
            Object target;
            if (c.getClass().getName().equals("sun.net.www.protocol.https.HttpsURLConnectionImpl")) {
                Field delegate = c.getClass().getDeclaredField("delegate");
                delegate.setAccessible(true);
                target = delegate.get(c);
            } else {
                target = c;
            }
            Field f = HttpURLConnection.class.getDeclaredField("method");
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException|NoSuchFieldException ex) {
            throw new AssertionError(ex);
        }
    }
    
    // initiate httpURLConnection
    // login/password
    // Header
    // Add HTTP Method
    // Add Timeout
    HttpURLConnection getConnection() throws Exception {
        // Built without the query string, which initURL appends next; the OAuth signature below is
        // computed over this shorter URL. initURL also sets msgName, so it runs before any file is
        // saved.
        String urlString = getUrlString();
        URL url = initURL(urlString);

        // creates the connection
        HttpURLConnection localConn;
        Proxy proxy = ctx.getProxy();
        if (proxy != null) {
            localConn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            localConn = (HttpURLConnection) url.openConnection();
        }
        // The hostname verifier and socket factory from ctx apply only to HTTPS connections and
        // only when ctx provides them.
        if (localConn instanceof HttpsURLConnection) {
            if (ctx.getHostnameVerifier() != null) {
                ((HttpsURLConnection) localConn).setHostnameVerifier(ctx.getHostnameVerifier());
            }
            if (ctx.getSslSocketFactory() != null) {
                ((HttpsURLConnection) localConn).setSSLSocketFactory(ctx.getSslSocketFactory());
            }
        }

        // sets the user and proxy credentials
        {
            HttpURLConnection localConn2 = localConn;
            // Both passwords are decrypted inside the ctx.secret callback with its ISecretContext
            // and passed straight to URLUtil.setUserHeader, so no decrypted value is kept in a
            // field.
            ctx.secret(new ISecretStatement<Object>() {
                @Override
                public Object execute(ISecretContext context) throws Throwable {
                    URLUtil.setUserHeader(//
                            localConn2, //
                            ctx.getUser(), //
                            ctx.getPassword().decryptString(context), //
                            ctx.getProxyUser(), //
                            ctx.getProxyPassword().decryptString(context));
                    return null;
                }
            });
        }

        // add HTTP Method (from the method parameter, else defined by the port)
        String verb = null;
        // Upper-casing lets a method parameter of "post" select POST.
        if (method != null && method.value != null) {
            verb = method.value.toUpperCase();
        } else {
            verb = ((HttpPort) port).verb.name();
        }


        //add timeouts
        localConn.setReadTimeout(ctx.getReadTimeout());//millis
        localConn.setConnectTimeout(ctx.getConnectionTimeout());//millis

        // The authenticator is registered before any request property is set or the request is
        // sent.
        if (ntlmMetadata != null) {
            addNtlmAuthenticator(localConn);
        }

        if (oauth != null) {
            String oauthHeader = null;
            // TreeMap keeps the parameters sorted by name; a body parameter with the same name as
            // a query parameter replaces it, and raw, unencoded values are used.
            Map<String, String> parameters = new TreeMap<>();
            if (queryEncodedParams.paramList != null) {
                for ( Param param : this.queryEncodedParams.paramList ) {
                    parameters.put(param.name, param.value);
                }
            }
            if (contentEncodedParams.paramList != null) {
                for ( Param param : this.contentEncodedParams.paramList ) {
                    parameters.put(param.name, param.value);
                }
            }
            oauthHeader = OAuth.generateHeader(urlString, verb, oauth, parameters);
            localConn.setRequestProperty("Authorization", oauthHeader);
        }

        // setRequestProperty replaces any earlier value for the same name, so a header parameter
        // named Authorization would replace the OAuth header.
        if (this.headerParams.paramList != null) {
            for ( Param param : this.headerParams.paramList ) {
                localConn.setRequestProperty(param.name, param.value);
            }
        }
        
        // PATCH goes through the reflective setter; GET, DELETE, POST and PUT use the standard
        // one.
        if (verb.equals("PATCH")) {
            setRequestMethod(localConn, verb);
        } else {
            localConn.setRequestMethod(verb);
        }

        // Port-level headers go last and use addRequestProperty, so they add values next to
        // same-named header parameters instead of replacing them.
        addHeader(localConn);

        return localConn;
    }

    /**
     * Looks setAuthenticator up by reflection on the runtime class and installs an Authenticator
     * that answers every request with the NTLM user and password from ntlmMetadata; a runtime
     * without that method yields an EngineExceptionI.
     */
    private void addNtlmAuthenticator(HttpURLConnection conn) throws Exception {
        try {
            Method setAuthMethod = conn.getClass().getMethod("setAuthenticator", Authenticator.class);
            setAuthMethod.invoke(conn, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    
                    return new PasswordAuthentication(ntlmMetadata.getFullNtlmUser(), ntlmMetadata.getNtlmPassword().toCharArray());
                }
            });
        } catch (NoSuchMethodException e) {
          throw new EngineExceptionI(Messages.getString("HttpOperation.0"));
        }
    }

    /**
     * Returns 1 once the body stream is obtained and -1 on any IOException; HttpURLConnection
     * throws from getInputStream for error statuses such as 404 or 500. On both paths, code and
     * message are filled when the server answered, and response headers are saved in the finally
     * block.
     */
    int call(HttpURLConnection conn) throws IOException {
        // Registered first so killOpenedConnections can disconnect it while it waits for the
        // server.
        openedHttpConnections.add(conn);
        // Reset so that values from a previous attempt cannot steer invoke's retry choice.
        exception = null;
        this.responseMessage = null;
        this.responseCode = 0;
        
        this.conn = conn;
        try {
            serializeUrl(conn.getURL());
            is = conn.getInputStream();
            is = serializeInput(is);
            responseMessage = conn.getResponseMessage();
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            // getErrorStream can return null, for example when no connection was made;
            // serializeInput passes null through and writeFault then writes nothing.
            err = conn.getErrorStream();
            err = serializeInput(err);
            exception = e;
            // The status lookup can fail again when no response exists; responseCode then stays 0,
            // which invoke counts as technical.
            try {
                responseMessage = conn.getResponseMessage();
                responseCode = conn.getResponseCode();
            } catch (Exception logEx) {
                logger.warn(Messages.getString("HttpOperation.12"), logEx);
            }
            return -1;
        } finally {
            openedHttpConnections.remove(conn);
            try {
                // Failures here are only logged, so saving headers never changes the returned
                // result.
                serializeResponseHeader(conn);
            } catch(Exception e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        }

        return 1;
    }

    /**
     * Sends no body; the request goes out when call asks for the response.
     */
    private int getInvoke() throws Exception {
        HttpURLConnection tempConn = getConnection();
        tempConn.setDoOutput(true);
        return call(tempConn);
    }

    String inputContentType = null;
    PartType inputType;
    PartType outputType;
    PartType faultType;

    public void setFaultType(PartType faultType) {
        this.faultType = faultType;
    }
    
    public void setOutputPartType(PartType type) {
        this.outputType = type;
    }

    /**
     * Accepts the first non-null content type and a repeat of the same value, and null clears it;
     * a different non-null value, such as text/xml after application/json, throws.
     * setOutputContentType and the encoding setters below follow the same rule.
     */
    public void setInputContentType(String inputContentType) throws Exception {
        if (this.inputContentType != null && inputContentType != null && !this.inputContentType.equals(inputContentType)) {
        throw new Exception(Messages.getString("HttpOperation.1") + this.inputContentType + Messages.getString("HttpOperation.2") + inputContentType);
        }
        this.inputContentType = inputContentType;
    }

    private String getUrlString() throws UnsupportedEncodingException {
        String tempMethoddAdress = methodAddress;
        if (queryReplacementParams != null) {
            tempMethoddAdress = queryReplacementParams.replace(this.methodAddress, true);
        }
        return ((HttpPort) port).mainAdress + tempMethoddAdress;
    }

    /**
     * Passed to the JSON-to-XML conversion of response and fault bodies.
     */
    private String xmlVersion = "1.0";
    
    public void setXmlVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    private URL initURL(String urlString) throws UnsupportedEncodingException, MalformedURLException, SecurityException, IllegalArgumentException {
        lastQueryString = queryEncodedParams.encode();

        String sUrl = null;
        if (urlString.contains("?")) {
            sUrl = urlString + ((lastQueryString != null) ? "&"+lastQueryString : "");
        } else {
            sUrl = urlString + ((lastQueryString != null) ? "?"+lastQueryString : "");
        }
        this.msgName = Long.toString(System.currentTimeMillis());
        
        URL url = new URL(sUrl);
        return url;
    }
    /**
     * A form body from content parameters takes precedence; otherwise the input document or
     * buffered text is sent according to inputType, and with neither nothing is written. When the
     * sent folder is set, the body is produced twice, once into the .content.in file and once to
     * the connection.
     */
    private int postInvoke() throws Exception {
        HttpURLConnection localConn = null;
        try {
            localConn = getConnection();
            localConn.setDoOutput(true);
            localConn.setDoInput(true);
            
            // Replaces the query kept by initURL, so after this line lastQueryString holds the
            // form body, or null when there are no body parameters.
            lastQueryString = contentEncodedParams.encode();

            if (lastQueryString != null) {
                localConn.setRequestProperty("Content-Type", inputContentType);
                try (OutputStreamWriter wr = new OutputStreamWriter(localConn.getOutputStream());) {
                    if (lastQueryString != null) {
                        wr.write(lastQueryString);
                        wr.flush();
                    }
                }
            } else {
                // document exists once openElement was called; without it, text buffered by
                // addText is the body for STRING, BINARY and URI parts.
                if (document != null || inputType != null) {
                    if (inputContentType != null) {
                        localConn.setRequestProperty("Content-Type", inputContentType);
                    }
                    // The request header file is written only on this document or text path,
                    // before the body is sent.
                    serializeRequestHeader(localConn);
                    if (port.wsdl.sentMessagesFolder != null) {
                        try(FileOutputStream fos = new FileOutputStream(new File(port.wsdl.sentMessagesFolder, msgName + ".content.in"))) {
                            if (document != null) {
                                if (inputType == PartType.JSON) {
                                    // The document is first serialized to XML and then converted,
                                    // reading in ctx's encoding and writing in inputEncoding.
                                    transformXmlToJson(fos, ctx.getEncoding(), inputEncoding);
                                } else {
                                    transformDocumentToOutputStream(new DOMSource(document), fos);
                                }
                            } else if (inputType == PartType.STRING) {
                                // getBytes without a charset encodes the text in the platform
                                // default charset.
                                try (InputStream fis = new ByteArrayInputStream(text.toString().getBytes()); ) {
                                    IOUtils.copy(fis, fos);
                                }
                            } else if (inputType == PartType.BINARY) {
                                // The text is base64 and is decoded to the raw bytes to send.
                                try (InputStream fis = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(text.toString())); 
                                ) {
                                    IOUtils.copy(fis, fos);
                                }
                            } else if (inputType == PartType.URI) {
                                // The text must be a file URI; new File(URI) rejects other schemes
                                // with IllegalArgumentException.
                                try (InputStream fis = new FileInputStream(new File(new URI(text.toString()))); 
                                ) {
                                    IOUtils.copy(fis, fos);
                                }
                            }
                        }
                    }
                    // Sends the real body to the connection, using the same branches as the file
                    // copy above.
                    if (document != null) {
                        if (inputType != null && inputType == PartType.JSON) {
                            transformXmlToJson(localConn.getOutputStream(), ctx.getEncoding(), inputEncoding);
                        } else {
                            transformDocumentToOutputStream(new DOMSource( document ), localConn.getOutputStream() );
                        }
                    } else if (inputType == PartType.STRING) {
                        try (InputStream fis = new ByteArrayInputStream(text.toString().getBytes());) {
                            // The buffer is released once its bytes are held by the stream.
                            text = null;
                            IOUtils.copy(fis, localConn.getOutputStream());
                        }
                    } else if (inputType == PartType.BINARY) {
                        try (InputStream fis = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(text.toString()));) {
                            text = null;
                            IOUtils.copy(fis, localConn.getOutputStream());
                        }
                    } else if (inputType == PartType.URI) {
                        try (InputStream fis = new FileInputStream(new File(new URI(text.toString()))); ) {
                            text = null;
                            IOUtils.copy(fis, localConn.getOutputStream());
                        }
                    }
                    text = null;
                }
            }

            // The body is complete, so call now reads the response.
            return call(localConn);
        } catch (IOException e) {
            exception = e;
            if (localConn != null) {
                err = localConn.getErrorStream();
                err = serializeInput(err);
                try {
                    responseMessage = localConn.getResponseMessage();
                    responseCode = localConn.getResponseCode();
                } catch (Exception logEx) {
                    logger.warn(Messages.getString("HttpOperation.12"), e);
                }
            }
            return -1;
        }
    }


    /**
     * Clears the previous attempt's streams so stale output is not written. The configured delay
     * between invocations applies only to the first attempt, since retries pass isOnFail as true.
     */
    private int invoke2(boolean isOnFail) throws Exception {
        is = null;
        err = null;
        int ret = 0;
        if (ctx.getDelayBetweenInvocation() > 0 && !isOnFail) {
            Thread.sleep(ctx.getDelayBetweenInvocation());
        }
        if (isGetOrDeleteVerb()) {
            ret = getInvoke();
        } else {
            ret = postInvoke();
        }
        return ret;
    }

    
    /**
     * valueOf throws IllegalArgumentException for a method value outside the enum, such as "HEAD".
     */
    public HttpVerb getVerb() {
        if (this.method != null && this.method.value != null) {
            return HttpVerb.valueOf(this.method.value.toUpperCase());
        } else {
            return ((HttpPort) port).verb;
        }
    }
    
    public boolean isGetOrDeleteVerb() {
        HttpVerb verb = getVerb();
        if (verb == HttpVerb.GET || verb == HttpVerb.DELETE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        // Request parameters, output names, the input document and the last connection are reset.
        // Part types, encodings and the last response code and message carry over.
        this.queryEncodedParams = new Params();
        this.contentEncodedParams = new Params();
        this.headerParams = new Params();
        this.queryReplacementParams = new Params();
        this.outputHeaderParamsName.clear();
        this.responseCodeName = null;
        this.responseMessageName = null;
        this.errorExceptionName = null;
        this.errorMessageName = null;
        this.inputContentType = null;
        this.lastQueryString = null;
        this.method = null;
        // Dropped so writeMessage cannot read headers of the previous response.
        this.conn = null;
        // With document and currentElement null, the next openElement starts a new input document.
        this.document = null;
        this.rootElement = null;
        this.currentElement = null;
        
    }

    /**
     * Runs attempts until one returns 1 or a retry budget is exceeded. Attempts without any HTTP
     * status count as technical and the others as functional, each against its own limit and
     * delay. When every attempt fails, the error is counted on the WSDL totals and may be thrown;
     * otherwise -1 tells the caller to write the fault.
     */
    @Override
    public int invoke() throws Exception {
        if (this.parameterStatus) {
            int technicalErrorCount = 0;
            int functionalErrorCount = 0;
            // Both counters must stay within their limits: with a technical retry number of 2 and
            // a retry number of 0, up to three technical failures are tried, but a single
            // functional failure ends the loop because its count becomes 1.
            while (technicalErrorCount <= ctx.getTechnicalErrorRetryNumber().intValue() && functionalErrorCount <= ctx.getRetryNumber()) {
                int ret = invoke2((technicalErrorCount + functionalErrorCount) > 0);
                if (ret == 1) {
                    return 1;
                }
                // responseCode stays 0 only when no HTTP status could be read.
                if (responseCode == 0) { //technical Error
                    ++technicalErrorCount;
                    // Sleeps only when another attempt will follow, so the last failure returns
                    // without waiting.
                    if (ctx.getTechnicalErrorRetryDelay().intValue() > 0 && technicalErrorCount <= ctx.getTechnicalErrorRetryNumber().intValue()) {
                        Thread.sleep(ctx.getTechnicalErrorRetryDelay().intValue());
                    }
                } else { //functional Error
                    ++functionalErrorCount;
                    if (ctx.getRetryDelay() > 0 && functionalErrorCount <= ctx.getRetryNumber()) {
                        Thread.sleep(ctx.getRetryDelay());
                    }
                }
            }
        }
        // No status and no message means the server never answered.
        if (responseCode == 0 && responseMessage == null) {
            port.wsdl.technicalErrorNumber += 1;
            // A technical acceptance number of -1 disables the limit; with 2, the third technical
            // failure counted on this WSDL rethrows the stored exception.
            if (ctx.getTechnicalErrorAcceptanceNumber().intValue()  > -1 && port.wsdl.technicalErrorNumber > ctx.getTechnicalErrorAcceptanceNumber().intValue()) {
                throw exception;
            }
        } else {
            port.wsdl.errorNumber += 1;
        }
        // With errorAcceptanceNumber 0, the first counted functional error throws; -1 never throws
        // here.
        if (port.wsdl.errorAcceptanceNumber > -1 && port.wsdl.errorAcceptanceNumber < port.wsdl.errorNumber) {
            throw new IOException(Messages.getString("HttpOperation.3") +port.wsdl.errorNumber+")", exception);
        }
        return -1;
    }

    /**
     * Shared by writeMessage and writeFault, so URI files from both get distinct numbers:
     * uuid_0.data, uuid_1.data and so on.
     */
    int fileConunter = 0;
    /**
     * Response parser with external entities disabled and a resolver that returns an empty stream
     * for any external reference.
     */
    XMLInputFactory factory = createResponseInputFactory();
    String lastQueryString = null;

    private static XMLInputFactory createResponseInputFactory() {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputFactory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
        return inputFactory;
    }
    /**
     * Fills one output element by name: header names first, then status code, status message,
     * error message and stack trace, and otherwise the body. The body stream is read to its end,
     * so it can be written only once per call.
     */
    @Override
    public void writeMessage(AbstractXmlWriterAPI xwa, String localName, String firstLocalName) throws EngineExceptionI {
        // The output element name is used as the response header name; a header absent from the
        // response writes nothing.
        if (outputHeaderParamsName.contains(localName) && conn != null) {
            try {
                String header = conn.getHeaderField(localName);
                if (header != null) {
                    xwa.getXMLStreamWriter().writeCharacters(header);
                }
            } catch (XMLStreamException e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        } else if (this.responseCodeName != null && this.responseCodeName.equals(localName)) {
            try {
                // Written even when it is 0, meaning no HTTP status was received.
                xwa.getXMLStreamWriter().writeCharacters(String.valueOf(responseCode));
            } catch (XMLStreamException e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        } else if (this.responseMessageName != null && this.responseMessageName.equals(localName) && this.responseMessage != null) {
            try {
                xwa.getXMLStreamWriter().writeCharacters(responseMessage);
            } catch (XMLStreamException e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        } else if (this.errorMessageName != null && this.errorMessageName.equals(localName)) {
            try {
                if (exception != null) {
                    xwa.getXMLStreamWriter().writeCharacters(exception.getLocalizedMessage());
                }
            } catch (XMLStreamException e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        } else if (this.errorExceptionName != null && this.errorExceptionName.equals(localName)) {
            try {
                if (exception != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                xwa.getXMLStreamWriter().writeCharacters(sw.toString());
                }
            } catch (XMLStreamException e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
            }
        } else if ( is != null) {
            try {
                // Raw response bytes are written as base64 text.
                if (outputType == PartType.BINARY) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                        IOUtils.copy(is, baos);
                        xwa.getXMLStreamWriter().writeCharacters(DatatypeConverter.printBase64Binary(baos.toByteArray()));
                    }
                } else if (outputType == PartType.STRING) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                        IOUtils.copy(is, baos);
                        // The bytes are decoded as UTF-8 whatever outputEncoding says.
                        xwa.getXMLStreamWriter().writeCharacters(DatatypeConverter.printString(new String(baos.toByteArray(), StandardCharsets.UTF_8)));
                    }
                } else if (outputType == PartType.URI) {
                    // The body is saved to tempFolder/uuid_N.data and only that file's URI is
                    // written; the file is not deleted here.
                    File file = new File(tempFolder + File.separator + uuid + "_" + (fileConunter++) + ".data");
                    try (OutputStream os = new FileOutputStream(file);) {
                        IOUtils.copy(is,  os);
                        xwa.getXMLStreamWriter().writeCharacters(file.toURI().toASCIIString());
                    }
                } else {
                    // XML is copied as parsed; JSON is first converted to XML, read in
                    // outputEncoding and written in ctx's encoding, and is then parsed with that
                    // same encoding.
                    InputStream tempInputStream = is;
                    if (outputType == PartType.JSON) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        JsonUtils.convertJsonToXml(is, baos, this.outputEncoding, this.ctx.getEncoding(), false, true, null, this.xmlVersion);
                        tempInputStream = new ByteArrayInputStream(baos.toByteArray());
                    }
                    XMLStreamReader xsr = factory.createXMLStreamReader(tempInputStream, this.ctx.getEncoding());
                    try {
                        XmlReaderToWriter xw = XmlReaderToWriter.createInstance();
                        if (outputType == PartType.JSON) {
                            xw.setSkipProof(1);
                        }
                        xw.writeAll(xsr, 
                            xwa.getXMLStreamWriter());
                    }
                    finally {
                        xsr.close();
                    }
                }
            } catch (Exception e) {
                InputStreamReader isr = new InputStreamReader(is);
                StringBuilder sb = new StringBuilder();
                int c = -1;
                do {
                    // c starts at -1, so the first pass only reads and the loop ends on end of
                    // stream.
                    if (c != -1) {
                        sb.append((char) c);
                    }
                    try {
                        c = isr.read();
                    } catch (IOException readError) {
                        logger.warn("unexpected", readError);
                        c = -1;
                    }
                } while (c != -1);
                if (lastQueryString != null) {
                    throw new EngineExceptionI("Query: " + this.lastQueryString + "\nResponse: " + sb, e);
                }
                throw new EngineExceptionI(e);
            }
        }
    }


    @Override
    public boolean stopOpenOrClose() {
        // True only while an output part is open in the OUTPUT state or a fault part is open in
        // the FAULT state.
        if ((state == OperationState.OUTPUT && outputPartState == PartState.OPEN) || ((state == OperationState.FAULT && faultPartState == PartState.OPEN))) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Cursor into the input document; null means the next openElement starts a new document.
     */
    Element currentElement;

    /**
     * Writes the error body like writeMessage writes the body, using faultType, and adds the count
     * of elements written to the writer's open-element count. The local factory also turns DTD
     * support off. On failure the parsing error is only logged, and the thrown exception carries
     * the status message and the HTTP exception.
     */
    @Override
    public void writeFault(AbstractXmlWriterAPI xwa) throws EngineExceptionI {
        if ( err != null) {
            XMLInputFactory localFactory = XMLInputFactory.newInstance();
            localFactory.setProperty("javax.xml.stream.supportDTD",false);
            localFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            try {
                if (faultType == PartType.BINARY) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                        IOUtils.copy(err, baos);
                        xwa.getXMLStreamWriter().writeCharacters(DatatypeConverter.printBase64Binary(baos.toByteArray()));
                    }
                } else if (faultType == PartType.STRING) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                        IOUtils.copy(err, baos);
                        xwa.getXMLStreamWriter().writeCharacters(DatatypeConverter.printString(new String(baos.toByteArray(), StandardCharsets.UTF_8)));
                    }
                } else if (faultType == PartType.URI) {
                    File file = new File(tempFolder + File.separator + uuid + "_" + (fileConunter++) + ".data");
                    try (OutputStream os = new FileOutputStream(file);) {
                        IOUtils.copy(err, os);
                        xwa.getXMLStreamWriter().writeCharacters(file.toURI().toASCIIString());
                    }
                } else {
                    InputStream tempInputStream = err;
                    if (faultType == PartType.JSON) {
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                            JsonUtils.convertJsonToXml(err, baos, this.outputEncoding, this.ctx.getEncoding(), false, true, null, this.xmlVersion);
                            tempInputStream = new ByteArrayInputStream(baos.toByteArray());
                        }
                    }
	               XMLStreamReader xsr = localFactory.createXMLStreamReader(tempInputStream, this.ctx.getEncoding());
	               try {
	                    XmlReaderToWriter xw = XmlReaderToWriter.createInstance();
	                    if (faultType == PartType.JSON) {
	                        xw.setSkipProof(1);
	                    }
	                    int nbelt = xw.writeAll(xsr, 
	                            xwa.getXMLStreamWriter());
	                    xwa.incNbOpenedElement(nbelt);
	               }
	              finally {
	                  xsr.close();
	               }
                }
            } catch (Exception e) {
                logger.warn(Messages.getString("HttpOperation.12"), e);
                if (responseMessage != null) {
                    throw new EngineExceptionI(responseMessage, exception);
                } else {
                    throw new EngineExceptionI(exception);
                }
            }
        }
    }

    /**
     * Adds the WSDL-wide header parameters to every request.
     */
    private void addHeader(HttpURLConnection conn) {
        if (port.wsdl.headerParameters != null) {
            for (String key : port.wsdl.headerParameters.keySet()) {
                String value = port.wsdl.headerParameters.get(key);
                conn.addRequestProperty(key, value);
            }
        }
    }

    /**
     * Saves the full URL, query included, as msgName.in.
     */
    private void serializeUrl(URL url) throws IOException {
        if (port.wsdl.sentMessagesFolder != null) {
            try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.sentMessagesFolder, msgName + ".in" ));) {
                fos.write(url.toString().getBytes());
            }
        }
    }

    /**
     * Writes one "name: value" line per value; an entry with a null key writes only its value.
     */
    private void serializeRequestHeader(HttpURLConnection conn) throws IOException {
        if (port.wsdl.sentMessagesFolder == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.sentMessagesFolder, msgName + ".header.in" ));) {
            Map<String, List<String>> header = conn.getRequestProperties();
            if (header != null) {
                for ( Map.Entry<String, List<String>> entry : header.entrySet() ) {
                    for ( String value : entry.getValue() ) {
                        if (entry.getKey() != null) {
                            fos.write(entry.getKey().getBytes());
                            fos.write(": ".getBytes());
                        }
                        if (value != null) {
                            fos.write(value.getBytes());
                            fos.write("\n".getBytes());
                        }
                    }

                }
            }
        }
    }

    /**
     * The original stream can be read only once, so its bytes are copied into msgName.out and a
     * memory copy is returned in its place; with no folder or a null stream the argument is
     * returned unchanged.
     */
    private InputStream serializeInput(InputStream is) throws IOException {
        if (port.wsdl.receivedMessagesFolder != null && is != null) {
            try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.receivedMessagesFolder, msgName + ".out" ));) {
                return transformToByteArrayInputStream(is, fos);
            }
        } 
        return is;
    }


    /**
     * The JDK lists the status line under a null key, so that line is saved without a name.
     */
    private void serializeResponseHeader(HttpURLConnection conn) throws IOException {
        if (port.wsdl.receivedMessagesFolder == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.receivedMessagesFolder, msgName + ".header.out" ));) {
            Map<String, List<String>> header = conn.getHeaderFields();
            if (header != null) {
                for ( Map.Entry<String, List<String>> entry : header.entrySet() ) {
                    for ( String value : entry.getValue() ) {
                        if (entry.getKey() != null) {
                            fos.write(entry.getKey().getBytes());
                            fos.write(": ".getBytes());
                        }
                        if (value != null) {
                            fos.write(value.getBytes());
                            fos.write("\n".getBytes());
                        }
                    }

                }
            }
        }
    }
    
    
    /**
     * Copies in 8 KB chunks to both the file and memory; the whole body is held in memory until
     * the returned stream is read.
     */
    private static ByteArrayInputStream transformToByteArrayInputStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        baos.reset();
        while ((n = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, n);
            os.write(buffer, 0, n);
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * The input document; rootElement is set only for JSON input, where a superRoot wrapper holds
     * the top-level elements.
     */
    Document document;
    Element rootElement;

    /**
     * Text collected by addText since the last element opened.
     */
    private StringBuilder text;
    
    @Override
    public Element openElement(String localName, String nameSpaceURI, String forcePrefix) throws Exception {
        // Opening a child drops pending text, so only text directly before an endElement with no
        // child element in between is kept.
        if (text != null) {
            text = null;
        }
        if (currentElement == null) {
            initInputDocument();
        }
        Element newElement;
        // An element without a namespace takes the WSDL target namespace when prefixElement is
        // set.
        if (nameSpaceURI == null || nameSpaceURI.isEmpty()) {
        	 if (port.wsdl.prefixElement && port.wsdl.targetNamespace != null) {
        		 nameSpaceURI = port.wsdl.targetNamespace;
        	 }
        }
    	// forcePrefix wins; otherwise the prefix comes from the WSDL namespaces, then the global
    	// ones, so namespace "urn:x" mapped to "p" gives "p:a" for localName "a". With no prefix
    	// found the element is created without a namespace.
    	if (nameSpaceURI != null && !nameSpaceURI.isEmpty()) {
            if (forcePrefix != null && !forcePrefix.isEmpty()) {
                newElement = document.createElementNS(nameSpaceURI, forcePrefix+":"+localName);
            } else {
                String prefix = (String) port.wsdl.namespaces.getFrom(nameSpaceURI);
                if (prefix == null) {
                    prefix = (String) port.wsdl.globalNamespaces.getFrom(nameSpaceURI);
                }
                if (prefix != null) {
                    newElement = document.createElementNS(nameSpaceURI, prefix+":"+localName);
                } else {
                    newElement = document.createElement(localName);
                }
            }
        } else {
            newElement = document.createElement(localName);
        }
        // The first element goes under superRoot for JSON input or becomes the document element.
        if (currentElement == null) {
            if (rootElement != null) {
                rootElement.appendChild(newElement);
            } else {
                document.appendChild(newElement);
            }
        } else {
            if (newElement != null) {
                currentElement.appendChild(newElement);
            }
        }
        currentElement = newElement;

        return currentElement;

    }

    /**
     * Builds an empty DOM; for JSON it adds a superRoot wrapper that declares the xsi prefix, so
     * attributes with that prefix set on descendants are bound when serialized.
     */
    private void initInputDocument() throws ParserConfigurationException {
        DocumentBuilderFactory localFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = localFactory.newDocumentBuilder();
        document = builder.newDocument();
        if (inputType == PartType.JSON) {
            rootElement = document.createElement("superRoot");
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            document.appendChild(rootElement);
        }
    }

    @Override
    public void setAttribute(String paramName, String value) throws Exception {
        // Sets the attribute on the element opened last; it needs an open element.
        this.currentElement.setAttribute(paramName, value);
    }

    @Override
    public void addText(String text) throws Exception {
        // Collects text chunks until endElement or the next openElement uses them.
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        this.text.append(text);
    }

    @Override
    public void endElement() throws Exception {
        // In other modes the text stays buffered, so the text after the last element opened
        // becomes postInvoke's raw body.
        if  (text != null && getInputMode() == InputMode.XML) {
            currentElement.appendChild(document.createTextNode(text.toString()));
            text = null;
        }
        // Moves up only to an Element parent: the top element of an XML document stays current, so
        // a later openElement nests under it, while for JSON the cursor moves to superRoot.
        if (currentElement.getParentNode() instanceof Element) {
            currentElement = (Element) currentElement.getParentNode();
        }
    }

    /**
     * Created lazily once and reused for every serialization by this instance.
     */
    Transformer transformer;
    String outputContentType;
    String outputEncoding;
    String inputEncoding;
    String faultEncoding;
    String tempFolder;
    
    /**
     * Serializes the document to XML in memory, then has JsonUtils convert that XML to JSON into
     * out.
     */
    private void transformXmlToJson(OutputStream out, String inEncoding, String outEncoding) throws XMLStreamException, IOException, TransformerException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        transformDocumentToOutputStream(new DOMSource( document ), baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        JsonUtils.convertXmlToJson(bais, out, inEncoding, outEncoding, 1);
    }

    /**
     * Always requests Saxon's factory by class name; the empty strings permit no protocol for
     * external DTDs or stylesheets. A transformer with no stylesheet copies the source unchanged.
     */
    void transformDocumentToOutputStream(DOMSource source, OutputStream out) throws TransformerException {
        if (transformer == null) {
            TransformerFactory tFactory = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(), null);
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            transformer = tFactory.newTransformer();
        }
        StreamResult result = new StreamResult(out);
        transformer.transform(source, result);
    }
    public void setOutputContentType(String outputContentType) throws Exception {
        if (this.outputContentType != null && outputContentType != null && !this.outputContentType.equals(outputContentType)) {
        throw new Exception(Messages.getString("HttpOperation.4") + this.outputContentType + Messages.getString("HttpOperation.5") + outputContentType);
        }
        this.outputContentType = outputContentType;
    }
    
    /**
     * Read when converting JSON response and fault bodies to XML.
     */
    public void setOutputEncoding(String outputEncoding) throws IllegalArgumentException {
        if (this.outputEncoding != null && outputEncoding != null && !this.outputEncoding.equals(outputEncoding)) {
        throw new IllegalArgumentException(Messages.getString("HttpOperation.6") + this.outputEncoding + Messages.getString("HttpOperation.7") + outputEncoding);
        }
        this.outputEncoding = outputEncoding;
    }
    /**
     * Target encoding when the input document is converted to JSON.
     */
    public void setInputEncoding(String inputEncoding) throws IllegalArgumentException {
        if (this.inputEncoding != null && inputEncoding != null && !this.inputEncoding.equals(inputEncoding)) {
        throw new IllegalArgumentException(Messages.getString("HttpOperation.8") + this.inputEncoding + Messages.getString("HttpOperation.9") + inputEncoding);
        }
        this.inputEncoding = inputEncoding;
    }
    public void setFaultEncoding(String faultEncoding) throws IllegalArgumentException {
        if (this.faultEncoding != null && faultEncoding != null && !this.faultEncoding.equals(faultEncoding)) {
        throw new IllegalArgumentException(Messages.getString("HttpOperation.10") + this.faultEncoding + Messages.getString("HttpOperation.11") + faultEncoding);
        }
        this.faultEncoding = faultEncoding;
    }

    public void setInputPartType(PartType type) {
        inputType = type;
    }

    /**
     * Folder where URI response and fault bodies are saved as files.
     */
    public void setTemporaryFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    /**
     * Iterating a synchronized set needs a lock on the set itself; each registered connection is
     * disconnected, and a failure is logged so the rest are still disconnected before the set is
     * emptied.
     */
    @Override
    public void killOpenedConnections() {
        synchronized (openedHttpConnections) {
            for (HttpURLConnection c : openedHttpConnections) {
                try {
                    c.disconnect();
                } catch(Exception ex) {
                    logger.warn(Messages.getString("HttpOperation.12"), ex);
                }
            }
            openedHttpConnections.clear();            
        }
    }

    /**
     * Charset used by URLEncoder for query values and decoded names.
     */
    public void setUrlEncoding(String urlEncoding) {
        this.urlEncoding = urlEncoding;
    }

    /**
     * May contain {name} placeholders filled at send time.
     */
    public void setMethodAddress(String methodAddress) {
        this.methodAddress = methodAddress;
    }

}
