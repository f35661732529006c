package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Joins every file matched by the masks into one output file, dropping a fixed number of header
 * and footer characters from each source file unless the keep flags spare them on the first or
 * last file.
 */
public class FileConcatActionCodeI extends ActionCodeTypeI {

	private boolean appendMode;
	private boolean addAppendLineSeparator;
	private Integer headerSize;
	private Integer footerSize;
	private boolean keepHeaderOnFirstFile;
	private boolean keepFooterOnLastFile;
	private String outFileName;
	private Integer fileBufferSize;
	private String inEncoding;
	private String outEncoding;
	private String fileSeparator;
	private String fileSortOrder;
	private boolean isDirectBind;
	private boolean isFirstBindedResult;
	/*
	 * Map<File Source Directory, File Mask>
	 * linked in order to keep insertion order
	 */
	private Map<String, String> inputFileMaskMap = new LinkedHashMap<>();

	public FileConcatActionCodeI() {
		actionCodeName = "File Concat Class"; //$NON-NLS-1$
		bNullCodeAllowed = true;
	}

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		 int ret = 0;
		 this.inputFileMaskMap.clear();
		// Output File Name
		try {
			// OUT_FILE_NAME is required; any failure to bind it is rethrown with a generic
			// message.
			this.outFileName = this.getLocalStringBindedParameter(rSet, "OUT_FILE_NAME");
		} catch (EngineExceptionI e) {
			throw new EngineExceptionI(Messages.getString("FileConcatActionCodeI.0")); //$NON-NLS-1$
		}

		// Source Files masks
		try {
			// Several masks may arrive joined by "|", e.g. "/in/a*.csv|/in2/b*.csv". The map key
			// is the parent directory's absolute path, so a later mask in the same directory
			// replaces an earlier one.
			String sourceFileMask = this.getLocalStringBindedParameter(rSet, "IN_FILE_MASK");
			// After decode, the join separator is | , split the list with this caracter
			for (String currentFileMask : sourceFileMask.split(Pattern.quote("|"))) { //$NON-NLS-1$
				File file = new File(currentFileMask).getAbsoluteFile().getParentFile();
				if (!file.exists()) {
					throw new EngineExceptionI(file.getAbsolutePath()+Messages.getString("FileConcatActionCodeI.1")); //$NON-NLS-1$
				}
				String fileMask = new File(currentFileMask).getName();
				inputFileMaskMap.put(file.getAbsolutePath(), fileMask);
			}
		} catch (EngineExceptionI e) {
			throw new EngineExceptionI(Messages.getString("FileConcatActionCodeI.2")); //$NON-NLS-1$
		}

		// File buffer Size
		try {
			this.fileBufferSize = this.getLocalIntegerBindedParameter(rSet, "FILE_BUFFER_SIZE");
		} catch (EngineExceptionI e) {
			// Default read buffer is 8192 characters.
			this.fileBufferSize = 8192;
		}

		// Activate append mode
		try {
			this.appendMode = this.getLocalBooleanBindedParameter(rSet, "APPEND_MODE");
		} catch (EngineExceptionI e) {
			this.appendMode = false;
		}

		// Add a separator before appended content
		try {
			this.addAppendLineSeparator = this.getLocalBooleanBindedParameter(rSet, "APPEND_LINE_SEPARATOR");
		} catch (EngineExceptionI e) {
			this.addAppendLineSeparator = false;
		}

		// Keep header on first file
		try {
			this.keepHeaderOnFirstFile = this.getLocalBooleanBindedParameter(rSet, "KEEP_HEADER_ON_FIRST");
		} catch (EngineExceptionI e) {
			this.keepHeaderOnFirstFile = true;
		}

		// Keep footer on last file
		try {
			this.keepFooterOnLastFile = this.getLocalBooleanBindedParameter(rSet, "KEEP_FOOTER_ON_LAST");
		} catch (EngineExceptionI e) {
			this.keepFooterOnLastFile = true;
		}

		// Fixed Header
		try {
			String headerText = this.getLocalStringBindedParameter(rSet, "HEADER_TEXT");
			// The length of HEADER_TEXT sets the header size, e.g. "ID;NAME" gives 7. HEADER_SIZE
			// is read only when this yields 0.
			if (headerText!=null) this.headerSize = headerText.length();
		} catch (EngineExceptionI e) {
			this.headerSize = 0;
		}
		if (headerSize==0)
		// Fixed Header Size (in characters)
			try {
				this.headerSize = this.getLocalIntegerBindedParameter(rSet, "HEADER_SIZE");
			} catch (EngineExceptionI e) {
				this.headerSize = 0;
			}

		// Fixed Footer
		try {
			String footerText = this.getLocalStringBindedParameter(rSet, "FOOTER_TEXT");
			// Same rule as the header: the length of FOOTER_TEXT wins, and FOOTER_SIZE is read
			// only when it yields 0.
			if (footerText!=null) this.footerSize = footerText.length();
		} catch (EngineExceptionI e) {
			this.footerSize = 0;
		}
		if (footerSize==0)
			// Fixed footer Size (in characters)
			try {
				this.footerSize = this.getLocalIntegerBindedParameter(rSet, "FOOTER_SIZE");
			} catch (EngineExceptionI e) {
				this.footerSize = 0;
			}

