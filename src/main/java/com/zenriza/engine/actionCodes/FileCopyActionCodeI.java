/*
 * Copies files by filling an AntCopy object from bound parameters and running it. prepare reads
 * each setting, falling back to the given default when a parameter is absent. executeSimpleCode
 * builds a fresh copier that carries the previous file count forward, optionally links it to a
 * JDBC connection and file table, then sets sources, targets, include/exclude patterns, overwrite
 * policy and a name mapper before executing. executeDirectBindedFetch calls prepare and then
 * executeSimpleCode for each fetched row, so prepare must always run before execution.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntCopy;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.types.FileSet;

public class FileCopyActionCodeI extends AntActionCodeTypeI {

	/**
	 * Kept across calls so that the next execution can read its file count and report only the
	 * files it copied itself.
	 */
	AntCopy fileManager;
	/**
	 * Include and exclude lists may use commas or semicolons; commas are turned into this
	 * separator before splitting.
	 */
	public final static String FILE_SEPARATOR=";";

	String sFromFile;
	String sFromDir;
	String sToFile;
	String sToDir;
	
	public FileCopyActionCodeI() {
		actionCodeName = "Copy File Class"; //$NON-NLS-1$
		actionClassName = "FileCopyActionCodeI"; //$NON-NLS-1$
		bNullCodeAllowed = true;
	}

	/**
	 * Initial values only; prepare overwrites each of these on every call.
	 */
	String sOverwriteMode="NOT";
	long lOverwriteDelay=0;
	boolean bFlattenMode=false;
	boolean bIncludeEmpty=false;
	boolean bPreserveLastModified=false;
	String sExcludes;
	String sIncludes;
	String sGlobMapper;

	private boolean failsOnError;
	private boolean casesensitive;
	private boolean defaultExcludes;
	private String sGlobMapperType;

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;

		this.debugLog("prepare", Messages.getString("FileCopyActionCodeI.0"), 3, "DEBUG");//$NON-NLS-1$

		this.connectionName = this.getLocalStringBindedParameter(rSet, "SQL_CONNECTION", "");//$NON-NLS-1$
		this.sqlTransName = this.getLocalStringBindedParameter(rSet, "SQL_TRANSACTION_NAME", "T1");//$NON-NLS-1$
		this.sqlTransType = this.getLocalStringBindedParameter(rSet, "SQL_TRANSACTION_TYPE", "AUTOCOMMIT");//$NON-NLS-1$

		this.sqlSchemaName = this.getLocalStringBindedParameter(rSet, "SQL_SCHEMA_NAME", "");//$NON-NLS-1$
		// A non-empty schema gets a trailing dot so it can prefix table names directly; an empty
		// schema stays empty.
		if (!this.sqlSchemaName.equals("")) {//$NON-NLS-1$
			this.sqlSchemaName = this.sqlSchemaName.concat(".");//$NON-NLS-1$
		}

		this.sToDir=this.getLocalStringBindedParameter(rSet, "FILE_TO_DIR", "");
		this.sToFile=this.getLocalStringBindedParameter(rSet, "FILE_TO_FILE", "");
		this.sFromDir=this.getLocalStringBindedParameter(rSet, "FILE_FROM_DIR", "");
		this.sFromFile=this.getLocalStringBindedParameter(rSet, "FILE_FROM_FILE", "");

		this.sOverwriteMode=this.getLocalStringBindedParameter(rSet, "FILE_OVERWRITE_MODE", "NOT");
		// The default of Long.MAX_VALUE is used as given only by AFTER_DELAY; the other overwrite
		// modes replace it in executeSimpleCode.
		this.lOverwriteDelay=this.getLocalLongBindedParameter(rSet, "FILE_OVERWRITE_DELAY",Long.MAX_VALUE);
		this.bFlattenMode=this.getLocalBooleanBindedParameter(rSet, "FILE_FLATTEN_MODE",false);
	    this.bIncludeEmpty=this.getLocalBooleanBindedParameter(rSet, "FILE_INCLUDE_EMPTY_DIRS",false);
		this.bPreserveLastModified=this.getLocalBooleanBindedParameter(rSet, "FILE_PRESERVE_LAST_MODIFIED",false);
		this.sIncludes=this.getLocalStringBindedParameter(rSet, "FILE_INCLUDES", "");
		this.sExcludes=this.getLocalStringBindedParameter(rSet, "FILE_EXCLUDES", "");		
		
		this.sGlobMapper=this.getLocalStringBindedParameter(rSet, "FILE_TARGET_MAPPER", "");
		this.sGlobMapperType=this.getLocalStringBindedParameter(rSet, "FILE_TARGET_MAPPER_TYPE", "glob");
		this.casesensitive=this.getLocalBooleanBindedParameter(rSet, "FILE_CASE_SENSITIVE",true);
		this.defaultExcludes=this.getLocalBooleanBindedParameter(rSet, "FILE_DEFAULT_EXLUDES",true);
		this.failsOnError=this.getLocalBooleanBindedParameter(rSet, "FILE_FAILS_ON_ERROR",true);

		this.debugLog("prepare", this.actionName + Messages.getString("FileCopyActionCodeI.1"), 3, "DEBUG");//$NON-NLS-1$

		return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;

		// Count left by the previous copier, or 0 on the first run; FILE_NB is published as the
		// difference, e.g. prec 5 and 8 after execute gives 3.
		int prec=this.fileManager!=null?this.fileManager.getNumFile():0;
		this.fileManager = new AntCopy(this.casesensitive, this.defaultExcludes);
		this.fileManager.setAntProject(this.project);
		this.fileManager.setActionCode(this);
		this.fileManager.setNumFile(prec);

		// A named connection means the copier also records its work in a table, which is created
		// here if it does not exist yet.
		if ((this.connectionName != null) && (!this.connectionName.equals(""))) {//$NON-NLS-1$
			this.debugLog("executeSimpleCode", Messages.getString("FileCopyActionCodeI.2") + this.connectionName, 3, //$NON-NLS-1$ //$NON-NLS-2$
					"DEBUG");//$NON-NLS-1$
			this.jdbcConnection = this.setConnection(this.connectionName, this.sqlTransName, this.sqlTransType);
			if (!this.existsFileTable()) {
				this.debugLog("executeSimpleCode", Messages.getString("FileCopyActionCodeI.3"), 3, "DEBUG");//$NON-NLS-1$
				this.createFileTable();
			}

			this.isRdbmsLinked = true;
			this.fileManager.setJdbcInformation(this.jdbcConnection, this.sqlSchemaName);
		}

		try {
			if (this.jdbcConnection != null)
				ActionCodeTypeI.setAutoCommit(this.jdbcConnection, this.isTransactionAutoCommit());
			this.fileManager.setFailOnError(failsOnError);
			if (!this.sToDir.isEmpty()) this.fileManager.setToDir(new File(this.sToDir));
			if (!this.sFromFile.isEmpty())this.fileManager.setFromFile(new File(this.sFromFile));
			File fromDir=new File(this.sFromDir);
			// The whole source directory is registered only when there are no patterns; with
			// includes or excludes, the FileSet built below carries the directory instead.
			if (!this.sFromDir.isEmpty() && this.sIncludes.isEmpty() && this.sExcludes.isEmpty()) {
				this.fileManager.initFileSet();
				this.fileManager.setFromDir(fromDir);
			}
			
			if (!this.sToFile.isEmpty())this.fileManager.setToFile(new File(this.sToFile));
			this.fileManager.setFlatten(this.bFlattenMode);
			this.fileManager.setIncludeEmptyDirs(this.bIncludeEmpty);			
			this.fileManager.setPreserveLastModified(this.bPreserveLastModified);
			
			FileSet fileSet = new FileSet();
			fileSet.setDir(fromDir);
			fileSet.setCaseSensitive(this.casesensitive);
			fileSet.setDefaultexcludes(this.defaultExcludes);
						
			if (!this.sIncludes.isEmpty()) {
				// For example, "*.csv,*.txt;*.dat" splits into "*.csv", "*.txt" and "*.dat".
				String[] lstIncludes=this.sIncludes.replace(",", FILE_SEPARATOR).split(FILE_SEPARATOR);
				if (lstIncludes!=null && lstIncludes.length>0) {
					fileSet.appendIncludes(lstIncludes);
					this.fileManager.addFileset(fileSet);
				}
			}
			
			if (!this.sExcludes.isEmpty()) {
				String[] lstExcludes=this.sExcludes.replace(",", FILE_SEPARATOR).split(FILE_SEPARATOR);
				if (lstExcludes!=null && lstExcludes.length>0) {
					// If includes were appended, the FileSet was already added above, so it is
					// added here only when excludes are the sole patterns; this avoids registering
					// it twice.
					if (!fileSet.hasPatterns()) this.fileManager.addFileset(fileSet);
					fileSet.appendExcludes(lstExcludes);					
				}
			}
						
			// NOT disables overwrite with an unbounded timestamp granularity, ALWAYS forces
			// overwrite, NEWER compares timestamps with zero granularity, and AFTER_DELAY uses the
			// configured delay. Any other value leaves the copier's own settings unchanged.
			if (this.sOverwriteMode.equals("NOT")) {
				this.fileManager.setOverwrite(false);
				this.lOverwriteDelay=Long.MAX_VALUE;
				this.fileManager.setGranularity(this.lOverwriteDelay);
			} else if (this.sOverwriteMode.equals("ALWAYS")) {
				this.fileManager.setOverwrite(true);
				this.lOverwriteDelay=0;
				this.fileManager.setGranularity(this.lOverwriteDelay);
			} else if (this.sOverwriteMode.equals("NEWER")) {
				this.fileManager.setOverwrite(false);
				this.lOverwriteDelay=0;
				this.fileManager.setGranularity(this.lOverwriteDelay);
			} else if (this.sOverwriteMode.equals("AFTER_DELAY")) {
				this.fileManager.setOverwrite(false);
				this.fileManager.setGranularity(this.lOverwriteDelay);
			}
			
			if (!this.sGlobMapper.isEmpty()) { 
				// The mapper is given as "from>to" or "from=to", and ">" wins when present;
				// "*.txt>*.bak" maps "*.txt" to "*.bak". A spec that does not split into exactly
				// two parts is ignored.
				String separator = this.sGlobMapper.contains(">") ? ">" : "=";
				String[] lstglobMapper=this.sGlobMapper.split(separator);
				if (lstglobMapper!=null && lstglobMapper.length==2) {
					this.fileManager.setGlobalMapper(lstglobMapper[0], lstglobMapper[1], this.sGlobMapperType);					
				}
			}
					
			this.fileManager.execute();

			// Published as a cumulative variable, so repeated runs add up their per-call counts.
			this.publishCumulativeVariable("FILE_NB", String.valueOf(this.fileManager.getNumFile()-prec), "Integer", false);//$NON-NLS-1$
		} catch (Exception e) {
			// The error text is stored in the return-message variable before the exception is
			// rethrown, so callers can read it after the failure.
			this.publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false);//$NON-NLS-1$
			throw new EngineExceptionI(e);
		}

		return ret;
	}

	/**
	 * Runs once per fetched row, re-reading every parameter from that row before copying.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
			throws InterruptedException, EngineExceptionI, SQLException {
		int ret = 0;

		// Bind des parametres locaux
		this.prepare(sourceRSet);

		this.executeSimpleCode();

		return ret;
	}

}
