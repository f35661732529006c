/*
 * Tests an action that reads a document of SOAP and HTTP calls from a file, runs them against
 * LocalWebService and writes each answer back into that file's output or fault parts. One plain
 * HTTP server is started for the whole class on a free port. Its root URL sits in base, which
 * soapAdd and httpPort read while building documents, so the HTTPS test that swaps base must put
 * it back. Each call overwrites the file, so every assertion reads it right after the call it
 * checks, along with the action's counters and its ok flag and log.
 */
package com.zenriza.engine.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zenriza.engine.Deliveries;
import com.zenriza.engine.ftp.FtpTestServer;

/** XmlToWsdlActionCodeI against the local web service: SOAP and HTTP calls whose answers go into the file. */
class WsdlTest {

	/**
	 * Static and shared by every test: started once in start and stopped once in stop.
	 */
	static HttpServer server;
	static String base;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, and the next line reads back the one it took.
		server = LocalWebService.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Writes the invocation document and runs one XmlToWsdl action on it; params: name, value... */
	Deliveries call(Path file, String document, String... params) throws Exception {
		// The calls root declares the md and tns prefixes used by the fragments from soapAdd and
		// httpPort; without it those fragments would not be namespace-well-formed.
		Files.writeString(file, "<calls xmlns:md='http://www.stambia.com/md' xmlns:tns='urn:calc'>" + document + "</calls>");
		// The single action is named W, so its results are read back as W/WSDL_NB_DONE and
		// W/WSDL_NB_ERROR.
		StringBuilder sb = new StringBuilder("<delivery name='d'><action name='W' class='XmlToWsdlActionCodeI'>"
				+ "<parameter name='IN_FILE_NAME'>" + file + "</parameter>");
		// params are read as name/value pairs, two at a time, so an odd count throws on params[i +
		// 1]; e.g. ("ERROR_ACCEPTANCE_NUMBER", "0") adds one parameter element.
		for (int i = 0; i < params.length; i += 2) {
			sb.append("<parameter name='" + params[i] + "'>" + params[i + 1] + "</parameter>");
		}
		return Deliveries.run(sb + "</action></delivery>");
	}

	/** The SOAP operation Add of the local service with a and b, with an output and a fault part. */
	static String soapAdd(String a, String b) {
		// a and b go in as text without checks, so a value such as "two" reaches the service,
		// whose integer parse fails and which answers with a SOAP fault. actionURI urn:calc#Add is
		// echoed back by the service in the action element.
		return "<Calc md:defType='com.stambia.wsdl.wsdl' md:targetNamespace='urn:calc'>"
				+ "<CalcPort md:defType='com.stambia.wsdl.port' md:protocol='SOAP' md:style='document' md:address='" + base + "/calc'>"
				+ "<Add md:defType='com.stambia.wsdl.operation' md:actionURI='urn:calc#Add'>"
				+ "<input md:defType='com.stambia.wsdl.input'><parameters md:defType='com.stambia.wsdl.part' md:typeOrElement='element'>"
				+ "<AddRequest><a>" + a + "</a><b>" + b + "</b></AddRequest></parameters></input>"
				+ "<output md:defType='com.stambia.wsdl.output'><parameters md:defType='com.stambia.wsdl.part'><AddResponse/></parameters></output>"
				+ "<fault md:defType='com.stambia.wsdl.fault'><problem md:defType='com.stambia.wsdl.part'/></fault>"
				+ "</Add></CalcPort></Calc>";
	}

