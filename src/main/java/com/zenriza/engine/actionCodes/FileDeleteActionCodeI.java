/*
 * Deletes files and directories by reading bound parameters into fields in prepare, then
 * configuring an AntDelete and an Ant FileSet in executeSimpleCode and running them. prepare must
 * run before executeSimpleCode, either through prepareSimpleExecuteCode with a null result set or
 * through executeDirectBindedFetch with the source row. When a connection name is bound, a JDBC
 * connection is opened, the file table is created if it does not exist, and the connection and
 * schema are handed to the manager. The old manager's file count is carried into each new one, so
 * FILE_NB reports only the files counted by the latest run.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntDelete;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

/**
 * <B>File action code deleting files and directories through Ant.</B><BR>
 *
 */


public class FileDeleteActionCodeI extends AntActionCodeTypeI {

	/**
	 * Replaced on every execution; the previous instance is read only for its file count before it
	 * is discarded.
	 */
	AntDelete	fileManager;
	public static final String FILE_SEPARATOR			= ";";

	// Default constructor
	public FileDeleteActionCodeI() {
		super();
		actionCodeName = "Delete File Class";
		actionClassName = "FileDeleteActionCodeI";
		bNullCodeAllowed = true;
	}
	
	

	String delFile;
	String delDir;
	
	Boolean bIncludeEmpty = false;
	Boolean failsOnError = false;
	String sExcludes;
	String sIncludes;
	private boolean casesensitive;
	private boolean defaultExcludes;		

