/*
 * Runs an XSLT transformation through Ant's XSLTProcess task. prepareSimpleExecuteCode reads the
 * input, output and stylesheet paths from parameters scoped to this action. It also creates a log
 * folder under the core temporary folder. executeSimpleCode then points the task at those files
 * and runs it. When no stylesheet path was given, it first writes the action's code text to a
 * timestamped .xsl file in that folder, so it relies on prepare having set temporaryFolder. The
 * static transform method does the same job directly with JAXP DOM parsing and a Transformer,
 * without the Ant task.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CopyOfXsltActionCodeI extends AntActionCodeTypeI {
	/**
	 * Built once per instance, with its project taken from the inherited project field at
	 * construction.
	 */
	XSLTProcess antXslt;
	private String in;
	private String out;
	private String xslt;
	private File temporaryFolder;

	public CopyOfXsltActionCodeI() {
		actionCodeName = "Xslt File Class";
		bNullCodeAllowed = true;

		antXslt = new XSLTProcess();
		antXslt.setProject(project);
	}

	public String getLocalStringParameter(String parameterName)
			throws EngineExceptionI {
		// The full name is prefix + action name + path suffix + parameterName, so each action
		// reads its own copy of a parameter.
		return getStringParameter(runtimeContext.VAR_PREFIXE+actionName
				+ runtimeContext.VARIABLE_PATH_SUFFIXE + parameterName);
	}

	/**
	 * prepare() retrieve and build all action info
	 * 
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		int ret = 0;

		// A missing input or output name stops preparation, and the caught exception is replaced
		// by one carrying only a message.
		try {
			in = getLocalStringParameter("IN_FILE_NAME");
		} catch (EngineExceptionI e1) {
			throw new EngineExceptionI(
					Messages.getString("CopyOfXsltActionCodeI.0")); //$NON-NLS-1$
		}

		try {
			out = getLocalStringParameter("OUT_FILE_NAME");
		} catch (EngineExceptionI e) {
			throw new EngineExceptionI(
					Messages.getString("CopyOfXsltActionCodeI.1")); //$NON-NLS-1$
		}

		try {
			// If this lookup fails, xslt stays null, which tells executeSimpleCode to use the
			// inline code instead.
			xslt = getLocalStringParameter("XSLT_FILE_NAME");
		} catch (EngineExceptionI e) {
			// A missing XSLT_FILE_NAME is accepted only when the action code holds the stylesheet;
			// otherwise preparation fails.
			if (!((actionTxtCode == null) || (actionTxtCode.trim().isEmpty()))) {
				;// ok, we continue
			} else {
				throw new EngineExceptionI(
						Messages.getString("CopyOfXsltActionCodeI.2")); //$NON-NLS-1$
			}
		}

		String tempFolder = getStringParameter(runtimeContext.VAR_PREFIXE
				+ Constant.VAR_CORE_TEMPORARY_FOLDER);
		temporaryFolder = new File(tempFolder + "/" + "XsltActionCodeLog");

		if (!temporaryFolder.exists()) {
			// mkdirs also creates any missing parent folders of the log folder.
			temporaryFolder.mkdirs();
		}

		return ret;
	}

	
	public static void main(String[] args){
		CopyOfXsltActionCodeI xac=new CopyOfXsltActionCodeI();
		// Because xslt is set here, the temporary folder is never needed, so prepare can be
		// skipped.
		xac.xslt="E:\\Work\\temp\\test.xsl";
		xac.in="E:\\Work\\temp\\conversion.xml";
		xac.out="E:\\Work\\temp\\conversion2.xml";
		try {
			xac.executeSimpleCode();
		} catch (EngineExceptionI e) {
			e.printStackTrace();
		}
	}
	

	public static void transform(String inFile, String xslFile, String outFile)
			throws ParserConfigurationException, SAXException, IOException,
			TransformerException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities of the input document
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder constructeur;

		constructeur = factory.newDocumentBuilder();

		File fileXml = new File(inFile);

		// Parse errors in the input surface here as SAXException, before the stylesheet is
		// compiled.
		Document document = constructeur.parse(fileXml);

		Source source = new DOMSource(document);

		File fileHtml = new File(outFile);
		Result resultat = new StreamResult(fileHtml);

		// Configuration du transformer
		TransformerFactory fabriqueT = TransformerFactory.newInstance();

		// The stylesheet is loaded from xslFile taken as a system id.
		StreamSource stylesource = new StreamSource(xslFile);
		Transformer transformer = fabriqueT.newTransformer(stylesource);

		transformer.transform(source, resultat);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		antXslt.setIn(new File(in));
		antXslt.setOut(new File(out));

		if (xslt != null) {
			antXslt.setStyle(xslt);
		} else {
			// create a temporary file with the xslt
			try {
				// The name is the current millis followed by styleSheet.xsl, for example
				// <millis>styleSheet.xsl inside the log folder.
				xslt = temporaryFolder.getAbsolutePath() + "/"
						+ new Long(System.currentTimeMillis()).toString()
						+ "styleSheet.xsl";
				FileOutputStream fos = new FileOutputStream(xslt);
				// The stylesheet text is encoded as UTF-8.
				fos.write(actionTxtCode.getBytes("UTF-8"));
				fos.write('\n');
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				throw new EngineExceptionI(e);
			} catch (IOException e) {
				throw new EngineExceptionI(e);
			}
			// xslt now keeps the temporary path, so a later call on the same instance takes the
			// first branch and reuses that file.
			antXslt.setStyle(xslt);
		}

		antXslt.createFactory();

		new XSLTProcess.Factory.Attribute();
		
		// Reads in, applies style and writes out. Ant reports failures as unchecked
		// BuildException, not EngineExceptionI.
		antXslt.execute();

		return ret;
	}
	
	
	
}
