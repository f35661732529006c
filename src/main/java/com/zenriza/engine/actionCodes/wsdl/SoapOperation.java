/*
 * Builds a SOAP request element by element, sends it to the port address with retries, and copies
 * the reply, its fault or the last exception into an XML output stream. Callers run startMessage
 * first, place the write pointer with setCurrentElementToBody or setCurrentElementToHeader, then
 * nest openElement, addText, setAttribute and endElement calls. invoke then sets the SOAPAction
 * header, sends through doInvoke until it gets a reply without a fault or runs out of retries, and
 * closes the connection. The final reply and exception stay in fields so that writeMessage and
 * writeFault, called afterwards, can serialize them. Error counters live on the shared Wsdl
 * object, so the acceptance limits apply to the totals of every operation using that Wsdl.
 */
package com.zenriza.engine.actionCodes.wsdl;

import com.zenriza.engine.actionCodes.utils.BidiMap;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.zenriza.engine.common.ntlm.NtlmMetadata;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.runtime.utils.IOUtils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.net.proxy.URLUtil;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.Node;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.soap.SOAPPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.CharacterData;
import org.w3c.dom.NodeList;

public class SoapOperation extends Operation {
    /**
     * Name of the MIME header that carries the action URI; addHeader replaces any existing value
     * of it.
     */
    private static final String SOAP_ACTION = "SOAPAction";

    /**
     * Style d'une opération SOAP.
     */
    public enum SoapStyle {
        DOCUMENT, RPC
    }

    /**
     * Set through setStyle; RPC makes writeMessage look one level below each body child and makes
     * stopOpenOrClose keep the output open.
     */
    private SoapStyle style;

    /**
     * Sent as the SOAPAction header only when it is neither null nor empty.
     */
    private String actionURI;

    /**
     * Created in startMessage and closed by killOpenedConnections after the last attempt of
     * invoke.
     */
    private SOAPConnection connection;
    private SOAPMessage message;
    /**
     * Write pointer: openElement moves it to the new child and endElement back to the parent;
     * while it is null, startMessage still builds the envelope.
     */
    private SOAPElement currentElement;
    /**
     * Text buffered for the current element and flushed as a single text node by endElement; null
     * when nothing is pending.
     */
    private StringBuilder text;

    /**
     * Reply of the last attempt; null after a technical error. Read by writeMessage and
     * writeFault.
     */
    private SOAPMessage reply;
    private SOAPEnvelope envelope;

    /**
     * Shared by all instances and created lazily on first use in startMessage.
     */
    private static SOAPConnectionFactory factory;

    private String errorMessageName;
    private String errorExceptionName;
    /**
     * Exception of the last failed attempt; an attempt that returns clears it. writeMessage writes
     * it out when there is no reply.
     */
    private Exception exception;
    /**
     * When set, writeMessage copies the reply attachments into this folder, which must exist and
     * be writable.
     */
    private String attachmentsFolder;

    /**
     * Cet attribut indique si l'action SOAP doit être encadrée par des guillemets.
     */
    boolean enloseActionByQUote = false;
    // Etat d'ouverture de l'élément d'opération en style rpc.
    private boolean rpcOperationISOpen = false;

