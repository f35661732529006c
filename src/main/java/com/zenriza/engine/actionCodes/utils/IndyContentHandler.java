package com.zenriza.engine.actionCodes.utils;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read the action codes' XML descriptors and documents: every event
 * is ignored unless the subclass overrides it.
 */
public class IndyContentHandler extends DefaultHandler {
}
