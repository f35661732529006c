/*
 * Writes one XML document through a subclass-built XMLStreamWriter into a temporary file beside
 * the target. In commit mode, endCurrentDocument moves that file onto the target. Outside commit
 * mode, endCurrentDocument parks the open writer, temporary file, element count and owner in a
 * static map keyed by session id plus the target's absolute path, and the next startNewDocument
 * for that key resumes them. Calls go startNewDocument, the write methods, then
 * endCurrentDocument, and the started-element count decides what happens when nothing was written.
 */
package com.zenriza.engine.actionCodes.xml.unload;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.JdbcToXmlActionCodeI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;

public abstract class AbstractXmlWriterAPI {
	
	/**
	 * Shared by all instances and synchronized, so writers built in the same millisecond still get
	 * distinct temporary prefixes.
	 */
	static UniqueTimestampGenerator uniqueTimestampGenerator = new UniqueTimestampGenerator();
	/**
	 * Documents left open by non-commit endCurrentDocument calls, keyed by session id followed by
	 * the target's absolute path and shared by every instance and thread.
	 */
	private static Map<String, XmlTransaction> transactions = new ConcurrentHashMap<String, XmlTransaction>();
	

	protected AbstractXmlWriterAPI(boolean commit,
			String encoding,
			boolean writeXmlDeclaration,
			String xmlVersion,
			File outFile,
			ActionCodeTypeI actionCode,
			NoDataBehaviour noDataBehaviour,
			FileAlreadyExistsBehaviour fileAreaydExistsBehaviour) {
		this.noDataBehaviour = noDataBehaviour;
		this.fileAlreadyExistsBehaviour = fileAreaydExistsBehaviour;
		this.commit = commit;
		this.encoding = encoding;
		this.writeXmlDeclaration = writeXmlDeclaration;
		this.xmlVersion = xmlVersion;
		this.outFile = outFile;
		this.actionCode = actionCode;
		// For target /out/a.xml, session S and timestamp 1000.0 the prefix is /out/S.1000.0.temp.,
		// and the first document becomes /out/S.1000.0.temp.1.a.xml.
		temporaryFilePrefix = outFile.getParent()+"/"+actionCode.getActionContext().getSessionId()+"."+uniqueTimestampGenerator.newTimestamp()+".temp.";
	}

	/**
	 * Read by endCurrentDocument in commit mode; deleteExistingFile has no case of its own and
	 * falls to the default branch, where the temporary file and any existing target are removed
	 * without an error.
	 */
	public enum NoDataBehaviour{
		/**  Raise an exception and fail the action code. */
		raiseException,
		
		/** Creates an Empty file with the name given in the out parameter when no data is available to write in it*/
		createEmptyFile,
		
		/** Doesn't create the file  */
		deleteExistingFile
	}
	
	/**
	 * Applied only when the temporary file is about to be moved onto a target that already exists;
	 * preserve keeps the target and deletes the temporary file.
	 */
	public enum FileAlreadyExistsBehaviour{
		/**  Replace the existing file with the new one. */
		replace,
		
		/** Raise an exception and fail the action code. */
		raiseException,
		
		/** Preserve the existing file. */
		preserve
	}
	
	
	/** Temporary output file used in commit mode */
	private File temporaryFile;
	
	/** Temporary file prefix */
	private String temporaryFilePrefix;

	/** Temporary output file index in commit mode */
	int temporaryFileIndex = 1;
	
	/** What to do when no data is written in commit Mode. The default value is to throw an exception */
	NoDataBehaviour noDataBehaviour = NoDataBehaviour.raiseException;
	
	/** What to do when the file already exists. The default value is to overwrite it */
	FileAlreadyExistsBehaviour fileAlreadyExistsBehaviour = FileAlreadyExistsBehaviour.replace;

	protected XMLStreamWriter xmlw;
	
	protected OutputStreamWriter osw;

	private boolean commit;
	
	protected String encoding;
	
	private boolean writeXmlDeclaration;
	
	private String xmlVersion;
	
	private File outFile;
	
	private ActionCodeTypeI actionCode;

	/** Number of elements opened during the export process. */
	long nbOpenedElement = 0;
	/** The instance whose streams hold the document, closed when the document ends. */
	private AbstractXmlWriterAPI owner = this;


	/**
	 * Closes the current writer, then lets the owning instance close its own streams through
	 * closeCurrent; after a resume the owner is the instance that opened the document, not this
	 * one.
	 */
	private void doCose() throws Exception {
		this.getXMLStreamWriter().close();
		owner.closeCurrent();
	}
	
	
	/**
	 * Does nothing outside commit mode, so a parked document's writer stays open for the next
	 * startNewDocument; failures are wrapped in EngineExceptionI.
	 */
	public void close() throws EngineExceptionI {
		if(commit){
			if(getXMLStreamWriter() != null){
				try{
					doCose();
				}catch(Exception e){
					throw new EngineExceptionI(e);
				}
			}
		}
	}
	public abstract void closeCurrent() throws Exception;
	