    /**
     * Lancé au début de la construction de l'enveloppe. Démarre la connection.
     * 
     * @throws SOAPException
     */
    public void startMessage() throws SOAPException, ScriptException {
        // Only a call made before the write pointer is set builds anything; later calls leave the
        // message untouched.
        if (this.currentElement == null) {
            // With scripting active and a start-message script configured, the script runs instead
            // of the default construction, with this operation bound as 'operation'; connection,
            // message and envelope are not set here in that case.
            if (ctx.isActiveScripting() && ctx.getSoapStartMessageScript() != null) {
                ctx.getBindings().put("operation", this);
                CompiledScript script;
                // The compiled form is cached in the context under 'soapStartMessageScript', so it
                // is compiled once per cache; engines that cannot compile evaluate the source on
                // each call.
                if (ctx.getCompiledScripts() != null && ctx.getEngine() instanceof Compilable) {
                    script = (CompiledScript) ctx.getCompiledScripts().get("soapStartMessageScript");
                    if (script == null) {
                        Compilable compilingEngine = (Compilable) ctx.getEngine();
                        script = compilingEngine.compile(ctx.getSoapStartMessageScript());
                        ctx.getCompiledScripts().put("soapStartMessageScript", script);
                    }
                    script.eval(ctx.getBindings());
                } else {
                    ctx.getEngine().eval(ctx.getSoapStartMessageScript());
                }

            } else {
                if (factory == null) {
                    factory = SOAPConnectionFactory.newInstance();
                }
                this.connection = factory.createConnection();

                // Each operation gets its own message and envelope.
                final MessageFactory messageFactory = MessageFactory.newInstance();
                this.message = messageFactory.createMessage();
                final SOAPPart soapPart = this.message.getSOAPPart();
                this.envelope = soapPart.getEnvelope();

                // Declares every global WSDL namespace on the envelope and records whether the XSI
                // URI is already bound and whether the 'xsi' prefix is already taken.
                boolean xsiPrefixAlread = false;
                boolean xsiUriBound = false;
                for (final Object prefix : port.wsdl.globalNamespaces.keySet()) {
                    final String uri = port.wsdl.globalNamespaces.get(prefix);
                    this.envelope.addNamespaceDeclaration((String) prefix, uri);
                    if (uri.equals(XSI_URI)) {
                        // Reuses the WSDL's own prefix for the XSI URI, so getXsiPrefix returns
                        // it.
                        xsiPrefix = (String) prefix;
                        xsiUriBound = true;
                    }
                    if (prefix.equals(XSI_STD_PREFIX)) {
                        xsiPrefixAlread = true;
                    }
                }
                // XSI URI not declared yet: it is bound to 'xsi', or to 'xsiStb' when 'xsi'
                // already names another URI. For example, globals {xsi -> urn:a} give xsiStb.
                if (!xsiUriBound) {
                    if (xsiPrefixAlread) {
                        xsiPrefix = "xsiStb";
                    }
                    this.envelope.addNamespaceDeclaration(xsiPrefix, XSI_URI);
                }
            }
        }
    }

    /**
     * Deplace le pointeur d'écriture sur le body.
     * 
     * @throws SOAPException
     */
    public void setCurrentElementToBody() throws SOAPException {
        // startMessage must have built the envelope before the pointer can be placed here.
        this.currentElement = this.envelope.getBody();
    }

    /**
     * Deplace le pointeur d'écriture sur le header.
     * 
     * @throws SOAPException
     */
    public void setCurrentElementToHeader() throws SOAPException {
        this.currentElement = this.envelope.getHeader();
    }

    /**
     * Ouvre un élément sous le point d'écriture courant et affecte son namespace.
     * 
     * @param localName
     * @param nameSpaceURI
     * @return
     * @throws SOAPException
     */
    @Override
    public SOAPElement openElement(final String localName, String nameSpaceURI, final String forcePrefix) throws SOAPException {
        // Any text buffered for the enclosing element is dropped here; only endElement flushes
        // text.
        this.text = null;

        // Set namespace URI to targetNamespace if no namespace is define by the xsd schema
        if ((nameSpaceURI == null || nameSpaceURI.isEmpty())
                && (this.currentElement instanceof SOAPBody || port.wsdl.prefixElement)
                && port.wsdl.targetNamespace != null) {
            // An element without a namespace gets the target namespace when it is a direct child
            // of the body or when the WSDL asks for prefixed elements.
            nameSpaceURI = port.wsdl.targetNamespace;
        }

        // Add a namespace if necessary
        if (nameSpaceURI == null || nameSpaceURI.isEmpty()) {
            // Still no namespace: the element is added without a prefix or namespace.
            this.currentElement = this.currentElement.addChildElement(localName);
        } else if (forcePrefix == null || forcePrefix.isEmpty()) {
            // Looks up the prefix bound to this URI, first among the WSDL namespaces and then
            // among the global ones declared on the envelope.
            String prefix = this.port.wsdl.namespaces.getFrom(nameSpaceURI);
            if (prefix == null) {
                prefix = this.port.wsdl.globalNamespaces.getFrom(nameSpaceURI);
            }

            if (prefix != null) {
                this.currentElement = this.currentElement.addChildElement(localName, prefix, nameSpaceURI);
            } else {
                // No known prefix: the element is created unqualified, so the namespace URI is not
                // applied.
                this.currentElement = this.currentElement.addChildElement(localName);
            }
        } else {
            // An explicit prefix wins over the lookup and is bound to the given URI.
            this.currentElement = this.currentElement.addChildElement(localName, forcePrefix, nameSpaceURI);
        }
        // The new element is returned and is now the write pointer.
        return this.currentElement;
    }

