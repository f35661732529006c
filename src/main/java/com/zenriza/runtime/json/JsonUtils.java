package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * JSON helpers: names that are not XML names travel as "_.HEX._" (the hex of their UTF-8 bytes);
 * JSON documents convert to XML (a member is an element named by its key, an array repeats the
 * element, null is xsi:nil) and back (repeated child names make an array).
 */
public final class JsonUtils {

	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** An empty document per thread, to check names with. */
	private static final ThreadLocal<Document> NAME_CHECKER = ThreadLocal.withInitial(() -> {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	});

	private JsonUtils() {
	}

	/** The hex of the UTF-8 bytes of name. */
	public static String encodeHexString(String name) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/** The name whose UTF-8 bytes have the hex form hex. */
	public static String decodeHexString(String hex) throws UnsupportedEncodingException {
		if (hex.length() % 2 != 0) {
			throw new UnsupportedEncodingException(hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			throw new UnsupportedEncodingException(hex);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** True when name is an XML name without a colon (NCName). */
	public static boolean checkIfNameIsValid(String name) {
		if (name == null || name.isEmpty() || name.indexOf(':') >= 0) {
			return false;
		}
		try {
			NAME_CHECKER.get().createElement(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** name, or "_.HEX._" when it is not an XML name. */
	public static String xmlName(String name) throws UnsupportedEncodingException {
		return checkIfNameIsValid(name) ? name : "_." + encodeHexString(name) + "._"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The name that xmlName gave "_.HEX._" for, or name. */
	public static String jsonName(String name) throws UnsupportedEncodingException {
		return name.startsWith("_.") && name.endsWith("._") && name.length() >= 4 ? decodeHexString(name.substring(2, name.length() - 2)) : name; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the JSON read from in (inEncoding, null: UTF-8) as XML to out (outEncoding, null:
	 * UTF-8), inside a root element rootName (null: "root") when writeRoot or when the JSON is an
	 * array (whose items would else be several roots), with an XML declaration of xmlVersion when
	 * writeXmlDeclaration.
	 */
	public static void convertJsonToXml(InputStream in, OutputStream out, String inEncoding, String outEncoding, boolean writeXmlDeclaration,
			boolean writeRoot, String rootName, String xmlVersion) throws IOException, XMLStreamException {
		String outEnc = outEncoding == null ? StandardCharsets.UTF_8.name() : outEncoding;
		JsonNode node = MAPPER.readTree(new InputStreamReader(in, inEncoding == null ? StandardCharsets.UTF_8.name() : inEncoding));
		XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(new OutputStreamWriter(out, outEnc));
		if (writeXmlDeclaration) {
			w.writeStartDocument(outEnc, xmlVersion == null ? "1.0" : xmlVersion); //$NON-NLS-1$
		}
		String root = rootName == null ? "root" : rootName; //$NON-NLS-1$
		if (writeRoot || node.isArray()) {
			w.writeStartElement(root);
			w.writeNamespace("xsi", XSI_URI); //$NON-NLS-1$
			writeContent(w, node);
			w.writeEndElement();
		} else {
			writeElement(w, root, node);
		}
		w.writeEndDocument();
		w.flush();
		w.close();
	}

	private static void writeElement(XMLStreamWriter w, String name, JsonNode node) throws XMLStreamException, UnsupportedEncodingException {
		if (node.isArray()) {
			for (JsonNode item : node) {
				writeElement(w, name, item);
			}
			return;
		}
		w.writeStartElement(xmlName(name));
		if (node.isNull()) {
			if (w.getPrefix(XSI_URI) == null) {
				w.writeNamespace("xsi", XSI_URI); //$NON-NLS-1$
			}
			w.writeAttribute("xsi", XSI_URI, "nil", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		writeContent(w, node);
		w.writeEndElement();
	}

	private static void writeContent(XMLStreamWriter w, JsonNode node) throws XMLStreamException, UnsupportedEncodingException {
		if (node.isObject()) {
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				writeElement(w, e.getKey(), e.getValue());
			}
		} else if (node.isArray()) {
			for (JsonNode item : node) {
				writeElement(w, "item", item); //$NON-NLS-1$
			}
		} else if (!node.isNull()) {
			w.writeCharacters(node.asText());
		}
	}

	/**
	 * Writes the XML read from in (inEncoding) as JSON to out (outEncoding), leaving out the
	 * skipLevels outermost wrapping elements: the first element at that depth is the JSON value.
	 */
	public static void convertXmlToJson(InputStream in, OutputStream out, String inEncoding, String outEncoding, int skipLevels) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			doc = dbf.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException(e);
		}
		Element e = doc.getDocumentElement();
		for (int i = 0; i < skipLevels && e != null; i++) {
			e = firstChildElement(e);
		}
		JsonNode json = e == null ? JsonNodeFactory.instance.nullNode() : toJson(e);
		out.write(MAPPER.writeValueAsString(json).getBytes(outEncoding == null ? StandardCharsets.UTF_8.name() : outEncoding));
		out.flush();
	}

	private static Element firstChildElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static JsonNode toJson(Element e) throws UnsupportedEncodingException {
		if ("true".equals(e.getAttributeNS(XSI_URI, "nil"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return JsonNodeFactory.instance.nullNode();
		}
		Map<String, List<JsonNode>> members = new LinkedHashMap<>();
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				members.computeIfAbsent(jsonName(n.getLocalName() == null ? n.getNodeName() : n.getLocalName()), k -> new ArrayList<>()).add(toJson((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (members.isEmpty()) {
			return JsonNodeFactory.instance.textNode(text.toString());
		}
		ObjectNode o = JsonNodeFactory.instance.objectNode();
		for (Map.Entry<String, List<JsonNode>> m : members.entrySet()) {
			if (m.getValue().size() == 1) {
				o.set(m.getKey(), m.getValue().get(0));
			} else {
				ArrayNode a = o.putArray(m.getKey());
				a.addAll(m.getValue());
			}
		}
		return o;
	}
}
