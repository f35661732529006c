package com.zenriza.runtime.json.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zenriza.runtime.json.JsonUtils;

/**
 * Reads a JSON document as the SAX events of its XML form: the document is a "root" element, a
 * member is an element named by its key (names that are not XML names travel as "_.HEX._"), the
 * items of an array repeat the element of their member ("item" at the top or inside another
 * array), and null is an empty element with xsi:nil="true".
 */
public class JsonXmlReaderV1 implements XMLReader {

	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
	private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

	private final Map<String, Boolean> features = new HashMap<>();
	private final Map<String, Object> properties = new HashMap<>();
	private ContentHandler contentHandler = new DefaultHandler();
	private DTDHandler dtdHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;

	@Override
	public void parse(InputSource input) throws IOException, SAXException {
		JsonFactory factory = new JsonFactory();
		try (JsonParser p = input.getCharacterStream() != null ? factory.createParser(input.getCharacterStream())
				: input.getByteStream() != null ? factory.createParser(input.getByteStream()) : factory.createParser(java.net.URI.create(input.getSystemId()).toURL())) {
			contentHandler.startDocument();
			contentHandler.startPrefixMapping("xsi", XSI_URI); //$NON-NLS-1$
			contentHandler.startElement("", "root", "root", NO_ATTRIBUTES); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (p.nextToken() != null) {
				content(p);
			}
			contentHandler.endElement("", "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			contentHandler.endPrefixMapping("xsi"); //$NON-NLS-1$
			contentHandler.endDocument();
		}
	}

	@Override
	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(systemId));
	}

	/** The value at the parser's current token, as element(s) named name. */
	private void element(String name, JsonParser p) throws IOException, SAXException {
		if (p.currentToken() == JsonToken.START_ARRAY) {
			while (p.nextToken() != JsonToken.END_ARRAY) {
				if (p.currentToken() == JsonToken.START_ARRAY) {
					String itemName = JsonUtils.xmlName(name);
					contentHandler.startElement("", itemName, itemName, NO_ATTRIBUTES); //$NON-NLS-1$
					content(p);
					contentHandler.endElement("", itemName, itemName); //$NON-NLS-1$
				} else {
					element(name, p);
				}
			}
			return;
		}
		String qName = JsonUtils.xmlName(name);
		AttributesImpl atts = NO_ATTRIBUTES;
		if (p.currentToken() == JsonToken.VALUE_NULL) {
			atts = new AttributesImpl();
			atts.addAttribute(XSI_URI, "nil", "xsi:nil", "CDATA", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		contentHandler.startElement("", qName, qName, atts); //$NON-NLS-1$
		content(p);
		contentHandler.endElement("", qName, qName); //$NON-NLS-1$
	}

	/** The members, items or text of the value at the parser's current token. */
	private void content(JsonParser p) throws IOException, SAXException {
		switch (p.currentToken()) {
		case START_OBJECT:
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String member = p.getCurrentName();
				p.nextToken();
				element(member, p);
			}
			break;
		case START_ARRAY:
			element("item", p); //$NON-NLS-1$
			break;
		case VALUE_NULL:
			break;
		default:
			char[] text = p.getText().toCharArray();
			contentHandler.characters(text, 0, text.length);
		}
	}

	@Override
	public boolean getFeature(String name) {
		return Boolean.TRUE.equals(features.get(name));
	}

	@Override
	public void setFeature(String name, boolean value) {
		features.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public void setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	@Override
	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	@Override
	public void setDTDHandler(DTDHandler handler) {
		this.dtdHandler = handler;
	}

	@Override
	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	@Override
	public void setContentHandler(ContentHandler handler) {
		this.contentHandler = handler;
	}

	@Override
	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
}