    /**
     * Ajoute du text au current.
     *
     * @param text
     * @throws SOAPException
     */
    @Override
    public void addText(final String text) throws SOAPException {
        // Successive calls add up; for example, 'ab' then 'cd' become one text node 'abcd' at
        // endElement.
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        this.text.append(text);
    }

    /**
     * Ajoute des attributs.
     *
     * @param name
     * @param value
     * @throws SOAPException
     */
    @Override
    public void setAttribute(final String name, final String value) throws SOAPException {
        // Applies to the element opened last, as long as endElement has not yet moved the pointer
        // up.
        this.currentElement.setAttribute(name, value);
    }

    /**
     * Remonte au parent.
     * 
     * @throws SOAPException
     */
    @Override
    public void endElement() throws SOAPException {
        if (this.text != null) {
            // Flushes the buffered text as one node before leaving the element, then clears the
            // buffer so the parent does not reuse it.
            this.currentElement.addTextNode(this.text.toString());
            this.text = null;
        }
        // After closing a direct child of the body, the pointer is back on the body.
        this.currentElement = this.currentElement.getParentElement();
    }

    public void setEnloseActionByQUote(final boolean eN) {
        this.enloseActionByQUote = eN;
    }

    private NtlmMetadata ntlmMetadata;

    public void setNtlmMetadata(final NtlmMetadata ntlmMetadata) {
        this.ntlmMetadata = ntlmMetadata;
    }

    /**
     * Ajoute le header.
     * 
     * @throws SOAPException
     */
    public void addHeader() throws SOAPException {
        // Rewrites the SOAPAction header from actionURI, in quotes when enloseActionByQUote is
        // set; for example, urn:op becomes "urn:op".
        final MimeHeaders headers = this.message.getMimeHeaders();
        if (this.actionURI != null && !this.actionURI.isEmpty()) {
            // Removing the old value first means repeated calls leave a single header instead of
            // appending another.
            if (headers.getHeader(SOAP_ACTION) != null) {
                headers.removeHeader(SOAP_ACTION);
            }

            if (enloseActionByQUote) {
                headers.addHeader(SOAP_ACTION, "\"" + this.actionURI + "\"");
            } else {
                headers.addHeader(SOAP_ACTION, this.actionURI);
            }
        }
        // saveChanges commits the header and envelope changes; invoke calls this before the
        // message is written or sent.
        this.message.saveChanges();
    }