		// Input and Out Encoding
		this.inEncoding = this.getLocalStringBindedParameter(rSet, "IN_FILE_ENCODING",Charset.defaultCharset().displayName());
		this.outEncoding = this.getLocalStringBindedParameter(rSet, "OUT_FILE_ENCODING",Charset.defaultCharset().displayName());

		// File Separator
		try {
			this.fileSeparator = this.getLocalStringBindedParameter(rSet, "FILE_SEPARATOR");
			this.fileSeparator = SqlFileExportActionCodeI.decodeSpecialChar(this.fileSeparator);
		} catch (EngineExceptionI e) {
			// Without FILE_SEPARATOR, FILE_XSEPARATOR is taken as a hex string. Its bytes are
			// decoded with the platform charset. With neither, files are joined with no separator.
			String tmp = this.getLocalStringBindedParameter(rSet, "FILE_XSEPARATOR", null);
			if (tmp != null) {
				this.fileSeparator = new String(StringOperations.hexStringToArrayByte(tmp));
			} else {
				this.fileSeparator = ""; //$NON-NLS-1$
			}
		}

		// Sort order
		try {
			this.fileSortOrder = this.getLocalStringBindedParameter(rSet, "FILE_SORT_ORDER");
		} catch (EngineExceptionI e) {
			// "none" keeps the discovery order: map insertion order, then directory listing order.
			this.fileSortOrder = "none"; //$NON-NLS-1$
		}

		// Is it a directly execution, or a dataset bind..
		this.isDirectBind = rSet!=null;
		if (this.isDirectBind ) {
			try {
				this.isFirstBindedResult = rSet.isFirst();
			} catch (SQLException e) {
				this.logger.warn("Unexpected",e); //$NON-NLS-1$
			}
		}
		
		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {

		// Probes the file system: on a case-insensitive one, "a" and "A" compare equal, and
		// matching then lowercases both the name and the pattern.
		boolean isFileSystemCaseSensitive = !new File("a").equals(new File("A")); //$NON-NLS-1$ //$NON-NLS-2$

		// List of operated files
		List<File> sourceFiles = new ArrayList<>();

		// Rebuild List of actually source files
		if (!this.inputFileMaskMap.isEmpty()) {
			for (Map.Entry<String, String> entry: this.inputFileMaskMap.entrySet() ) {
				String sourceFileMask = entry.getValue();
				File dir = new File(entry.getKey());
				for (File sourceFile : dir.listFiles(new FileFilter() {

					final String includeRegexp = StringOperations.replaceWildCharsWithGroups(sourceFileMask);

					@Override
					public boolean accept(File pathname) {
						if (isFileSystemCaseSensitive) {
							return pathname.getName().matches(this.includeRegexp);
						} else {
							return pathname.getName().toLowerCase().matches(this.includeRegexp.toLowerCase());
						}
					}

				})) {
					// Checked once per matched entry. Thread.interrupted also clears the interrupt
					// flag.
					if (Thread.interrupted()) throw new EngineExceptionI(Messages.getString("FileConcatActionCodeI.3")); //$NON-NLS-1$
					// Directories matching the mask are left out.
					if (sourceFile.isFile()) sourceFiles.add(sourceFile);
				}
			}
		}
		
		// Sort list of file, only if fileSortOrder is alphabetical-ascending or alphabetical-descending
		if ("alphabetical - ascending".equals(this.fileSortOrder)) { //$NON-NLS-1$
			// Sorts on the bare name with case-sensitive String order; the directory takes no
			// part.
			sourceFiles.sort((f1, f2) -> f1.getName().compareTo(f2.getName()));
		}
		else if ("alphabetical - descending".equals(this.fileSortOrder)) { //$NON-NLS-1$
			sourceFiles.sort((f1, f2) -> f2.getName().compareTo(f1.getName()));
		}


		long totalSize=0;
		try {

			// Must be evaluated before the output stream is opened, because opening without append
			// creates and truncates the file.
			boolean isOutputFileAlreadyExistsAndNotEmpty =new File(this.outFileName).exists() && new File(this.outFileName).length()>0;

			try (
					// Output File Stream
					BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(this.outFileName, this.appendMode));
					OutputStreamWriter out = new OutputStreamWriter(
							outStream,
							this.outEncoding)) {

				// When appending to existing non-empty content, the separator goes in first so the
				// old content and the new do not run together.
				if (isOutputFileAlreadyExistsAndNotEmpty && this.appendMode && this.addAppendLineSeparator) out.write(this.fileSeparator.toCharArray());				
				
				// For each source file....
				for (int i=0;i<sourceFiles.size();i++) {
					// Add file sparator if needed
					if (i>0 || (this.isDirectBind && !this.isFirstBindedResult)) out.write(this.fileSeparator.toCharArray());

					// Init in and out buffer
					int byteSize = this.headerSize > this.footerSize ? this.headerSize : this.footerSize;  
					// The buffer holds at least the header or footer, whichever is larger.
					// Example: header 100, footer 20, buffer 8192 gives 8192; header 10000 gives
					// 10000.
					byteSize = byteSize < this.fileBufferSize ? this.fileBufferSize : byteSize;
					char[] buf = new char[byteSize];

					// Initialise position-of-the-buffer management stuff for the source files
					int tempByteSize = byteSize;
					// Headers are stripped from every file except the first, and the first is
					// spared only when not appending and KEEP_HEADER_ON_FIRST holds.
					boolean removeHeader = (i==0 && !this.appendMode)?!this.keepHeaderOnFirstFile:true; 
					// Only the last file can keep its footer.
					boolean removeFooter = (i==sourceFiles.size()-1) ? !this.keepFooterOnLastFile:true;

					// Get character number of the processed file
					long size = this.getCharacterNumberFromFile(sourceFiles.get(i));

					// Open the source file
					try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFiles.get(i))); 
							InputStreamReader in = new InputStreamReader(bufferedInputStream, this.inEncoding)) {


						// Total length for the processed file
						long nbRead = 0;

						// Buffer handling
						int count = 0;
						// While there is infos to read, in the source file
						do {
							// One pass per read. A header pass reads exactly headerSize characters
							// and discards them. Footer passes stop each read at the footer start,
							// then read the footer alone and discard it.
							boolean skip=false;

							// We remove the header
							if (removeHeader && this.headerSize > 0) {
								tempByteSize = this.headerSize;
								skip=true;
								removeHeader = false;
							}
							// We remove the footer
							else if (removeFooter && this.footerSize > 0) {
								// If buffer during footer is not impact, we read until the end of the file
								if (nbRead + byteSize + this.footerSize <= size) {
									// A full buffer plus the footer still fits before the end, so
									// read a full buffer.
									tempByteSize = byteSize;
								}
								// Footer found !
								else if (nbRead + this.footerSize >= size) {
									tempByteSize = this.footerSize;
									skip=true;
									removeFooter = false;
								}
								// The footer has not been reached but is included or after current buffer
								else if (nbRead + byteSize + this.footerSize > size) {
									// Shortens the read to end exactly at the footer start.
									// Example: size 1000, header 50, footer 20: after the header
									// nbRead is 50, so 930 characters are requested, then the
									// footer pass reads 20 and drops them.
									tempByteSize = (int) (size - nbRead - this.footerSize);
								}
							}
							// Not in header or footer, we process the entire buffer
							else {
								tempByteSize=byteSize;
							}
							// Read source file in buffer managed buffer
							count = in.read(buf, 0, tempByteSize);

							// If something was read, we write it in the output file
							if (count>0) {
								// Skipped header and footer characters still count in nbRead,
								// which keeps the offsets aligned with size.
								if (!skip) out.write(buf, 0, count);
								nbRead += count;
							}
							if (count>0 && !skip) totalSize += count;
							// Share values for reporting
							this.publishVariable("OUT_FILE_SIZE", totalSize);
						} while (count>=0);

						// Share values for reporting
						this.publishVariable("IN_NB_FILES", 1.0*(i+1));

					}


