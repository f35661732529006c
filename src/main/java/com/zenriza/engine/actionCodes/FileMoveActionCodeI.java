/*
 * Moves files and directories by reading bound parameters into fields in prepare, then configuring
 * an AntMove in executeSimpleCode with source, target, filters, overwrite policy and an optional
 * name mapper before running it. prepare has to run first, either via prepareSimpleExecuteCode
 * with a null result set or via executeDirectBindedFetch with each source row. A bound connection
 * name opens a JDBC connection, creates the file table when it is missing and passes the
 * connection and schema to the manager. As with deletion, the previous manager's file count seeds
 * the new one, so FILE_NB reports only the files counted by the current run.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntMove;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.types.FileSet;

/**
 * <B>File action code moving files and directories through Ant.</B><BR>
 *
 */


public class FileMoveActionCodeI extends AntActionCodeTypeI {

	/**
	 * Rebuilt on every execution; the old instance is read only to carry its file count forward.
	 */
	AntMove fileManager;
	public static final String FILE_SEPARATOR = ";";

	// Default constructor
	public FileMoveActionCodeI() {
		super();
		actionCodeName = "Move File Class";
		actionClassName = "FileMoveActionCodeI";
		bNullCodeAllowed = true;
	}

	String sFromFile;

	String sFromDir;
	String sToFile;
	String sToDir;
	String sOverwriteMode = "NOT";
	long lOverwriteDelay = 0;

	boolean bFlattenMode = false;
	boolean bIncludeEmpty = false;
	boolean bPreserveLastModified = false;
	String sExcludes;
	String sIncludes;
	String sGlobMapper;
	int globalNbMsg = 0;
	private boolean failsOnError;
	private boolean failsIfExists;
	private boolean casesensitive;
	private boolean defaultExcludes;
	private String sGlobMapperType;

 public void setFailsIfExists(Boolean failsIfExists) {
		this.failsIfExists = failsIfExists;
	}