	public boolean startNewDocument(boolean hasRawData) throws XMLStreamException, IOException{
		final String sessionId = actionCode.getActionContext().getSessionId();
		final String transactionId = this.outFile.getAbsolutePath();
		// Commit mode removes the entry so this call takes over and finishes the document;
		// otherwise the entry stays and is overwritten by the next endCurrentDocument.
		XmlTransaction xmlTransac = commit ? transactions.remove(sessionId+transactionId) : transactions.get(sessionId+transactionId);
		boolean opening = xmlTransac == null;
		if(opening){
			owner = this;
			// The index grows with each opened document, so successive documents of one instance
			// get different temporary names.
			temporaryFile = new File(temporaryFilePrefix+(temporaryFileIndex++)+"."+outFile.getName());
			if(!temporaryFile.getParentFile().exists()) temporaryFile.getParentFile().mkdirs();
			xmlw = createWriter(temporaryFile, hasRawData);
			if(writeXmlDeclaration){
				String encoding = this.encoding != null ? this.encoding : Charset.defaultCharset().
						displayName();
				getXMLStreamWriter().writeStartDocument(encoding, this.xmlVersion);
			}
		}else{
			// Resuming copies back all state parked by endCurrentDocument, including the
			// started-element count, so the no-data check covers the whole document.
			xmlw = xmlTransac.xmlw;
			temporaryFile = xmlTransac.temporaryFile;
			nbOpenedElement = xmlTransac.nbOpenedElement;
			owner = xmlTransac.owner;
		}
		// True only when a new temporary file and writer were created here.
		return opening;
	}
	
	public abstract XMLStreamWriter createWriter(File temporaryFile, boolean hasRawData) throws XMLStreamException, IOException;

