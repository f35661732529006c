package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.ant.taskdefs.Move;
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
 * Facade class to the Ant move task.
 * <br>
 * <br>
 * The generic code use this class instead of the Ant Move class.
 * <br>
 * It is possible to use a mapper at a global level (see {@link AntMove#setGlobalMapper}).
 * <br>
 * <br>
 * Each file processed is logged into a table through the action code.
 * <br>
 * <br>
 * Objective is to handle the file moves at a generic level
 * <br>
 * The entry class of the move is {@link com.zenriza.engine.action.ant.taskdefs.Move}.
 */
public class AntMove {

	/** 
	 * The task to move.
	 */
	Move move = new Move();

	 /**
	  * The fileSet of the move.<br>
	  * Use {@link #setIncludes(String)}, {@link #setExcludes(String)}
	  */
	 private FileSet fileSet;
	  /**
	   * The associated action code class
	   */
	 AntActionCodeTypeI actionCode = null;

	 /**
	  * Stays null until setActionCode is called. logFileInTable dereferences actionCode, so
	  * setActionCode must come before execute once the listener is installed.
	  */
	 Connection jdbcConnection = null;
	 String sqlSchemaName;
	 /**
	  * The Fileset case sensitive
	  */
	private Boolean casesensitive;

	/**
	 * The Fileset default exclude  	
	 */
	private boolean defaultExcludes;

	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Get the number of files to process.
	 * 
	 * @return the number of files of the move task
	 */
	public int getNumFile() {
		return move.getNumFile();
	}
	/**
	 * set the number of files to process.
	 * <br>
	 * <br>
	 * Use when files to process are filtered out by the calling program.
	 * @param pNumFile
	 */
	public void setNumFile(int pNumFile) {
		move.setNumFile(pNumFile);
	}
	
	public AntMove(boolean casesensitive, boolean defaultExcludes) {
		this.casesensitive =casesensitive;
		this.defaultExcludes = defaultExcludes; 
	}
	
	/**
	 * Initiates the fileset attribute and adds it to the move task.
	 * <br>
	 * <br>
	 * 
	 * Do NOT use the fileSet attribute directly.
	 * Refer to the fileset attribute {@link Move}.
	 */
	public void initFileSet() {
		// Each call creates a new FileSet and adds it to the move task. Later setIncludes,
		// setExcludes and setFromDir calls act only on the newest one and fail on null if this
		// method was never called.
		fileSet = new FileSet();
		fileSet.setDefaultexcludes(defaultExcludes); 
		fileSet.setCaseSensitive(casesensitive);
		move.addFileset(fileSet);
		
	}
	
	
	/**
	 * set the jdbc connection  and the sqlSchemaName associated to this action.
	 * <br>
	 * Each moved file is then logged into the file table.
	 * @param pJdbcConnection
	 * @param schemaName
	 */
	public void setJdbcInformation(Connection pJdbcConnection, String schemaName) {
		this.jdbcConnection = pJdbcConnection;
		this.sqlSchemaName = schemaName;
		// The listener method declares no checked exception, so a logging failure is wrapped in a
		// RuntimeException, which propagates out of the move.
		move.setMoveListener(new Move.Listener() {
		
			@Override
			public void moveFile(int numFile, File pFFile, File pTFile) {
				try {
				logFileInTable(numFile,pFFile,pTFile);
				} catch (EngineExceptionI e) {
					throw new RuntimeException(e);
				}
			}
		
		});
	}
		
	/**
	 * Splits each path into a canonical directory and a name. For example, /data/out/a.txt gives
	 * toDir "/data/out" and toFile "a.txt", and a directory gives its own canonical path with an
	 * empty name. The file passed to the insert is rebuilt from the destination parts, not from
	 * the source.
	 */
	void logFileInTable(int num, File fFile,File tFile) throws EngineExceptionI {
		try {
			this.actionCode.debugLog("lofFileInTable", "prepare table insert", 6, "DEBUG");
					
		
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
			.insertFileInTableFile(num, fromDir, fromFile, toDir,toFile, "Move",new File(toDir,toFile),-1l);
		} catch (IOException e) {
			// The message is published as the return message before the exception is rethrown, so
			// it stays visible after the failure.
			actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),"AntCopy=>lofFileInTable : " + e.getMessage(), "String",false);
			throw new EngineExceptionI(e);
		}
		
	}
	
	/**
	 * new File throws NullPointerException on a null path. That exception is published as the
	 * return message and rethrown as EngineExceptionI.
	 */
	void logFileInTable(int num, String sFFile,String sTFile) throws EngineExceptionI {
		try {
			this.actionCode.debugLog("lofFileInTable3", "prepare table insert", 6, "DEBUG");
			
			File fFile = new File(sFFile);
			File tFile = new File(sTFile);
			logFileInTable(num,fFile,tFile);
		} catch (NullPointerException e) {
			actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),"AntCopy=>lofFileInTable3 : " + e.getMessage(), "String",false);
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
		move.setProject(p);	
	}
	
	
	public void setGlobalMapper(String from, String to, String sGlobMapperType) {
		Mapper mapper = move.createMapper();
		mapper.setFrom(from);
		Mapper.MapperType mt = new Mapper.MapperType();
		// The value must be an Ant mapper type name such as "glob". An unknown name makes the
		// enumerated attribute throw a BuildException.
		mt.setValue(sGlobMapperType);
		mapper.setType(mt);
		mapper.setTo(to);
	}

	/**
	 * Sets drop duplicate patterns. The joined order follows the HashSet iteration order, not the
	 * order of the calls.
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
		// The full comma-separated list is rebuilt and replaces the previous one on each call. For
		// example, "*.dat" then "*.bak" gives "*.dat,*.bak", in either order.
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
	 * Directory to move to.
	 * @param f
	 */
	public void setToDir(File f) {
		move.setTodir(f);
	}


	/**
	 * set the destination file. This is used in conjunction with the file attribute.
	 * @param f
	 */
	public void setToFile(File f) {
		move.setTofile(f);
	}

	/**
	 * Filename of a single file to move.
	 * @param f
	 */
	public void setFromFile(File f) {
		move.setFile(f);
	}


	/**
	 * The source directory. (fileset)
	 * <br>
	 * <br>
	 * Do <strong> NOT</strong> use {@link Move#setFile(File)} 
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
	 * Do <strong> NOT</strong> use {@link Move#setFile(File)} 
	 * 
	 * @param dir
	 */
	public void setFromDir(String dir) {
		fileSet.setDir(new File(dir));
	}

	
	/**
	 * Stop the build process if an error occurs while moving files ?
	 * @param failsOnError if true then stop the build process
	 */
	public void setFailOnError(boolean failsOnError) {
		move.setFailOnError(failsOnError);
	}
	/**
	 * Indicates whether you want to flatten the files you are moving.
	 * <br>
	 * When true, any directories you have under your source directory are ignored. 
	 * 
	 * @param bFlattenMode  
	 */
	public void setFlatten(boolean bFlattenMode) {
		move.setFlatten(bFlattenMode);
	}
	/**
	 * Indicates if you want you want to include the empty directory into the move.
	 * @param bIncludeEmpty
	 */
	public void setIncludeEmptyDirs(boolean bIncludeEmpty) {
		move.setIncludeEmptyDirs(bIncludeEmpty);
	}
	/**
	 * True to preserve the modification time of the original files.
	 * 
	 * @param bPreserveLastModified
	 */
	public void setPreserveLastModified(boolean bPreserveLastModified) {
		move.setPreserveLastModified(bPreserveLastModified);
	}
	/**
	 * Overwrite existing files even if the destination files are newer.
	 * @param b
	 */
	public void setOverwrite(boolean b) {
		move.setOverwrite(b);
	}
	/**
	 * Time slack (in milliseconds) allowed to consider a file up-to-date.
	 * @param lOverwriteDelay
	 */
	public void setGranularity(long lOverwriteDelay) {
		move.setGranularity(lOverwriteDelay);
	}
		
	public void execute() {
		move.execute();
	}
	/**
	 * Adds a separately built fileset. The patterns held by this class do not apply to it.
	 */
	public void addFileset(FileSet fileSet) {
		move.addFileset(fileSet);
	}
		
}
