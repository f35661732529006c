/*
 * Builds an XMLStreamWriter over a file for subclasses that export data as XML. It picks a StAX
 * output factory by a configured class name and optional module class loader, applies configured
 * factory properties, and can route the bytes through an OutputStreamTransformer. createWriter
 * must run before addRoot, writeNewLineCharacter or closeCurrent, because it sets up the inherited
 * xmlw, osw and encoding fields and the stream those methods use. closeCurrent closes the
 * character writer, the file stream and then the transformer, logging close failures instead of
 * throwing them. interrupt and getWrapperException pass through to the transformer when one is
 * set.
 */
package com.zenriza.engine.actionCodes.xml.unload;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.JdbcToXmlActionCodeI;
import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.common.xml.XmlUtils;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.runtime.xml.NewLineCharacter;
import com.zenriza.runtime.xml.XMLOutputFactoryWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Helper for writing XML to an output stream.
 * 
 */
public abstract class XmlWriterAPI extends AbstractXmlWriterAPI {

    private String xmlOutPutFactoryClassName;

    private OutputStream os;

    /**
     * When set, start wraps the file stream, and close, interrupt and getException are called on
     * it by this class.
     */
    private OutputStreamTransformer wrapper;

    /**
     * Each entry is passed to the output factory via setProperty before the writer is created;
     * null means no properties.
     */
    private Map<String, Object> properties;

    /**
     * With a factory class name set, a non-null module makes ClassLoaderServiceProvider supply
     * that module's class loader for the factory class; otherwise this class's own loader is used.
     */
    private String xmlOutPutFactoryModule;

    private final Logger logger = LogManager.getLogger(XmlWriterAPI.class);

    /**
     * 
     * @param commit
     * @param encoding
     * @param writeXmlDeclaration
     * @param xmlVersion
     * @param xmlOutPutFactoryModule
     * @param xmlOutPutFactoryClassName
     * @param outFile
     * @param actionCode
     * @param noDataBehaviour
     * @param fileAlreadyExistsBehaviour
     * @param outputStreamWrapper
     * @param properties
     */
    protected XmlWriterAPI(boolean commit, String encoding, boolean writeXmlDeclaration, String xmlVersion,
            String xmlOutPutFactoryModule, String xmlOutPutFactoryClassName, File outFile,
            ActionCodeTypeI actionCode, NoDataBehaviour noDataBehaviour,
            FileAlreadyExistsBehaviour fileAlreadyExistsBehaviour, OutputStreamTransformer outputStreamWrapper,
            Map<String, Object> properties) {
        super(commit, encoding, writeXmlDeclaration, xmlVersion, outFile, actionCode, noDataBehaviour,
                fileAlreadyExistsBehaviour);
        this.xmlOutPutFactoryModule = xmlOutPutFactoryModule;
        this.xmlOutPutFactoryClassName = xmlOutPutFactoryClassName;
        this.wrapper = outputStreamWrapper;
        this.properties = properties;

    }

    /**
     * Gives a subclass the chance to provide one root element. If null, no root is placed.
     * 
     */
    public abstract JdbcToXmlActionCodeI.IndyElement getRoot();

    /**
     * 
     * Create the xml stream writer
     * 
     * @param file
     * @param hasRawData
     * @return
     * @throws XMLStreamException
     * @throws IOException
     * 
     */
    @Override
    public XMLStreamWriter createWriter(File file, boolean hasRawData) throws XMLStreamException, IOException {

        XMLOutputFactory xof = null;
        // Without a configured class name the default StAX factory lookup is used.
        if (xmlOutPutFactoryClassName != null)
            try {
                if (xmlOutPutFactoryModule != null)
                    xof = XMLOutputFactoryWrapper.newFactory(xmlOutPutFactoryClassName,
                            ClassLoaderServiceProvider.instance().getClassLoader(xmlOutPutFactoryModule));
                else
                    xof = XMLOutputFactoryWrapper.newFactory(xmlOutPutFactoryClassName, this.getClass()
                            .getClassLoader());
            } catch (FactoryConfigurationError e) {
                // A factory configuration error falls back to the default factory so the export
                // still runs, while a class loader lookup failure is rethrown as an IOException.
                logger.error("Error creating instance", e);
                xof = XMLOutputFactory.newFactory();
            } catch (ClassLoaderServiceProvider.ClassLoaderServiceException e) {
                throw new IOException(e);
            }
        else
            xof = XMLOutputFactory.newFactory();

        if (properties != null) {
            for (Map.Entry<String, Object> prop : properties.entrySet()) {
                xof.setProperty(prop.getKey(), prop.getValue());
            }
        }

        xmlw = null;

        // A null encoding becomes the JVM default charset's display name, for example "UTF-8" on a
        // UTF-8 default, so the writer always gets an explicit encoding.
        if (encoding == null) {
            encoding = Charset.defaultCharset().displayName();
        }

        // Opening the file this way truncates any existing content; the transformer's start
        // returns the stream that buffered output actually goes to.
        os = new FileOutputStream(file);
        if (wrapper != null) {
            os = wrapper.start(os);
        }
        if (encoding != null) {
            // With raw data the writer sits on an OutputStreamWriter kept in osw, so that
            // character stream is reachable outside the XML writer and is closed by closeCurrent;
            // otherwise the factory handles the encoding itself.
            if (hasRawData) {
                osw = new OutputStreamWriter(new BufferedOutputStream(os), encoding);
                xmlw = xof.createXMLStreamWriter(osw);
            } else
                xmlw = xof.createXMLStreamWriter(new BufferedOutputStream(os), encoding);
        } else {
            if (hasRawData) {
                osw = new OutputStreamWriter(new BufferedOutputStream(os));
                xmlw = xof.createXMLStreamWriter(osw);
            } else
                xmlw = xof.createXMLStreamWriter(new BufferedOutputStream(os));
        }
        return getXMLStreamWriter();
    }

    @Override
    public void closeCurrent() throws Exception {
        // Closing osw first pushes its buffered characters down into os before os is closed; each
        // later close is still attempted if an earlier one fails.
        if (osw != null) {
            try {
                osw.close();
            } catch (IOException e) {
                logger.warn("Error closing output stream writer", e);
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                logger.warn("Error closing", e);
            }
        }
        if (wrapper != null)
            try {
                // Throwable is caught so no transformer failure escapes the close sequence.
                wrapper.close();
            } catch (Throwable e) {
                logger.warn("Error closing", e);
            }
    }

    @Override
    public void addRoot() throws XMLStreamException {
        // The root is written as an empty element: its start tag is closed right away, with no
        // content in between.
        if (getRoot() != null) {
            writeStartElement(getRoot());
            getXMLStreamWriter().writeEndElement();
        }
    }

    @Override
    public Exception getWrapperException() {
        // Yields the transformer's recorded exception, or null when there is no transformer or it
        // recorded none.
        if (wrapper != null && wrapper.getException() != null) {
            return wrapper.getException();
        }
        return null;
    }

    /**
     * abort the export
     */
    @Override
    public void interrupt() {
        // The superclass marks the export as interrupted, then the transformer is stopped too.
        super.interrupt();
        if (wrapper != null) {
            wrapper.interrupt();
        }
    }

    @Override
    public void writeNewLineCharacter() throws Exception {
        // The line break goes out as an XML event through XmlUtils instead of as raw text on the
        // stream.
        XMLEvent newLineCharacter = new NewLineCharacter();
        XmlUtils.writeXMLEventToXMLStreamWriter(newLineCharacter, getXMLStreamWriter());

    }
}
