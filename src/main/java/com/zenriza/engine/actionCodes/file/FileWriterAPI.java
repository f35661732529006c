/*
 * Builds a HierarchicalFileStreamWriter in place of an XML writer. It passes that writer the file
 * metadata, the length check setting and a path-to-text map parsed from the insert metadata XML.
 * createWriter turns the path attribute of each insert element into a key and that element's text
 * into the value. writeAttribute then passes each attribute's alias, value and native type to the
 * same writer. The element-level hooks of the base class are left empty, so only attribute writes
 * reach the file.
 */
package com.zenriza.engine.actionCodes.file;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.JdbcToXmlActionCodeI;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class FileWriterAPI extends AbstractXmlWriterAPI {
    /**
     * XML whose insert elements carry a path attribute and text; only createWriter reads it.
     */
    private String insertMetadata;
    /**
     * metadata and verifyLength are handed unchanged to the HierarchicalFileStreamWriter that
     * createWriter builds.
     */
    private String metadata;
    private String verifyLength;

    public FileWriterAPI(boolean commit, String encoding, boolean writeXmlDeclaration, String xmlEncoding,
                         File outFile, ActionCodeTypeI actionCodeTypeI, String insertFileMetadata, String fileMetadata,
                         String verifyLength, NoDataBehaviour noDataBehaviour, FileAlreadyExistsBehaviour fileAlreadyExistsBehaviour) {
        super(commit, encoding, writeXmlDeclaration, xmlEncoding, outFile, actionCodeTypeI, noDataBehaviour, fileAlreadyExistsBehaviour);
        this.insertMetadata = insertFileMetadata;
        this.metadata = fileMetadata;
        this.verifyLength = verifyLength;
    }

    /**
     * The cast holds only while getXMLStreamWriter returns the writer that createWriter made.
     */
    @Override
    public void writeAttribute(JdbcToXmlActionCodeI.IndyAttribute attribute, String attributeLabel, Object attriuteValue, int nativeType) throws Exception {
        ((HierarchicalFileStreamWriter) getXMLStreamWriter()).writeAttribute(attribute.getAlias(), attriuteValue, nativeType);
    }

    @Override
    public XMLStreamWriter createWriter(File outFile, boolean autoIndentation) throws XMLStreamException {
        XMLInputFactory xmlif = null;
        try {
            xmlif = XMLInputFactory.newFactory();
        } catch (NoSuchMethodError error) {
            // fallback when newFactory() is not available
            xmlif = XMLInputFactory.newInstance();
        }

        try {
            Map<String, String> insertMetaData = new HashMap<String, String>();
            // The metadata is encoded as UTF-8, the encoding the parser assumes by default.
            ByteArrayInputStream bis = new ByteArrayInputStream(insertMetadata.getBytes("UTF-8"));
            // Both properties are set on the factory before the reader is created, so the metadata
            // parse resolves no DTD or external entity.
            xmlif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            xmlif.setProperty("javax.xml.stream.supportDTD", false);
            XMLEventReader xer = xmlif.createXMLEventReader(bis);
            // key is non-null only between an insert start tag that has a path and its end tag.
            // Text inside nested elements within that insert is therefore appended too, while an
            // insert without a path contributes nothing.
            String key = null;
            StringBuilder text = new StringBuilder();
            while (xer.hasNext()) {
                XMLEvent event = xer.nextEvent();
                if (event.isStartElement()) {
                    StartElement se = event.asStartElement();
                    if (se.getName().getLocalPart().equals("insert")) {
                        // A new insert starts an empty buffer, so its value never carries text
                        // from the insert before it.
                        key = null;
                        text = new StringBuilder();
                        Attribute a = se.getAttributeByName(new QName("path"));
                        if (a != null) {
                            key = a.getValue();
                        }
                    }
                } else if (event.isCharacters()) {
                    Characters chs = event.asCharacters();
                    if (key != null) {
                        // put replaces earlier values. If a path repeats, the last one wins, and
                        // text split over several events is joined.
                        text.append(chs.getData());
                        insertMetaData.put(key, text.toString());
                    }
                } else if (event.isEndElement()) {
                    EndElement se = event.asEndElement();
                    if (se.getName().getLocalPart().equals("insert")) {
                        key = null;
                    }
                }
            }
            // For example, <insert path="a/b">x</insert> puts the entry a/b -> x into the map
            // passed here.
            return new HierarchicalFileStreamWriter(outFile, metadata, insertMetaData, verifyLength);
        } catch (SQLException | UnsupportedEncodingException | FileNotFoundException e) {
            throw new XMLStreamException(e);
        }
    }

    /**
     * closeCurrent, addRoot and writeNewLineCharacter do nothing here, so calls to them from the
     * base class leave the output unchanged.
     */
    @Override
    public void closeCurrent() {
    }

    @Override
    public void addRoot() {
    }

    @Override
    public void writeNewLineCharacter() throws Exception {
    }
}
