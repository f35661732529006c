package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.ant.taskdefs.Delete;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Facade class to the Ant Delete tasks.
 * <br>
 * <br>
 * The generic code use this class instead of the Ant Delete class.
 * <br>
 * <br>
 * Each file processed is logged into a table through the action code.
 * <br>
 * <br>
 * Objective is to handle the file deletes at a generic level
 * <br>
 * The entry class of the delete is {@link com.zenriza.engine.action.ant.taskdefs.Delete}.
 * 
 * @see com.zenriza.engine.action.ant.AntActionCodeTypeI#getProject()
 */
public class AntDelete {

	/** 
	 * The task to delete.
	 */Delete delete = new Delete();

	 /**
	  * The fileSet of the delete.<br>
	  * Use {@link #setIncludes(String)}, {@link #setExcludes(String)}
	  */
	 private FileSet fileSet = null;
	  /**
	   * The associated action code class
	   */
	 AntActionCodeTypeI actionCode = null;

	 /**
	  * In this class the connection and the schema name are only stored. The rows are written
	  * through actionCode.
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

	/**
	 * Get the number of files to process.
	 * 
	 * @return the number of files of the delete task
	 */
	public int getNumFile() {
		return delete.getNumFile();
	}
	/**
	 * set the number of files to process.
	 * <br>
	 * <br>
	 * Use when files to process are filtered out by the calling program.
	 * @param numFile
	 */
	public void setNumFile(int numFile) {
		delete.setNumFile(numFile);
	}
	/**
	 * Initiates the fileset attribute and adds it to the delete task.
	 * <br>
	 * <br>
	 * 
	 * Do NOT use the fileSet attribute directly.
	 * Refer to the fileset attribute {@link Delete}.
	 */
	public void initFileSet() {
		fileSet = new FileSet();
		fileSet.setDefaultexcludes(defaultExcludes); 
		// casesensitive is a Boolean that is unboxed here. The constructor always assigns it, so
		// it is never null at this point.
		fileSet.setCaseSensitive(casesensitive);
		delete.addFileset(fileSet);
	}
	/**
	 * Constructs the delete class.
	 * <br>
	 * The delete and patterns are case-sensitive or not
	 * 
	 * @param casesensitive {@link FileSet#setCaseSensitive(boolean)} 
	 * @param defaultExcludes {@link FileSet#setDefaultexcludes(boolean)} 
	 */
	public AntDelete(boolean casesensitive, boolean defaultExcludes) {
		this.casesensitive =casesensitive;
		this.defaultExcludes = defaultExcludes; 

	}
	/**
	 * Set a file to delete.
	 */
	public void setFile(File file) {
		delete.setFile(file);
	}

	/**
	 * Set a directory to be used as a simple fileset (ie, without patterns).
	 */
	public void setDir(File dir) {
		// Creates the fileset lazily. setIncludes and setExcludes do not do this, so setDir or
		// initFileSet must come before them.
		if ( fileSet == null) initFileSet();
		fileSet.setDir(dir);
	}

	/**
	 * sets whether the build should halt if a file could not be deleted. 
	 * @param b
	 */
	public void setFailOnError(boolean b) {
		delete.setFailOnError(b);
	}


	/**
	 * set the jdbc connection  and the sqlSchemaName associated to this action.
	 * <br>
	 * Each deleted file is then logged into the file table.
	 * @param pJdbcConnection
	 * @param schemaName
	 */
	public void setJdbcInformation(Connection pJdbcConnection, String schemaName) {
		this.jdbcConnection = pJdbcConnection;
		this.sqlSchemaName = schemaName;
		// The listener method declares no checked exception, so a logging failure is wrapped in a
		// RuntimeException, which propagates out of the listener call.
		delete.setListener(new Delete.Listener() {
			
			/**
			 * Called for each deleted file; logs it into the file table.
			 */
			@Override
			public void deleteFile(int num, String fromDir, String fromFile, long fileLength , long lastModified
					, boolean canExecute, boolean canRead, boolean canWrite, boolean isHidden, boolean isDirectory) {
				try {
					
					// A delete has no destination, so the target directory and file are passed as
					// null.
					actionCode.insertFileInTableFile(
							num, 
							fromDir, 
							fromFile, 
							null,
							null,
							"Delete",								
							true,
							fileLength, 
							lastModified, 
							canExecute, 
							canRead, 
							canWrite, 
							isDirectory, 
							isHidden);
				} catch (EngineExceptionI e) {
					throw new RuntimeException(e);
				}
			}
		});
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
		delete.setProject(p);	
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
		// Requires fileSet to exist through setDir or initFileSet. The full deduplicated list is
		// rebuilt and replaces the previous one. For example, "*.log" then "*.tmp" gives
		// "*.log,*.tmp", in either order.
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
		// Same rule as setIncludes: the full exclude list replaces the previous one on each call.
		fileSet.setExcludes(_excludes);
	}


	/**
	 * Execute the delete
	 * @throws BuildException
	 */
	public void execute() throws BuildException {
		delete.execute();
	}

	public void setIncludeEmptyDirs(boolean booleanValue) {
		delete.setIncludeEmptyDirs(booleanValue);;
	}
	/**
	 * Adds a separately built fileset. The patterns held by this class do not apply to it.
	 */
	public void addFileset(FileSet fileSet) {
		delete.addFileset(fileSet);
	}

}
