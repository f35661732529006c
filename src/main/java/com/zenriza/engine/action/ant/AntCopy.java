package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.ant.taskdefs.Copy;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Mapper;

/**
 * Facade class to the Ant copy task.
 * <br>
 * <br>
 * The generic code use this class instead of the Ant Copy class.
 * This class handles the file copies as the <a href="https://ant.apache.org/manual/Tasks/copy.html">ant copy one</a> 
 * <br>
 * It is possible to use a mapper at a global level (see {@link AntCopy#setGlobalMapper}).
 * <br>
 * <br>
 * Each file processed is logged into a table through the action code.
 * <br>
 * <br>
 * Objective is to handle the file copies at a generic level
 * <br>
 * The entry class of the copy is {@link com.zenriza.engine.action.ant.taskdefs.Copy}.
 */
public class AntCopy {

	Copy copy = new Copy();
	private FileSet fileSet;
	/**
	 * Stays null until setActionCode is called. logFileInTable dereferences it, so setActionCode
	 * must come before execute once setJdbcInformation has installed the listener.
	 */
	AntActionCodeTypeI actionCode = null;
	/**
	 * In this class the connection and the schema name are only stored. The rows are written
	 * through actionCode.
	 */
	Connection jdbcConnection = null;
	String sqlSchemaName;
	private boolean defaultExcludes;
	boolean casesensitive;
	/**
	 * Get the number of files to process.
	 * 
	 * @return the number of files of the copy task
	 */
	public int getNumFile() {
		return copy.getNumFile();
	}
	/**
	 * set the number of files to process.
	 * <br>
	 * <br>
	 * Use when files to process are filtered out by the calling program.
	 * @param numFile
	 */
	public void setNumFile(int numFile) {
		copy.setNumFile(numFile);
	}
	/**
	 * Constructs the copy class.
	 * <br>
	 * The copy and patterns are case-sensitive or not
	 * 
	 * @param casesensitive {@link FileSet#setCaseSensitive(boolean)} 
	 * @param defaultExcludes {@link FileSet#setDefaultexcludes(boolean)} 
	 */
	public AntCopy(boolean casesensitive, boolean defaultExcludes) {
		this.casesensitive = casesensitive;
		this.defaultExcludes = defaultExcludes; 
		copy = new Copy();
	}
	/**
	 * Initiates the fileset attribute and adds it to the copy task.
	 * <br>
	 * <br>
	 * 
	 * Do NOT use the fileSet attribute directly.
	 * Refer to the fileset attribute {@link Copy}.
	 */
	public void initFileSet() {
		// Each call creates a new FileSet and adds it to the copy task. Earlier sets stay
		// attached, and later setIncludes, setExcludes and setFromDir calls act only on the newest
		// one. This method must run before those calls, because they dereference fileSet.
		fileSet = new FileSet();
		fileSet.setDefaultexcludes(defaultExcludes); 
		fileSet.setCaseSensitive(casesensitive);
		copy.addFileset(fileSet);
		
	}
	
	/**
	 * set the jdbc connection  and the sqlSchemaName associated to this action.
	 * <br>
	 * Each copied file is then logged into the file table.
	 * @param pJdbcConnection
	 * @param schemaName
	 */
	public void setJdbcInformation(Connection pJdbcConnection, String schemaName) {
		this.jdbcConnection = pJdbcConnection;
		this.sqlSchemaName = schemaName;
		copy.setListener(new Copy.Listener() {
			
			/**
			 * Called for each copied file; logs it into the file table.
			 */
			@Override
			public void copyFile(int num, String sFFile, String sTFile) throws IOException {
				// The listener method may only throw IOException, so an engine failure while
				// logging is wrapped in one and reaches the copy task that way.
				try {
					logFileInTable(num,sFFile,sTFile);
				} catch (EngineExceptionI e) {
					throw new IOException(e);
				}
			}
		});
	}
		