	@Test
	void soapCallWritesTheAnswerIntoTheFile() throws Exception {
		Path file = dir.resolve("soap.xml");
		// 2 + 3 must come back as sum 5, with the SOAPAction header echoed.
		Deliveries d = call(file, soapAdd("2", "3"));
		assertTrue(d.ok, d.log);
		String out = Files.readString(file, StandardCharsets.UTF_8);
		// The answer fills the empty AddResponse template of the output part, and the attributes
		// are written with double quotes.
		assertTrue(out.contains("<parameters md:defType=\"com.stambia.wsdl.part\"><AddResponse><sum>5</sum><action>urn:calc#Add</action></AddResponse></parameters>"), out);
		assertEquals("1", d.var("W/WSDL_NB_DONE"));

		// a SOAP fault is counted and written into the fault part
		d = call(file, soapAdd("two", "3"));
		// A SOAP fault does not fail the action: ok stays true while WSDL_NB_ERROR counts the
		// fault.
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("W/WSDL_NB_ERROR"));
		out = Files.readString(file, StandardCharsets.UTF_8);
		// The service puts the exception text into faultstring, so "two" shows up as a
		// NumberFormatException.
		assertTrue(out.contains("<problem md:defType=\"com.stambia.wsdl.part\"><faultcode>s:Client</faultcode><faultstring>java.lang.NumberFormatException"), out);
	}

	/** An HTTP port of base with verb, holding operations. */
	static String httpPort(String verb, String operations) {
		// verb is the method for every operation of the port unless a part bound to http:method
		// overrides it, as patchItem does under a GET port.
		return "<Rest md:defType='com.stambia.wsdl.wsdl'><RestPort md:defType='com.stambia.wsdl.port' md:protocol='HTTP' md:verb='" + verb
				+ "' md:address='" + base + "'>" + operations + "</RestPort></Rest>";
	}

	/** An operation at address with the input parts, whose output parts are code (status) and body (bodyAttributes). */
	static String operation(String name, String address, String inputParts, String bodyAttributes) {
		// bodyAttributes is pasted straight into the body tag, so it must begin with a space, e.g.
		// " md:bindingType='mime:content' md:type='string'"; pass "" for the defaults.
		return "<" + name + " md:defType='com.stambia.wsdl.operation' md:address='" + address + "'>"
				+ "<input md:defType='com.stambia.wsdl.input'>" + inputParts + "</input>"
				+ "<output md:defType='com.stambia.wsdl.output'><code md:defType='com.stambia.wsdl.part' md:bindingType='http:responseCode'/>"
				+ "<body md:defType='com.stambia.wsdl.part'" + bodyAttributes + "><item/></body></output></" + name + ">";
	}

	@Test
	void httpCallsWriteTheAnswersIntoTheFile() throws Exception {
		Path file = dir.resolve("http.xml");
		// getItem fills {id} from the urlReplacement part and sends q without a binding, which the
		// service reads as the q query parameter. patchItem sends its mimeXml part as the request
		// body.
		Deliveries d = call(file, httpPort("GET", operation("getItem", "/items/{id}",
				"<id md:defType='com.stambia.wsdl.part' md:bindingType='http:urlReplacement'>a b</id><q md:defType='com.stambia.wsdl.part'>x</q>", "")
				+ operation("patchItem", "/items/7", "<verb md:defType='com.stambia.wsdl.part' md:bindingType='http:method'>PATCH</verb>"
						+ "<data md:defType='com.stambia.wsdl.part' md:bindingType='mime:mimeXml'><change><name>new</name></change></data>", " md:bindingType='mime:content' md:type='string'")));
		assertTrue(d.ok, d.log);
		String out = Files.readString(file, StandardCharsets.UTF_8);
		assertTrue(out.contains("<code md:defType=\"com.stambia.wsdl.part\" md:bindingType=\"http:responseCode\">200</code>"), out);
		// The id "a b" survives with its space, and the GET sent no body, so body is empty.
		assertTrue(out.contains("<item><id>a b</id><method>GET</method><q>x</q><body></body></item>"), out);
		// the answer of a string part is written as text
		assertTrue(out.contains("&lt;method&gt;PATCH&lt;/method&gt;"), out);
		// The service escapes only "<" in the echoed body, giving &lt;change>. Written as text,
		// "&" becomes &amp; and ">" becomes &gt;, so the file holds &amp;lt;change&gt;.
		assertTrue(out.contains("&amp;lt;change&gt;&amp;lt;name&gt;new&amp;lt;/name&gt;"), out);
		// Both operations succeeded, so the count is 2.
		assertEquals("2", d.var("W/WSDL_NB_DONE"));
	}

	@Test
	void httpErrorStatusIsCountedOrFailsTheAction() throws Exception {
		// The fault part's error template receives the service's error document, while the code
		// part still gets the status.
		String fail = httpPort("POST", "<send md:defType='com.stambia.wsdl.operation' md:address='/fail'>"
				+ "<input md:defType='com.stambia.wsdl.input'><n md:defType='com.stambia.wsdl.part'>1</n></input>"
				+ "<output md:defType='com.stambia.wsdl.output'><code md:defType='com.stambia.wsdl.part' md:bindingType='http:responseCode'/></output>"
				+ "<fault md:defType='com.stambia.wsdl.fault'><problem md:defType='com.stambia.wsdl.part'><error/></problem></fault></send>");
		Path file = dir.resolve("fail.xml");
		Deliveries d = call(file, fail);
		assertTrue(d.ok, d.log);
		// By default an HTTP 500 is counted and the action still succeeds.
		assertEquals("1", d.var("W/WSDL_NB_ERROR"));
		String out = Files.readString(file, StandardCharsets.UTF_8);
		assertTrue(out.contains("http:responseCode\">500</code>"), out);
		assertTrue(out.contains("<problem md:defType=\"com.stambia.wsdl.part\"><error>no luck</error></problem>"), out);

		// With no errors accepted, the first 500 fails the action. A new file keeps fail.xml
		// unchanged.
		d = call(dir.resolve("fail2.xml"), fail, "ERROR_ACCEPTANCE_NUMBER", "0");
		assertFalse(d.ok);
		assertTrue(d.log.contains("Too many HTTP errors (error number 1)"), d.log);
	}

	@Test
	void oauth2BearerTokenAndNtlmCredentials() throws Exception {
		String secure = httpPort("GET", operation("read", "/secure", "", ""));
		Path file = dir.resolve("secure.xml");
		// With client_credentials, the service returns TOKEN only for Basic client:secret together
		// with the grant type, and /secure answers item(ok) only to "Bearer " + TOKEN. The ok item
		// therefore shows that both steps happened.
		Deliveries d = call(file, secure, "OAUTH2_FLOW_TYPE", "client_credentials", "OAUTH2_TOKEN_ENDPOINT", base + "/token",
				"OAUTH2_CLIENT_ID", "client", "OAUTH2_CLIENT_SECRET", "secret");
		assertTrue(d.ok, d.log);
		String out = Files.readString(file, StandardCharsets.UTF_8);
		assertTrue(out.contains("<item>ok</item>"), out);

		// The service does not know the token "stale", so /secure answers 401, which is counted as
		// an error instead of failing the action.
		d = call(file, secure, "OAUTH2_ACCESS_TOKEN", "stale");
		assertTrue(d.ok, d.log);
		assertEquals("1", d.var("W/WSDL_NB_ERROR"));
		assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("http:responseCode\">401</code>"));

		// /ntlm answers 401 with WWW-Authenticate NTLM until an Authorization header comes, so
		// reaching item ntlm shows that the action answered the challenge.
		d = call(file, httpPort("GET", operation("read", "/ntlm", "", "")), "NTLM_USER", "joe", "NTLM_DOMAIN", "CORP", "NTLM_PASSWORD", "pw");
		assertTrue(d.ok, d.log);
		assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("<item>ntlm</item>"), d.log);
	}

	@Test
	void httpsWithTheTrustStoreOrTrustingAll() throws Exception {
		// The same PKCS12 file is the server's key (password changeit) and, below, the client's
		// trust store.
		Path keyStore = FtpTestServer.keyStore(dir.resolve("server.p12").toFile()).toPath();
		HttpServer https = LocalWebService.startHttps(0, keyStore.toFile(), "changeit");
		// base is saved because soapAdd and httpPort read it; the finally block restores it for
		// the other tests.
		String plain = base;
		try {
			base = "https://127.0.0.1:" + https.getAddress().getPort();
			Path file = dir.resolve("https.xml");
			// Trusting the key store that holds the server's own certificate lets the handshake
			// succeed.
			Deliveries d = call(file, soapAdd("1", "1"), "TRUST_STORE", keyStore.toString(), "TRUST_STORE_TYPE", "PKCS12");
			assertTrue(d.ok, d.log);
			assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("<sum>2</sum>"));

			String patch = httpPort("PATCH", operation("patchItem", "/items/9", "<data md:defType='com.stambia.wsdl.part' md:bindingType='mime:mimeXml'><x/></data>", ""));
			// IGNORE_TRUST_STORE accepts the server's certificate without any trust store.
			d = call(file, patch, "IGNORE_TRUST_STORE", "true");
			assertTrue(d.ok, d.log);
			assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("<method>PATCH</method>"));

			// without trust the TLS handshake fails: a technical error, not accepted by default
			d = call(file, patch);
			// Unlike an HTTP error status, a failed handshake fails the whole action.
			assertFalse(d.ok);
			assertTrue(d.log.contains("SSLHandshakeException"), d.log);
		} finally {
			base = plain;
			// The HTTPS server is stopped even when an assertion has failed, after base is
			// restored.
			https.stop(0);
		}
	}
}