	public boolean endCurrentDocument(File file) throws Exception {
		boolean ret = false;
		if(commit){
			// Zero started elements means no data; addRoot is then called so the document still
			// has a root before it is ended.
			boolean hasData = nbOpenedElement > 0;
			if(!hasData) addRoot();
			
			getXMLStreamWriter().writeEndDocument();
			
			this.doCose();
			
			// The move branch is taken when there is data, or with createEmptyFile, in which case
			// the target receives the temporary document holding only what addRoot wrote.
			if(this.temporaryFile.exists() && (hasData || this.noDataBehaviour ==  NoDataBehaviour.createEmptyFile)){
				boolean toWrite = true;
				if(file.exists()){
					if(this.fileAlreadyExistsBehaviour == FileAlreadyExistsBehaviour.raiseException)
						throw new EngineExceptionI(Messages.getString("AbstractXmlWriterAPI.0")+file.toString()+Messages.getString("AbstractXmlWriterAPI.1")); //$NON-NLS-1$ //$NON-NLS-2$
					else if(this.fileAlreadyExistsBehaviour == FileAlreadyExistsBehaviour.replace){
						try{
							Files.delete(file.toPath());
						}catch(Exception e){
							throw new EngineExceptionI(Messages.getString("AbstractXmlWriterAPI.2")+file.getAbsolutePath()); //$NON-NLS-1$
						}
					}else if(this.fileAlreadyExistsBehaviour == FileAlreadyExistsBehaviour.preserve){
						toWrite = false;
					}
				}
				if(toWrite){
					if(file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs();
					// Any result below 1 fails the action; with -2 the target has already been
					// written while the temporary file remains.
					int code = renameTo(this.temporaryFile, file);
					if(code < 1)
						throw new EngineExceptionI(Messages.getString("AbstractXmlWriterAPI.3")+code+") :"+this.temporaryFile.getAbsolutePath()+Messages.getString("AbstractXmlWriterAPI.4")+file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
					
				}else{
					this.temporaryFile.delete();
				}
				ret = true;
			}else{
				// Reached with no data under raiseException or deleteExistingFile, or when the
				// temporary file is missing; the target is removed first, so raiseException leaves
				// no target either.
				this.temporaryFile.delete();
				if(file.exists()){
					try{
						Files.delete(file.toPath());
					}catch(Exception e){
						throw new EngineExceptionI(Messages.getString("AbstractXmlWriterAPI.2")+file.getAbsolutePath()); //$NON-NLS-1$
					}
				}
				switch (noDataBehaviour) {
				case raiseException:
					throw new EngineExceptionI(Messages.getString("AbstractXmlWriterAPI.6")); //$NON-NLS-1$
				case createEmptyFile:
					file.createNewFile();
					ret = true;
					break;
				default:
					break;
				}
			}	
		}else{
			final String id = actionCode.getActionContext().getSessionId();
			final String transactionId = this.outFile.getAbsolutePath();
			// Non-commit mode ends nothing: the open writer and its state are parked for the next
			// startNewDocument on the same session and target, and false is returned.
			XmlTransaction xmlTransaction = new XmlTransaction(id, transactionId, getXMLStreamWriter());
			xmlTransaction.temporaryFile = temporaryFile;
			xmlTransaction.nbOpenedElement = nbOpenedElement;
			xmlTransaction.owner = owner;
			transactions.put(id+transactionId, xmlTransaction);
		}
		return ret;
	}


	/**
	 * Moves the source file to dest, falling back to copy and delete.
	 * Returns 1 or 2 on success, -1 if the copy failed, -2 if the source could not be deleted.
	 */
	private int renameTo(File source, File dest) {
		// File.renameTo signals failure by returning false, for example across file systems, so
		// copying and then deleting the source is tried.
		if(!source.renameTo(dest)){
			try {
				FileUtils.copyFile(source, dest);
			} catch (IOException e) {
				return -1;
			}
			if(!source.delete())
				return -2;
			return 2;
		}
		return 1;
	}


	public abstract void addRoot() throws XMLStreamException;
	
	/**
	 * Snapshot of an unfinished document that a later instance can resume; sessionId and
	 * transactionId record the two parts of the map key.
	 */
	class XmlTransaction{
		XMLStreamWriter xmlw;
		File temporaryFile;
		long nbOpenedElement;
		AbstractXmlWriterAPI owner;
		String sessionId;
		String transactionId;
		
		public XmlTransaction(String sessionId, String transactionId,
				XMLStreamWriter xmlw) {
			super();
			this.sessionId = sessionId;
			this.transactionId = transactionId;
			this.xmlw = xmlw;
		}
		
	}
	
	public File getOutFile() {
		return outFile;
	}

	/**
	 * Two calls in millisecond 1000 return 1000.0 and 1000.1; a later millisecond restarts the
	 * sequence at 0.
	 */
	static class UniqueTimestampGenerator{
		long currentTimestamp;
		int currentSequence;
		public synchronized String newTimestamp() {
			long newTimestamp = System.currentTimeMillis();
			if (newTimestamp == currentTimestamp) {
				currentSequence++;
			} else {
				currentTimestamp = newTimestamp;
				currentSequence = 0;
			}
			return currentTimestamp + "." + currentSequence; //$NON-NLS-1$
		}
	}
	
	/**
	 * Picks the writer overload by what is set: namespace with prefix, namespace alone, or just
	 * the local name; only strValue is written.
	 */
	public void writeAttribute(JdbcToXmlActionCodeI.IndyAttribute attribute, String strValue, Object value, int sourceType) throws Exception{
		if(attribute.getNSUri()!=null){
			if(attribute.getPrefix()!=null){
				getXMLStreamWriter().writeAttribute(attribute.getPrefix(), attribute.getNSUri(), 
						attribute.getLocalName(),strValue);
			}else{
				getXMLStreamWriter().writeAttribute(attribute.getNSUri(), attribute.getLocalName(),strValue);
			}
		}else{
			getXMLStreamWriter().writeAttribute(attribute.getLocalName(),strValue);
		}
	}
	
	
	/**
	 * A namespace without prefix is set as the writer's default namespace before an unprefixed
	 * start element; all three paths go through overloads that count the element.
	 */
	public void writeStartElement(JdbcToXmlActionCodeI.IndyElement element) throws XMLStreamException {
		if(element.getNSUri()!=null){
			if(element.getPrefix()!=null){
				writeStartElement(element.getPrefix(), element.getLocalName(), element.getNSUri());
			}else{
				getXMLStreamWriter().setDefaultNamespace(element.getNSUri());
				writeStartElement(element.getLocalName());
			}
		}else{
			writeStartElement(element.getLocalName());
		}
	}
	
	public void writeText(JdbcToXmlActionCodeI.IndyElement indyElement, String data, Object value, int sourceType) throws Exception{
		if(indyElement.isUseCDATA()){
			getXMLStreamWriter().writeCData(data);
		}else{
			getXMLStreamWriter().writeCharacters(data);
		}
		
	}
	

	
	public abstract void writeNewLineCharacter() throws Exception;
	
	public void incNbOpenedElement(int nbelt){
		nbOpenedElement+=nbelt;
	}

	public void writeStartElement(String prefix, String localName, String nsUri) throws XMLStreamException {
		getXMLStreamWriter().writeStartElement(prefix, localName, nsUri);
		incNbOpenedElement(1);
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		getXMLStreamWriter().writeStartElement(localName);
		incNbOpenedElement(1);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		getXMLStreamWriter().writeStartElement(namespaceURI, localName);
		incNbOpenedElement(1);
	}

	public void interrupt() {
	}
	
	/**
	 * Does not lower nbOpenedElement, so the count records elements started, not those still open.
	 */
	public void writeEndElement() throws XMLStreamException{
		getXMLStreamWriter().writeEndElement();
	}

	public void writeNamespace(String prefix, String nameSpaceUri) throws XMLStreamException{
		getXMLStreamWriter().writeNamespace(prefix, nameSpaceUri);
	}

	public void writeDefaultNamespace(String targetNamespace) throws XMLStreamException {
		getXMLStreamWriter().writeDefaultNamespace(targetNamespace);
	}

	public Exception getWrapperException() {
		return null;
	}
	
	public XMLStreamWriter getXMLStreamWriter(){
		return xmlw;
	}
}