    /**
     * Sends the message once. If a received-messages folder is set, the reply is stored there as
     * <msgName>.out, matching the .in name that invoke wrote.
     */
    private SOAPMessage doInvoke(final URL url, String msgName, Boolean isOnRetry) throws InterruptedException, SOAPException, IOException {
        SOAPMessage result = null;

        /*
         * Attend un intervalle donné avant d'envoyer la requête au service
         */
        if (ctx.getDelayBetweenInvocation() > 0) {
            // The delay between invocations applies only to a first attempt; retries use the retry
            // delays in invoke instead.
            if (Boolean.TRUE.equals(!isOnRetry)) {
                Thread.sleep(ctx.getDelayBetweenInvocation());
            }
        }

        // invoke counts an exception thrown here as a technical error and a returned fault as a
        // functional error.
        result = this.connection.call(this.message, url);

        if (port.wsdl.receivedMessagesFolder != null && result != null) {
            try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.receivedMessagesFolder, msgName + ".out"))) {
                result.writeTo(fos);
            }
        }

        return result;
    }

    /**
     * Execute la requête si les données sont correctement fermée.
     * 
     * @throws SOAPException
     * @throws IOException
     * @throws XMLStreamException
     */
    @Override
    public int invoke() throws Exception {
        // Marked as invoked before any step that can throw.
        this.isAlreadyInvokated = true;

        // Headers must be saved before the message is written to the sent-messages folder or sent.
        addHeader();

        // One timestamp names both the .in and the .out file of this call, so the two files pair
        // up.
        String msgName = Long.toString(System.currentTimeMillis());
        if (port.wsdl.sentMessagesFolder != null) {
            try (FileOutputStream fos = new FileOutputStream(new File(port.wsdl.sentMessagesFolder, msgName + ".in"))) {
                this.message.writeTo(fos);
            }
        }

        final Proxy proxy = ctx.getProxy();

        // The URL is built inside ctx.secret, so passwords are decrypted only through the secret
        // context. NTLM credentials are used when ntlmMetadata is set; otherwise basic credentials
        // from the context are used.
        final URL url = ctx.secret(new ISecretStatement<URL>() {
            @Override
            public URL execute(final ISecretContext secretContext) throws Throwable {
                URL url;
                if (ntlmMetadata != null) {
                    url = URLUtil.createURL(((SoapPort) port).address, URLUtil.AuthenticationType.NTLM, ntlmMetadata.getFullNtlmUser(),
                            ntlmMetadata.getNtlmPassword(), proxy, ctx.getProxyUser(), ctx.getProxyPassword().decryptString(secretContext),
                            ctx.getSslSocketFactory(), ctx.getHostnameVerifier());
                } else {
                    url = URLUtil.createURL(((SoapPort) port).address, URLUtil.AuthenticationType.BASIC, ctx.getUser(),
                            ctx.getPassword().decryptString(secretContext), proxy, ctx.getProxyUser(),
                            ctx.getProxyPassword().decryptString(secretContext), ctx.getSslSocketFactory(), ctx.getHostnameVerifier());
                }
                return url;
            }
        });

        // Clears the results of any earlier invocation, so stale data cannot be serialized.
        this.exception = null;
        this.reply = null;

        int technicalErrorCount = 0;
        int functionalErrorCount = 0;

        // Loops until a reply has no fault or either counter passes its limit. For example, with 2
        // technical and 1 functional retries, three exceptions or two faults end the loop.
        while (technicalErrorCount <= ctx.getTechnicalErrorRetryNumber() && functionalErrorCount <= ctx.getRetryNumber()) {
            try {
                this.reply = null;
                // Any earlier failure of either kind marks this attempt as a retry, which skips
                // the invocation delay.
                this.reply = doInvoke(url, msgName, technicalErrorCount + functionalErrorCount > 0);
                this.exception = null;
                // Si plus d'erreurs, la sortie de la boucle est forcée
                if (reply == null || (reply != null && reply.getSOAPBody().getFault() == null)) {
                    break;
                } else {
                    // Incrémente le compteur d'erreurs fonctionnelles
                    functionalErrorCount++;

                    // Attend un intervalle donné entre chaque essai en cas d'erreur fonctionnelle
                    if (ctx.getRetryDelay() > 0) {
                        // Sleeps only when another attempt will follow, so the last fault does not
                        // delay the result.
                        if (functionalErrorCount <= ctx.getRetryNumber()) {
                            Thread.sleep(ctx.getRetryDelay());
                        }
                    }
                }
                this.exception = null;
            } catch (final Exception e) {
                // Rétablit le statut d'interruption si le thread a été interrompu
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag; the exception is then handled like any other
                    // technical error.
                    Thread.currentThread().interrupt();
                }

                // Kept so it can be rethrown or written out after the loop; a later attempt that
                // returns clears it.
                this.exception = e;
                // Incrémente le compteur d'erreurs techniques
                technicalErrorCount++;

                // Attend un intervalle donné entre chaque essai en cas d'erreur technique
                if (ctx.getTechnicalErrorRetryDelay() > 0) {
                    // As with faults, there is no delay after the last allowed attempt.
                    if (technicalErrorCount <= ctx.getTechnicalErrorRetryNumber()) {
                        Thread.sleep(ctx.getTechnicalErrorRetryDelay());
                    }
                }
            }
        }
        // The connection is not used after the last attempt.
        killOpenedConnections();

        // Réalise le traitement associé à la gestion des cas d'erreur
        if (this.exception != null) {
            // Counted on the shared Wsdl. A negative acceptance number disables the limit; with an
            // acceptance of 0, the first failed invocation rethrows. When the error is tolerated,
            // reply is null and the method returns 1.
            port.wsdl.technicalErrorNumber++;
            if (ctx.getTechnicalErrorAcceptanceNumber() > -1 && port.wsdl.technicalErrorNumber > ctx.getTechnicalErrorAcceptanceNumber()) {
                throw exception;
            }
        }

        // A fault in the final reply counts as a functional error. For example, with
        // errorAcceptanceNumber 2, the third faulty invocation throws with the serialized reply in
        // its message.
        if (this.reply != null && this.reply.getSOAPBody().getFault() != null) {
            port.wsdl.errorNumber++;

            if (port.wsdl.errorAcceptanceNumber > -1 && port.wsdl.errorAcceptanceNumber < port.wsdl.errorNumber) {
                final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                this.reply.writeTo(outStream);

                throw new EngineExceptionI(Messages.getString("SoapOperation.0") + port.wsdl.errorNumber + ")" + "\n"
                        + outStream.toString());
            }

            // -1 marks a tolerated fault; 1 means success or a tolerated technical error.
            return -1;
        }

        return 1;
    }

    /**
     * Récupère le message soap et le sérialise.
     * 
     * @throws EngineExceptionI
     */
    @Override
    public void writeMessage(final AbstractXmlWriterAPI xwa, final String localName, String firstLocalName) throws EngineExceptionI {
        try {
            // Copies the wanted part of a reply without a fault. Without a reply, the stored
            // exception is written instead, but only when localName is one of the configured error
            // element names.
            if (this.reply != null) {
                final SOAPBody localBody = this.reply.getSOAPBody();

                if (localBody.getFault() == null) {
                    // Each body child is handled on its own; nodes without a local name, such as
                    // text, are skipped.
                    final Iterator<?> it = localBody.getChildElements();
                    while (it.hasNext()) {
                        int nbelt = 0;
                        Node node = (Node) it.next();
                        if (node.getLocalName() != null) {
                            // In RPC style, the expected element is in a child
                            // so use the localName in parameter
                            if (getStyle() == SoapStyle.RPC && node.getChildNodes().getLength() > 0) {
                                // In RPC style the result is wrapped in an operation element, so
                                // the part named localName is looked up among its children; null
                                // when absent.
                                node = findFirstElementNode(node.getChildNodes(), localName);
                            } else if (firstLocalName == null || !node.getLocalName().equals(firstLocalName)) {
                                // In document style only the child named firstLocalName is copied,
                                // and nothing is copied when firstLocalName is null.
                                node = null;
                            }
                        } else {
                            node = null;
                        }
                        if (node != null) {
                            // The number of elements written is reported to the writer API.
                            nbelt = this.writeMessage(xwa.getXMLStreamWriter(), node);
                            xwa.incNbOpenedElement(nbelt);
                        }
                    }
                }
            } else if (exception != null) {
                // The exception element gets the stack trace and the message element gets the
                // plain message; any other name writes nothing.
                if (localName.equals(this.errorExceptionName)) {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                    xwa.getXMLStreamWriter().writeCharacters(sw.toString());
                } else if (localName.equals(this.errorMessageName)) {
                    xwa.getXMLStreamWriter().writeCharacters(exception.getMessage());
                }
            }
        } catch (SOAPException | XMLStreamException | IOException e) {
            // Library exceptions are wrapped into the engine exception type.
            throw new EngineExceptionI(e);
        }
    }

    /**
     * Returns the first element child named localName, or null; non-element nodes are skipped
     * before their name is compared.
     */
    private Node findFirstElementNode(final NodeList list, final String localName) {
        Node node = null;

        for (int i = 0; i < list.getLength(); i++) {
            node = (Node) list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals(localName)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Writes node and its subtree to xmlw and returns how many elements it wrote. An XOP include
     * resolved to an attachment writes only characters and returns 0.
     */
    private int writeMessage(final XMLStreamWriter xmlw, final Node node) throws XMLStreamException, IOException {
        int ret = 0;
        if (node != null) {
            // Copie la pièce jointe dans le dossier local précisé.
            if (this.attachmentsFolder != null) {
                if (!new File(this.attachmentsFolder).exists()) {
                    throw new FileNotFoundException(Messages.getString("SoapOperation.1") + this.attachmentsFolder //$NON-NLS-1$
                            + Messages.getString("SoapOperation.2")); //$NON-NLS-1$
                }
                if (!new File(this.attachmentsFolder).canWrite()) {
                    throw new IOException(Messages.getString("SoapOperation.3") + this.attachmentsFolder + "."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                final Iterator<AttachmentPart> it = reply.getAttachments();
                while (it.hasNext()) {
                    final AttachmentPart part = it.next();
                    // The content ID serves as the file name; attachments without one are skipped.
                    final String filename = part.getContentId();
                    if (filename == null) {
                        continue;
                    }
                    // The characters \ / : * ? " < > | are stripped; for example, content ID
                    // <part1@host> becomes the file part1@host.
                    File f = new File(this.attachmentsFolder + "/" + filename.replaceAll("[\\\\/:*?\"<>|]", ""));
                    // Creates missing folders; an existing file of the same name is overwritten.
                    f.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        IOUtils.copy(part.getRawContent(), fos);
                    } catch (FileNotFoundException e) {
                        // Failures are rethrown as IOException naming the target file.
                        throw new IOException(Messages.getString("SoapOperation.4") + f.getAbsolutePath()); //$NON-NLS-1$
                    } catch (Exception e) {
                        throw new IOException(Messages.getString("SoapOperation.5") + f.getAbsolutePath()); //$NON-NLS-1$
                    }
                }
            }
            // Lis et copie la pièce jointe avec un contentID.
            try {
                // An XOP Include element is replaced by the base64 text of the attachment its href
                // points to.
                if (node.getNamespaceURI() != null 
                        && node.getNamespaceURI().equals("http://www.w3.org/2004/08/xop/include")
                        && node.getLocalName().equals("Include")) {
                    final Node refItem = (Node) node.getAttributes().getNamedItem("href");
                    if (refItem != null) {
                        String href = refItem.getNodeValue();
                        // Builds a key comparable with content IDs; for example, href
                        // cid:part1%40host becomes <cid:part1@host>.
                        final URI uri = URI.create(href).normalize();
                        href = "<" + URLDecoder.decode(uri.toString(), "UTF-8") + ">";
                        final Iterator<AttachmentPart> it = reply.getAttachments();
                        while (it.hasNext()) {
                            final AttachmentPart part = it.next();
                            if (part.getContentId() == null) {
                                continue;
                            }
                            // Content ID <part1@host> becomes <cid:part1@host>, which matches the
                            // key built from the href.
                            String cid = part.getContentId().replaceFirst("<", "<cid:");
                            if (cid.equals(href)) {
                                InputStream input = part.getBase64Content();
                                if (input != null) {
                                    // Copies the base64 text in 1024-byte chunks; a short last
                                    // chunk is trimmed so that only the bytes read are written.
                                    byte[] buffer = new byte[1024];
                                    int bytesRead;
                                    while ((bytesRead = input.read(buffer)) != -1) {
                                        if (bytesRead < 1024) {
                                            xmlw.writeCharacters(new String(Arrays.copyOf(buffer, bytesRead), StandardCharsets.UTF_8));
                                        } else {
                                            xmlw.writeCharacters(new String(buffer, StandardCharsets.UTF_8));
                                        }
                                    }
                                    // No element was opened, so the caller's count is unchanged.
                                    // When no attachment matches, the Include element itself is
                                    // copied below.
                                    return 0;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving the attachment is reported as an XMLStreamException.
                throw new XMLStreamException(Messages.getString("SoapOperation.6"), e);
            }
            // Written by local name only; the reply's prefixes and namespace declarations are not
            // carried over.
            xmlw.writeStartElement(node.getLocalName());
            ret = 1;

            for (int i = 0; node.getAttributes().getLength() > i; i++) {
                final Node attr = (Node) node.getAttributes().item(i);
                if (javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                    continue; // a namespace declaration, dropped with the namespaces
                }
                // Attributes created without namespace support have no local name, so the node
                // name is used instead.
                String name = attr.getLocalName();
                if (name == null) {
                    name = attr.getNodeName();
                }
                // Only XSI attributes, such as xsi:type, keep their namespace; all others are
                // written unqualified.
                if (attr.getNamespaceURI() != null 
                        && !attr.getNamespaceURI().isEmpty()
                        && attr.getNamespaceURI().equals(XSI_URI)){
                    xmlw.writeAttribute(attr.getNamespaceURI(), name, attr.getNodeValue());
                } else {
                    xmlw.writeAttribute(name, attr.getNodeValue());
                }
            }
            for (int i = 0; node.getChildNodes().getLength() > i; i++) {
                final Node child = (Node) node.getChildNodes().item(i);
                // CDATA and text are copied as they are and elements recursively; comments and
                // processing instructions are dropped.
                if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    xmlw.writeCData(((CharacterData) child).getData());
                } else if (child.getNodeType() == Node.TEXT_NODE) {
                    final String data = ((CharacterData) child).getData();
                    xmlw.writeCharacters(data);
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Adds the subtree's element count to the 1 counted for this element.
                    ret += this.writeMessage(xmlw, child);
                }
            }
            xmlw.writeEndElement();
        }
        return ret;
    }

    /**
     * Retourne true si le style Soap n'autorise pas la fermeture d'un élément xml. On ouvre sur OUT (XSD donc) par
     * exemple et on ferme à la connexion...
     */
    @Override
    public boolean stopOpenOrClose() {
        // Soap style document
        if ((this.state == OperationState.OUTPUT && this.outputPartState == PartState.OPEN)
                || (this.state == OperationState.FAULT && this.faultPartState == PartState.OPEN)
                // Soap style RPC
                || (this.intoOutput && getStyle() == SoapStyle.RPC)) {
            // Document style blocks closing while the output or fault part is open; RPC style
            // blocks it whenever the operation is inside the output.
            return true;
        }
        return false;
    }

    /**
     * Ecrit l'élément de faute.
     * 
     * @param xwa
     * @throws EngineExceptionI
     */
    @Override
    public void writeFault(final AbstractXmlWriterAPI xwa) throws EngineExceptionI {
        // After a technical error there is no reply, so nothing is written.
        if (this.reply == null) {
            return;
        }
        try {
            final SOAPBody localBody = this.reply.getSOAPBody();

            if (localBody.getFault() != null) {
                // Each fault field that is present becomes its own element; the start goes through
                // xwa while the end is written directly on its stream writer.
                if (localBody.getFault().getFaultCode() != null) {
                    xwa.writeStartElement("faultcode");
                    xwa.getXMLStreamWriter().writeCharacters(localBody.getFault().getFaultCode());
                    xwa.getXMLStreamWriter().writeEndElement();
                }
                if (localBody.getFault().getFaultActor() != null) {
                    xwa.writeStartElement("faultactor");
                    xwa.getXMLStreamWriter().writeCharacters(localBody.getFault().getFaultActor());
                    xwa.getXMLStreamWriter().writeEndElement();
                }
                if (localBody.getFault().getFaultString() != null) {
                    xwa.writeStartElement("faultstring");
                    xwa.getXMLStreamWriter().writeCharacters(localBody.getFault().getFaultString());
                    xwa.getXMLStreamWriter().writeEndElement();
                }
                // With a detail, only its element children are copied; without one, the whole
                // fault element is copied instead.
                if (localBody.getFault() != null && localBody.getFault().getDetail() != null) {
                    final Iterator<?> it = localBody.getFault().getDetail().getChildElements();
                    while (it.hasNext()) {
                        final Node node = (Node) it.next();
                        if (node.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        final int nbElt = this.writeMessage(xwa.getXMLStreamWriter(), node);
                        xwa.incNbOpenedElement(nbElt);
                    }
                } else {
                    final int nbElt = this.writeMessage(xwa.getXMLStreamWriter(), localBody.getFault());
                    xwa.incNbOpenedElement(nbElt);
                }
            }
        } catch (SOAPException | XMLStreamException | IOException e) {
            throw new EngineExceptionI(e);
        }
    }

    @Override
    public void clear() {
    }

    /**
     * Cette méthode permet d'ajouter un noeud xml à celui courant. Le noeud n'est pas copié, mais simplement déplacé.
     * C'est à dire que si le noeud est déjà rattaché à un document, alors il sera supprimé du document d'origine avant
     * d'être inséré dans le nouveau document.
     * 
     * @param doc
     */
    public void appendChild(final Node doc) {
        // Adoption detaches the node from its former document so it can be inserted under the
        // write pointer.
        this.currentElement.getOwnerDocument().adoptNode(doc);
        this.currentElement.appendChild(doc);
    }

    @Override
    public void killOpenedConnections() {
        // The connection stays null until startMessage builds one; a failing close is ignored.
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (SOAPException e) {
                // Already closed or unusable: nothing more to release
            }
        }
    }

    /** IN PARAMETERS **/
    public void setErrorExceptionName(final String errorExceptionName) {
        // Element name under which writeMessage writes the stack trace of a tolerated exception.
        this.errorExceptionName = errorExceptionName;
    }

    public void setErrorMessageName(final String errorMessageName) {
        // Element name that receives only the exception message.
        this.errorMessageName = errorMessageName;
    }

    /**
     * SETTER
     * 
     * @param attachmentFolder
     */
    public void setAttachmentsFolder(final String attachmentFolder) {
        this.attachmentsFolder = attachmentFolder;
    }

    public SoapStyle getStyle() {
        return this.style;
    }

    public boolean isRPCOperationISOpen() {
        return rpcOperationISOpen;
    }

    public void setRPCOperationISOpen(boolean rPCOperationISOpen) {
        this.rpcOperationISOpen = rPCOperationISOpen;
    }

    public void setStyle(final SoapStyle style) {
        this.style = style;
    }

    public void setActionURI(final String actionURI) {
        this.actionURI = actionURI;
    }

    /**
     * Starts as 'xsi'; startMessage may change it to the WSDL's own prefix or to 'xsiStb'.
     */
    private String xsiPrefix = XSI_STD_PREFIX;
    private static final String XSI_STD_PREFIX = "xsi";
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Si le préfixe définit pour le schéma xsi est différent de xsi alors ce getter retourne ce préfixe.
     * Sinon il retourne xsi.
     * 
     * @return
     */
    public String getXsiPrefix() {
        return this.xsiPrefix;
    }
}