	/**
	 * Overwrite mode defaults to NOT, the overwrite delay to Long.MAX_VALUE and the mapper type to
	 * glob. The fail, case-sensitivity and default-exclude flags default to true, the other flags
	 * to false, and path, pattern and mapper strings to empty.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog("prepare", "Preparing parameters", 3, "DEBUG");

		setStandardConnectionParameters(rSet);

		sToDir = getLocalStringBindedParameter(rSet, "FILE_TO_DIR", "");
		sToFile = getLocalStringBindedParameter(rSet, "FILE_TO_FILE", "");
		sFromDir = getLocalStringBindedParameter(rSet, "FILE_FROM_DIR", "");
		sFromFile = getLocalStringBindedParameter(rSet, "FILE_FROM_FILE", "");
		sOverwriteMode = getLocalStringBindedParameter(rSet, "FILE_OVERWRITE_MODE", "NOT");
		lOverwriteDelay = getLocalLongBindedParameter(rSet, "FILE_OVERWRITE_DELAY", java.lang.Long.MAX_VALUE);
		bFlattenMode = getLocalBooleanBindedParameter(rSet, "FILE_FLATTEN_MODE",  Boolean.valueOf(false));
		bIncludeEmpty = getLocalBooleanBindedParameter(rSet, "FILE_INCLUDE_EMPTY_DIRS",  Boolean.valueOf(false));
		bPreserveLastModified = getLocalBooleanBindedParameter(rSet, "FILE_PRESERVE_LAST_MODIFIED",  Boolean.valueOf(false));
		sIncludes = getLocalStringBindedParameter(rSet, "FILE_INCLUDES", "");
		sExcludes = getLocalStringBindedParameter(rSet, "FILE_EXCLUDES", "");
		sGlobMapper = getLocalStringBindedParameter(rSet, "FILE_TARGET_MAPPER", "");
		sGlobMapperType = getLocalStringBindedParameter(rSet, "FILE_TARGET_MAPPER_TYPE", "glob");
		failsOnError = getLocalBooleanBindedParameter(rSet, "FILE_FAILS_ON_ERROR", Boolean.valueOf(true));
		casesensitive = getLocalBooleanBindedParameter(rSet, "FILE_CASE_SENSITIVE", Boolean.valueOf(true));
		defaultExcludes = getLocalBooleanBindedParameter(rSet, "FILE_DEFAULT_EXLUDES", Boolean.valueOf(true));
		debugLog("prepare", Messages.getString("FileMoveActionCodeI.0"), 3, "DEBUG");
		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int							ret = 0;
		// Previous count carried into the new manager: for example, 12 before and 15 after
		// publishes FILE_NB as 3.
		int prec=0;
       
		if (fileManager!=null) {
    		prec=fileManager.getNumFile();
    	}
		fileManager = new AntMove(casesensitive, defaultExcludes);
        fileManager.setAntProject(project);

        fileManager.setActionCode(this);
        
        fileManager.setNumFile(prec);
        
        // if there's a rdbms working space connexion mapped
        if ((connectionName!=null)&&(!connectionName.equals(""))) { 
			debugLog("executeSimpleCode", Messages.getString("FileMoveActionCodeI.1")+connectionName, 3,"DEBUG");
   			jdbcConnection=setConnection(connectionName,sqlTransName,sqlTransType);
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("FileMoveActionCodeI.2"), 3,"DEBUG");
				createFileTable();
			}
			isRdbmsLinked=true;
            
     		fileManager.setJdbcInformation(jdbcConnection, sqlSchemaName);
		}

		try { 
		    
            // Appel à la fonction setAutoCommit
            if (jdbcConnection != null) {
                ActionCodeTypeI.setAutoCommit(jdbcConnection, isTransactionAutoCommit());
            }
			
            // Prise en compte du fail mode.
            fileManager.setFailOnError(failsOnError);
            
			if (! sToDir.isEmpty()) {
			    fileManager.setToDir(new File(sToDir));
			}
			if (! sFromFile.isEmpty()) {
			    fileManager.setFromFile(new File(sFromFile));
			}
            
 			//general set
            File fromDir = new File(sFromDir);  
            // Répertoire source seul, sans filtres include/exclude
			if (! sFromDir.isEmpty() && sIncludes.isEmpty() && sExcludes.isEmpty()) {
                // Only a bare source directory with no include or exclude patterns is set directly
                // on the manager. Otherwise the FileSet below, rooted at the same directory,
                // selects the files.
                fileManager.initFileSet();
			    fileManager.setFromDir(fromDir);
			}
			if (! sToFile.isEmpty()) {
			    fileManager.setToFile(new File(sToFile));
			}
		    
			fileManager.setFlatten(bFlattenMode);
			fileManager.setIncludeEmptyDirs(bIncludeEmpty);
			fileManager.setPreserveLastModified(bPreserveLastModified);
		    
            FileSet fileSet = new FileSet();
            // The FileSet is rooted at the source directory even when that path is empty. It
            // reaches the manager only if include or exclude patterns were given.
            fileSet.setDir(fromDir);
            fileSet.setCaseSensitive(casesensitive);
            fileSet.setDefaultexcludes(defaultExcludes);
	    	if (!sIncludes.isEmpty()) {
                String[] lstIncludes = sIncludes.replace(",", ";").split(";");
                if (lstIncludes != null && lstIncludes.length > 0) {
                	fileSet.appendIncludes(lstIncludes);
                 	fileManager.addFileset(fileSet);
                }
	        }
            
            if (!sExcludes.isEmpty()) {
                String[] lstExcludes = sExcludes.replace(",", ";").split(";");
                if (lstExcludes != null && lstExcludes.length > 0) {
                	// Registers the FileSet when only excludes are given; with includes, it was
                	// already added above.
                	if (!fileSet.hasPatterns())
                 	    fileManager.addFileset(fileSet);
                    fileSet.appendExcludes(lstExcludes);                	
                }
            }
		    
			// Each mode maps to an overwrite flag and a granularity. NOT gives false with
			// Long.MAX_VALUE, ALWAYS gives true with 0, NEWER gives false with 0, and AFTER_DELAY
			// gives false with the bound delay. Any other mode calls neither setter.
			if (sOverwriteMode.equals("NOT")) {
                fileManager.setOverwrite(false);
                lOverwriteDelay = java.lang.Long.MAX_VALUE;
                fileManager.setGranularity(lOverwriteDelay);			
            } else if (sOverwriteMode.equals("ALWAYS")) {
                fileManager.setOverwrite(true);
                lOverwriteDelay = 0;
                fileManager.setGranularity(lOverwriteDelay);            	
            } else if (sOverwriteMode.equals("NEWER")) {
                fileManager.setOverwrite(false);
                lOverwriteDelay = 0;
                fileManager.setGranularity(lOverwriteDelay); 
            } else if (sOverwriteMode.equals("AFTER_DELAY")) {
                fileManager.setOverwrite(false);
                fileManager.setGranularity(lOverwriteDelay);            	
            }
        
			if (! sGlobMapper.isEmpty()) {
				// A > anywhere in the value makes it the separator, otherwise = is used, so
				// *.txt>*.bak maps *.txt to *.bak.
				String separator = sGlobMapper.contains(">") ? ">" : "=";
				String[] lstglobMapper = sGlobMapper.split(separator);
				// A split that does not give exactly two parts, such as a=b=c or *.txt> with
				// nothing after the separator, sets no mapper.
				if (lstglobMapper != null && lstglobMapper.length == 2) {
	                fileManager.setGlobalMapper(lstglobMapper[0], lstglobMapper[1], sGlobMapperType);
	            }
			}	 

    		fileManager.execute();
            
        	// Publication du nombre de fichiers déplacés
    	    publishCumulativeVariable("FILE_NB", String.valueOf(fileManager.getNumFile()-prec), "Integer", false);
            
		} catch (Exception e) {
			// Every failure, including Ant errors, is published as the return message and rethrown
			// here; the fail flag is only passed to the manager.
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName+"=>executeSimpleCode : "+e.getMessage(), "String", false);         
			throw new EngineExceptionI(e);          
		} 
		return ret;
	}

	/*
	 * Bindable direct action Execute
	 */
	public int executeDirectBindedFetch(		int numRecord, 
			ResultSet sourceRSet, 
			ResultSetMetaData sourceRSMD 
	) throws InterruptedException, EngineExceptionI, SQLException {
		int				ret = 0;

		// Each source row supplies the parameters afresh before the move runs, so each row can
		// name its own source and target.
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;

	}

	
}