	/**
	 * Reads each delete option from the given row into fields. DEL_FAILS_ON_ERROR,
	 * DEL_CASE_SENSITIVE and DEL_DEFAULT_EXLUDES default to true, the include-empty flag defaults
	 * to false, and the path and pattern strings default to empty.
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int							ret = 0;
		debugLog("prepare", actionName+Messages.getString("FileDeleteActionCodeI.0"), 3,"DEBUG");
		// Get all parameters and their values
		connectionName = getLocalStringBindedParameter(rSet, "SQL_CONNECTION", "");
		sqlTransName = getLocalStringBindedParameter(rSet, "SQL_TRANSACTION_NAME", "T1");
		sqlTransType = getLocalStringBindedParameter(rSet, "SQL_TRANSACTION_TYPE", "AUTOCOMMIT");
		sqlTransType = "AUTOCOMMIT";
		sqlSchemaName = getLocalStringBindedParameter(rSet, "SQL_SCHEMA_NAME", "");
		// A non-empty schema gets a trailing dot, so STG becomes STG., while an empty schema stays
		// empty.
		if (!sqlSchemaName.equals("")) {
			sqlSchemaName += ".";
		}

		failsOnError = getLocalBooleanBindedParameter(rSet, "DEL_FAILS_ON_ERROR", Boolean.valueOf(true));
		
		delDir = getLocalStringBindedParameter(rSet, "DEL_DIR", "");
		delFile = getLocalStringBindedParameter(rSet, "DEL_FILE", "");		
		bIncludeEmpty = getLocalBooleanBindedParameter(rSet, "DEL_INCLUDE_EMPTY_DIRS",  Boolean.valueOf(false));
		sIncludes = getLocalStringBindedParameter(rSet, "DEL_INCLUDES", "");
		sExcludes = getLocalStringBindedParameter(rSet, "DEL_EXCLUDES", "");
		casesensitive = getLocalBooleanBindedParameter(rSet, "DEL_CASE_SENSITIVE",  Boolean.valueOf(true));
		defaultExcludes = getLocalBooleanBindedParameter(rSet, "DEL_DEFAULT_EXLUDES",  Boolean.valueOf(true));

		debugLog("prepare", actionName+Messages.getString("FileDeleteActionCodeI.1"), 3,"DEBUG");
		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int							ret = 0;
		// Holds the previous manager's count. Seeding the new manager with it and subtracting it
		// after execute gives this run's count: for example, 5 before and 8 after publishes 3.
		int prec=0;
       
		if (fileManager!=null) {
    		prec=fileManager.getNumFile();
    	}
		fileManager = new AntDelete(casesensitive, defaultExcludes);
        fileManager.setAntProject(project);
        
        fileManager.setActionCode(this);
        
        fileManager.setNumFile(prec);
        
		//if there's a rdbms working space connexion mapped
		if ((connectionName!=null)&&(!connectionName.equals(""))) { 
			debugLog("executeSimpleCode", Messages.getString("FileDeleteActionCodeI.2")+connectionName, 3,"DEBUG");
   			jdbcConnection=setConnection(connectionName,sqlTransName,sqlTransType);
			// The table is created only when it is missing, so repeated runs reuse it.
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", actionName+Messages.getString("FileDeleteActionCodeI.3"), 3,"DEBUG");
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

			File fDelDir = null;
			if (delDir != null && ! delDir.isEmpty()) {
				fDelDir = new File(delDir);
				// The directory itself is set on the manager only when both pattern strings are
				// null. With patterns, the FileSet below selects files under the directory
				// instead.
				if (sIncludes == null && sExcludes == null)
				{
					fileManager.setDir(fDelDir);
				}
				// An empty include string under a directory becomes ** followed by the platform
				// separator and *, which is Ant's pattern for every file in every subdirectory.
				// The FileSet below therefore picks up the whole tree.
				if (sIncludes!=null && sIncludes.isEmpty()) {
					// Gestion de '*' pour prendre tous les fichiers du répertoire
					sIncludes ="**"+File.separator+"*";
				}
			}
			if (delFile != null && ! delFile.isEmpty()) {
				fileManager.setFile(new File(delFile));
			}
            fileManager.setIncludeEmptyDirs(bIncludeEmpty);
            fileManager.setFailOnError(failsOnError);
            
            FileSet fileSet = new FileSet();
            // Respect de la sensibilité à la casse
            if (fDelDir != null)
            {
    		    fileSet.setDir(fDelDir);
            }
    		fileSet.setCaseSensitive(casesensitive);
    		fileSet.setDefaultexcludes(defaultExcludes);

    		if (sIncludes != null && !sIncludes.isEmpty()) {
                // Commas and semicolons both separate patterns, so a.txt,b.log;c yields three
                // patterns.
                String[] lstIncludes = sIncludes.replace(",", ";").split(";");
        		if (lstIncludes != null && lstIncludes.length > 0) {
        			fileSet.appendIncludes(lstIncludes);
        			fileManager.addFileset(fileSet);
        		}
            }
            
        	if (sExcludes != null && !sExcludes.isEmpty()) {
                String[] lstExcludes = sExcludes.replace(",", ";").split(";");
           		if (lstExcludes != null && lstExcludes.length > 0) {
           			// Once includes have been appended, the FileSet already has patterns and is
           			// already registered. It is therefore added here only when excludes are given
           			// without includes.
           			if (!fileSet.hasPatterns()) {
           			    fileManager.addFileset(fileSet);
           			}
           			fileSet.appendExcludes(lstExcludes);
                }
            }
        	            
			fileManager.execute();
			
			// Publication du nombre de fichiers supprimés
		    publishCumulativeVariable("FILE_NB", String.valueOf(fileManager.getNumFile()-prec), "Integer", false);			
		} catch (BuildException e){
			// With failure disabled, the Ant error is swallowed and FILE_NB is not published for
			// this run.
			if (failsOnError) {
				publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName+Messages.getString("FileDeleteActionCodeI.4")+e.getMessage(), "String", false);
				throw new EngineExceptionI(e);         
			}
		} catch (Exception e) {
			// Any other exception is published as the return message and rethrown, whatever the
			// fail flag.
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName+Messages.getString("FileDeleteActionCodeI.5")+e.getMessage(), "String", false);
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

		// Parameters are re-read from each source row before deleting, so each row can name its
		// own paths, while the carried file count keeps growing across rows.
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}
}
