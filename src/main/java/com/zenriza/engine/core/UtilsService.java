package com.zenriza.engine.core;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Utility services of the engine.
 */
public final class UtilsService {

	private static final XmlUtils XML_UTILS = new XmlUtils();

	private UtilsService() {
	}

	public static XmlUtils getXmlUtils() {
		return XML_UTILS;
	}

	/** XML helpers. */
	public static final class XmlUtils {

		private XmlUtils() {
		}

		/** Parses xml into a namespace-aware DOM document; DTDs and external entities are refused. */
		public Document stringToDOMDocument(String xml) throws EngineExceptionI {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
				dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
				return db.parse(new InputSource(new StringReader(xml)));
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		}

		/** Replaces the five predefined XML entities by their characters (&amp;amp; last). */
		public String unescapeXML(String s) {
			if (s == null || s.indexOf('&') < 0) {
				return s;
			}
			return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
					.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
