/*
 * Abstract base for one WSDL operation, holding its path, port, input, output and fault part
 * lists, and public flags tracking which message and part is open. Subclasses supply writing,
 * element building, invoke, clear and connection closing.
 */
package com.zenriza.engine.actionCodes.wsdl;

import com.zenriza.engine.actionCodes.XmlToWsdlActionCodeI;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public abstract class Operation {
	public String path;
	public Port port;
	public static enum OperationState {
		NONE, INPUT, OUTPUT, FAULT, FIRST_OUTPUT_DONE
	};

	public static enum PartState {
		NONE, OPEN, CLOSE
	}

	/**
	 * Public and starts at NONE; nothing in this class changes it.
	 */
	public OperationState state = OperationState.NONE;
	public boolean intoOutput = false;
	public PartState inputPartState = PartState.NONE;
	public PartState outputPartState = PartState.NONE;
	public PartState faultPartState = PartState.NONE;
	public XmlToWsdlActionCodeI ctx;
	public boolean isAlreadyInvokated = false;


	/**
	 * Filled in call order by the add methods; duplicates are kept.
	 */
	List<Part> inputParts = new ArrayList<Part>();
	List<Part> outputParts = new ArrayList<Part>();
	List<Part> faultParts = new ArrayList<Part>();


	public void addInputPart(Part part) {
		inputParts.add(part);
	}

	public void addOutputPart(Part part) {
		outputParts.add(part);
	}

	/**
	 * Adds one part to the fault list, as addInputPart and addOutputPart do for theirs.
	 */
	public void faultParts(Part part) {
		faultParts.add(part);
	}


	/**
	 * Returns the text after the last slash, e.g. "svc/port/op" gives "op"; with no slash
	 * lastIndexOf gives -1, so the whole path is returned.
	 */
	public String getName() {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Empty by default rather than null.
	 */
	public String inputPath = "";
	public String outputPath = "";
	public String faultPath = "";

	public abstract void writeMessage(AbstractXmlWriterAPI writer, String messageLocalName, String namespace)
			throws EngineExceptionI;
	public abstract boolean stopOpenOrClose() ;
	public abstract void writeFault(AbstractXmlWriterAPI writer)
			throws EngineExceptionI;

	public abstract int invoke() throws Exception;

	/**
	 * Forwards to the three-argument form with a null prefix.
	 */
	public Element openElement(String localName, String nameSpaceURI) throws Exception {
		return openElement(localName, nameSpaceURI, null);
	}

	public abstract void setAttribute(String localName, String value) throws Exception;

	public abstract void endElement() throws Exception;

	public abstract Element openElement(String localName, String nameSpaceURI, String prefix) throws Exception;

	public abstract void addText(String text) throws Exception;

	public abstract void clear();
	
	public abstract void killOpenedConnections();


}
