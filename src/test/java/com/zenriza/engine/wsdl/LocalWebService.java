package com.zenriza.engine.wsdl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A web service on 127.0.0.1 for the tests and for trying examples/wsdl.deliv, answering from what
 * it receives:
 * <ul>
 * <li>POST /calc: SOAP 1.1 operation Add (namespace urn:calc): AddRequest(a, b) gives AddResponse(sum, action);</li>
 * <li>/items/{id}: any verb; answers item(id, method, q, body) from the path, the q query parameter and the body text;</li>
 * <li>/fail: status 500 with an error document;</li>
 * <li>POST /token: OAuth2 client credentials (Basic client:secret) give the access token {@link #TOKEN};</li>
 * <li>/secure: item(ok) with "Authorization: Bearer TOKEN", else status 401;</li>
 * <li>/ntlm: status 401 asking for NTLM, then item(ntlm) once the client sends its first NTLM message.</li>
 * </ul>
 */
public final class LocalWebService {

	public static final String TOKEN = "t0k3n-42";

	private LocalWebService() {
	}

	/** Starts the service; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	/** Starts the service over HTTPS with the key of a PKCS12 key store. */
	public static HttpServer startHttps(int port, File keyStore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return serve(server);
	}

	private static HttpServer serve(HttpServer server) {
		server.createContext("/calc", ex -> {
			String action = ex.getRequestHeaders().getFirst("SOAPAction");
			try {
				Document d = parse(body(ex));
				int a = Integer.parseInt(d.getElementsByTagNameNS("*", "a").item(0).getTextContent().trim());
				int b = Integer.parseInt(d.getElementsByTagNameNS("*", "b").item(0).getTextContent().trim());
				reply(ex, 200, "text/xml; charset=utf-8", "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
						+ "<c:AddResponse xmlns:c='urn:calc'><sum>" + (a + b) + "</sum><action>" + action + "</action></c:AddResponse>"
						+ "</s:Body></s:Envelope>");
			} catch (Exception e) {
				reply(ex, 500, "text/xml; charset=utf-8", "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><s:Fault>"
						+ "<faultcode>s:Client</faultcode><faultstring>" + e + "</faultstring></s:Fault></s:Body></s:Envelope>");
			}
		});
		server.createContext("/items/", ex -> {
			String query = ex.getRequestURI().getQuery();
			String q = query != null && query.startsWith("q=") ? query.substring(2) : "";
			String id = ex.getRequestURI().getPath().substring("/items/".length());
			reply(ex, 200, "application/xml", "<item><id>" + id + "</id><method>" + ex.getRequestMethod() + "</method><q>" + q
					+ "</q><body>" + body(ex).replace("<", "&lt;") + "</body></item>");
		});
		server.createContext("/fail", ex -> {
			body(ex);
			reply(ex, 500, "application/xml", "<error>no luck</error>");
		});
		server.createContext("/token", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			boolean client = ("Basic " + java.util.Base64.getEncoder().encodeToString("client:secret".getBytes(StandardCharsets.UTF_8))).equals(auth);
			boolean grant = body(ex).contains("grant_type=client_credentials");
			reply(ex, client && grant ? 200 : 401, "application/json",
					client && grant ? "{\"access_token\":\"" + TOKEN + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}" : "{\"error\":\"invalid_client\"}");
		});
		server.createContext("/ntlm", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("NTLM ")) {
				ex.getResponseHeaders().set("WWW-Authenticate", "NTLM");
			}
			reply(ex, auth == null ? 401 : 200, "application/xml", auth == null ? "<error>unauthorized</error>" : "<item>ntlm</item>");
		});
		server.createContext("/secure", ex -> {
			boolean ok = ("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"));
			reply(ex, ok ? 200 : 401, "application/xml", ok ? "<item>ok</item>" : "<error>unauthorized</error>");
		});
		server.start();
		return server;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Argument: port. Runs until stopped. */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Web service on http://127.0.0.1:" + server.getAddress().getPort());
		Thread.currentThread().join();
	}
}