					// We force the flush the output stream
					out.flush();
				}
			}

		} catch (Exception ex) {
			// Every failure, I/O or encoding, leaves as an EngineExceptionI.
			throw new EngineExceptionI(ex);
		}

		return 0;
	}

	/*
	 * Read the input stream, with the file encoding, to count the number of read characters
	 */
	private long getCharacterNumberFromFile(File file) throws IOException {
		// Counts characters, not bytes, by decoding with the input encoding, so the footer offsets
		// match what the reader returns. The whole file is decoded once before the copy pass.
		long size=0;

		try (InputStream fileInputStream = new FileInputStream(file); 
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
				Reader inputStreamReader = new InputStreamReader(bufferedInputStream, this.inEncoding)) { 
			final int bufferSize = 1024;
			char[] buffer = new char[bufferSize];  
			StringBuilder stringBuilder = new StringBuilder();
			int charsRead;
			int counter = 0;  
			while ((charsRead = inputStreamReader.read(buffer, 0, buffer.length)) > 0) {
				stringBuilder.append(buffer, 0, charsRead);
				counter++;
				// Empties the builder every 10000 reads (about 10 million characters at 1024 per
				// read) so memory stays bounded on large files.
				if (counter % 10000 == 0) {  
					size+=stringBuilder.length();
					stringBuilder = new StringBuilder();
				}  
			}
			size+=stringBuilder.length();
		} 
		return size;
	}

	/**
	 * Execution du type de la tache en base de donnee
	 *
	 * @return code de retour
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws InterruptedException, EngineExceptionI, SQLException {
		// Runs once per bound row: parameters are rebound from the row, then the concatenation
		// runs.
		int ret = 0;

		// Bind des parametres locaux
		this.prepare(sourceRSet);

		this.executeSimpleCode();

		return ret;
	}

}
