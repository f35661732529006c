package com.zenriza.engine.action.ant;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.types.FileSet;

/**
 * An abstract class the {@link FileSet} class associated to a type of action.
 * <br>
 * The parameters (directories, files, patterns) are read from the action
 * parameters, all named with a common prefix.
 */
public abstract class AntFileSet {
	/**
	 * Prepended to every parameter name. For example, the prefix "SRC_" reads "SRC_TO_DIR",
	 * "SRC_INCLUDES" and so on.
	 */
	String prefix;
	
	/**
	 * Creates a file set whose parameters are named with the given prefix.
	 * 
	 * @param prefix
	 */
	public AntFileSet(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * add an instance of FileSet
	 * @param fileSet
	 */
	public abstract void add(FileSet fileSet);
	
	/**
	 * A method call to the Generic code which provides the concrete implementation
	 * @return the action code
	 */
	public abstract AntActionCodeTypeI getAction(); 
	
	
	public abstract void setToFile(File toFile);

	public abstract void setToDir(File toDir);

	public abstract void setFromDir(File fromDir);

	public abstract void setFromFile(File fromFile);

	/**
	 * Patterns are kept in sets (auto-deduplication).
	 */
	Set<String> includes = new HashSet<String>();
	Set<String> excludes = new HashSet<String>();
	
	public void setIncludes(String pattern) {
		includes.add(pattern);
		String _includes = null;
		for(String str : includes) { 
			if ( _includes == null ) _includes = str;
			else {
				_includes = _includes + "," + str;
			}
		}
		// fileSet exists only after prepare has read a non-empty FROM_DIR. Without one, calling
		// this method fails on null.
		fileSet.setIncludes(_includes);
	}
	
	/**
	 * Adds an exclude pattern to the file set created in {@link #prepare}.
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
	 * The {@link org.apache.tools.ant.types.FileSet} attribute.
	 * <br>
	 * It is created in the {@link AntFileSet#prepare} method.
	 */
	private FileSet fileSet;
	private String sToDir;
	private String sToFile;
	private String sFromDir;
	private String sFromFile;
	private String sIncludes;
	private String sExcludes;
	/**
	 * The default is overwritten by prepare, which falls back to true when the parameter is
	 * absent.
	 */
	boolean casesensitive = true;
	private Boolean defaultExcludes;
	/**
	 * An empty parameter value means "not set" and its setter is skipped. The steps run in this
	 * order: destination directory, single source file, source fileset, then destination file.
	 */
	public void prepare(ResultSet rSet) throws EngineExceptionI  {
		//Generic parameters for all the type of action

		this.sToDir = getAction().getLocalStringBindedParameter(rSet,prefix + "TO_DIR",""); //toDir
		this.sToFile = getAction().getLocalStringBindedParameter(rSet,prefix + "TO_FILE",""); //toFile
		this.sFromDir = getAction().getLocalStringBindedParameter(rSet,prefix + "FROM_DIR",""); //fromDir
		this.sFromFile = getAction().getLocalStringBindedParameter(rSet,prefix + "FROM_FILE",""); //fromFile
		this.sIncludes = getAction().getLocalStringBindedParameter(rSet,prefix + "INCLUDES","");
		this.sExcludes = getAction().getLocalStringBindedParameter(rSet,prefix + "EXCLUDES","");
		this.casesensitive = getAction().getLocalBooleanBindedParameter(rSet,prefix + "CASE_SENSITIVE",true);
		this.defaultExcludes = getAction().getLocalBooleanBindedParameter(rSet,prefix + "DEFAULT_EXLUDES",true);

		if ( ! sToDir.isEmpty() ) {
			setToDir(new File(sToDir)); 
		}
		
		if ( ! sFromFile.isEmpty() ) {
			setFromFile(new File(sFromFile)); 
		}
		
		if ( ! sFromDir.isEmpty() ) {
			// The fileset gets the action's project and is handed to add before its directory and
			// patterns are set. The subclass receives this same instance, so the later settings
			// still reach it.
			fileSet = new FileSet();
			fileSet.setProject(getAction().getProject());
			add(fileSet);
			fileSet.setDir(new File(sFromDir)); 
			fileSet.setCaseSensitive(casesensitive); 
			fileSet.setDefaultexcludes(defaultExcludes);
			if ( ! sIncludes.isEmpty() ) {
				//patterns are separated by ';'
				String[] lstIncludes = sIncludes.split(";");
				// A non-empty value can still split into nothing. For example, ";" gives an empty
				// array, so no pattern is added.
				if ( lstIncludes != null && lstIncludes.length>0 ) {
					for(int i=0;i<lstIncludes.length;i++)
						setIncludes(lstIncludes[i]);
				}
			}
			if ( ! sExcludes.isEmpty() ) {
				//patterns are separated by ';'
				String[] lstExcludes = sExcludes.split(";");
				if ( lstExcludes != null && lstExcludes.length>0 ) {
					for(int i=0;i<lstExcludes.length;i++)
						setExcludes(lstExcludes[i]);
					
				}
			}
		}
		
		if ( ! sToFile.isEmpty() ) {
			setToFile(new File(sToFile)); 
		}


	}

	public String getFromDir() { return sFromDir;}
	public String getToDir() { return sToDir;}
	public String getFromFile() { return sFromFile;}
	

}