	/**
	 * Splits each path into a canonical directory and a name before the row is inserted. For
	 * example, the file /data/in/a.txt gives fromDir "/data/in" and fromFile "a.txt", and the
	 * directory /data/in gives fromDir "/data/in" and fromFile "".
	 */
	void logFileInTable(int num, String sFFile,String sTFile) throws EngineExceptionI {
		try {
			this.actionCode.debugLog("lofFileInTable", "prepare table insert", 6, "DEBUG");
			File fFile = new File(sFFile);
			File tFile = new File(sTFile);
		
			String fromDir,fromFile,toDir,toFile;
			if( fFile.isDirectory()) {
				fromDir = fFile.getCanonicalPath();
				fromFile = "";
			} else { 
				fromFile = fFile.getCanonicalFile().getName();
				// A bare name such as "a.txt" has no parent, so its directory is stored as an
				// empty string.
				if (fFile.getParentFile() != null) {
					fromDir = fFile.getParentFile().getCanonicalPath();
				}
				else {
					fromDir = "";
				}
			}
			if( tFile.isDirectory()) {
				toDir = tFile.getCanonicalPath();
				toFile = "";
			} else { 
				toFile = tFile.getCanonicalFile().getName();
				if (tFile.getParentFile() != null) {
					toDir = tFile.getParentFile().getCanonicalPath();
				}
				else {
					toDir = "";
				}
			}
			
			
			this.actionCode
			.insertFileInTableFile(num, fromDir, fromFile, toDir,toFile, "Copy",new File(fromDir,fromFile),-1l);
		} catch (IOException e) {
			// The message is published as the return message before the exception is rethrown, so
			// it stays visible after the failure.
			actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),"AntCopy=>lofFileInTable : " + e.getMessage(), "String",false);
			throw new EngineExceptionI(e);
		}
		
	}
	
	/**
	 * sets the action code level 
	 * Must be called within the generic code.
	 * @param act
	 */
	public void setActionCode(AntActionCodeTypeI act ) {
		this.actionCode = act;
	}
	
	
	/**
	 * set the ant project
	 * <br>
	 * Must be called within the generic code.
	 * @param p
	 */
	public void setAntProject(Project p) {
		copy.setProject(p);	
	}
	
	
	public void setGlobalMapper(String from, String to, String sGlobMapperType) {
		Mapper mapper = copy.createMapper();
		mapper.setFrom(from);
		Mapper.MapperType mt = new Mapper.MapperType();
		// The value must be an Ant mapper type name such as "glob". An unknown name makes the
		// enumerated attribute throw a BuildException.
		mt.setValue(sGlobMapperType);
		mapper.setType(mt);
		mapper.setTo(to);
	}
	/**
	 * Sets drop duplicate patterns, so adding the same pattern twice changes nothing. The joined
	 * string follows the HashSet iteration order, not the order of the calls.
	 */
	Set<String> includes = new HashSet<String>();
	Set<String> excludes = new HashSet<String>();
	/**
	 * <a href="https://ant.apache.org/manual/Types/fileset.html#patterns">add includes to the fileset</a>
	 * @param pattern
	 */
	public void setIncludes(String pattern) {
		includes.add(pattern);
		String _includes = null;
		for(String str : includes) { 
			if ( _includes == null ) _includes = str;
			else {
				_includes = _includes + "," + str;
			}
		}
		// The whole comma-separated list is rebuilt and replaces the fileset includes on each
		// call. For example, "*.txt" then "*.csv" gives "*.txt,*.csv", in either order.
		fileSet.setIncludes(_includes);
	}
	/**
	 * <a href="https://ant.apache.org/manual/Types/fileset.html#patterns">add excludes to the fileset</a>
	 * @param pattern
	 */
	public void setExcludes(String pattern) {
		excludes.add(pattern);
		String _excludes = null;
		for(String str : excludes) { 
			if ( _excludes == null ) _excludes = str;
			else {
				_excludes = _excludes + "," + str;
			}
		}
		fileSet.setExcludes(_excludes);
	}
	/**
	 * Directory to copy to.
	 * @param f
	 */
	public void setToDir(File f) {
		copy.setTodir(f);
	}


	/**
	 * set the destination file. This is used in conjunction with the file attribute.
	 * @param f
	 */
	public void setToFile(File f) {
		copy.setTofile(f);
	}

	/**
	 * Filename of a single file to copy.
	 * @param f
	 */
	public void setFromFile(File f) {
		copy.setFile(f);
	}


	/**
	 * The source directory. (fileset)
	 * <br>
	 * <br>
	 * Do <strong> NOT</strong> use {@link Copy#setFile(File)} 
	 * 
	 * @param f
	 */
	public void setFromDir(File f) {
		// Needs initFileSet first, otherwise fileSet is null.
		fileSet.setDir(f);
	}

	/**
	 * The source directory. (fileset)
	 * <br>
	 * <br>
	 * Do <strong> NOT</strong> use {@link Copy#setFile(File)} 
	 * 
	 * @param dir
	 */
	public void setFromDir(String dir) {
		fileSet.setDir(new File(dir));
	}

	
	/**
	 * Stop the build process if an error occurs while copying files ?
	 * @param failsOnError if true then stop the build process
	 */
	public void setFailOnError(boolean failsOnError) {
		copy.setFailOnError(failsOnError);
	}
	/**
	 * Indicates whether you want to flatten the files you are copying.
	 * <br>
	 * When true, any directories you have under your source directory are ignored. 
	 * 
	 * @param bFlattenMode  
	 */
	public void setFlatten(boolean bFlattenMode) {
		copy.setFlatten(bFlattenMode);
	}
	/**
	 * Indicates if you want you want to include the empty directory into the copy.
	 * @param bIncludeEmpty
	 */
	public void setIncludeEmptyDirs(boolean bIncludeEmpty) {
		copy.setIncludeEmptyDirs(bIncludeEmpty);
	}
	/**
	 * True to preserve the modification time of the original files.
	 * 
	 * @param bPreserveLastModified
	 */
	public void setPreserveLastModified(boolean bPreserveLastModified) {
		copy.setPreserveLastModified(bPreserveLastModified);
	}
	/**
	 * Overwrite existing files even if the destination files are newer.
	 * @param b
	 */
	public void setOverwrite(boolean b) {
		copy.setOverwrite(b);
	}
	/**
	 * Time slack (in milliseconds) allowed to consider a file up-to-date.
	 * @param lOverwriteDelay
	 */
	public void setGranularity(long lOverwriteDelay) {
		copy.setGranularity(lOverwriteDelay);
	}
		
	public void execute() {
		copy.execute();
	}
	/**
	 * Adds a separately built fileset. The includes and excludes set through this class do not
	 * apply to it.
	 */
	public void addFileset(FileSet fileSet) {
		copy.addFileset(fileSet);
	}
		
}
