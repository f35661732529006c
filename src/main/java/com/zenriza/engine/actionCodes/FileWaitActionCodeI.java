/*
 * Waits for files matching a single path or directory patterns by means of an Ant-based file
 * watcher. prepare reads the bound parameters, checks them and fills in defaults.
 * executeSimpleCode can open a JDBC connection and create a file table, then builds an
 * AntWaitFiles from those settings and the include and exclude patterns, runs it, and publishes
 * how many files this call handled. executeDirectBindedFetch repeats prepare and executeSimpleCode
 * for each incoming row, and the handled-file count carries from one run's watcher to the next.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntWaitFiles;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

public class FileWaitActionCodeI extends AntActionCodeTypeI {

	AntWaitFiles fileManager;

	private String waitFile;
	private String waitDir;
	private String sExcludes;
	private String sIncludes;
	private long timeOut;
	private long pollint;
	private int expectedFileNumber;
	private Boolean casesensitive;
	private Boolean defaultExcludes;

	private static final String DEBUG = "DEBUG"; //$NON-NLS-1$

	public FileWaitActionCodeI() {
	    super();
	    this.actionCodeName = "Wait File Class";//$NON-NLS-1$
	    this.actionClassName = "FileWaitActionCodeI";//$NON-NLS-1$

	    this.bNullCodeAllowed = true;
	}


	public int prepare(ResultSet rSet) throws EngineExceptionI {
	    int ret = 0;

	    debugLog("prepare", Messages.getString("FileWaitActionCodeI.0"), 3, DEBUG);//$NON-NLS-1$ //$NON-NLS-2$

	    this.setStandardConnectionParameters(rSet);
	    this.waitDir = this.getLocalStringBindedParameter(rSet, "WAIT_FILE_DIR", "");//$NON-NLS-1$ //$NON-NLS-2$
	    this.waitFile = this.getLocalStringBindedParameter(rSet, "WAIT_FILE", "");//$NON-NLS-1$ //$NON-NLS-2$
	    this.sIncludes = this.getLocalStringBindedParameter(rSet, "WAIT_FILE_INCLUDES", "");//$NON-NLS-1$ //$NON-NLS-2$
	    this.sExcludes = this.getLocalStringBindedParameter(rSet, "WAIT_FILE_EXCLUDES", "");//$NON-NLS-1$ //$NON-NLS-2$

	    // At least one of WAIT_FILE and WAIT_FILE_DIR must be set, and include or exclude patterns
	    // are accepted only with a directory.
	    if (this.waitFile.isEmpty() && this.waitDir.isEmpty()) {
		throw new EngineExceptionI(Messages.getString("FileWaitActionCodeI.1"));//$NON-NLS-1$
	    }
	    if (this.waitDir.isEmpty() && (!this.sIncludes.isEmpty() || !this.sExcludes.isEmpty())) {
		throw new EngineExceptionI(Messages.getString("FileWaitActionCodeI.2"));//$NON-NLS-1$
	    }
	    this.expectedFileNumber = this.getLocalIntegerBindedParameter(rSet, "WAIT_FILE_NB_FILES",  Integer.valueOf(1));//$NON-NLS-1$
	    // -99 marks an absent timeout. With an expected count of -1 it becomes 0, otherwise -1;
	    // any other given value is kept, and an explicit -99 is treated as absent.
	    this.timeOut = this.getLocalLongBindedParameter(rSet, "WAIT_FILE_TIMEOUT", -99L);//$NON-NLS-1$
	    if (this.timeOut == -99){
		if (this.expectedFileNumber == -1){
		    this.timeOut = 0;
		}else{
		    this.timeOut = -1;
		}
	    }
	    // Defaults are a poll interval of 1000, case-sensitive matching and default excludes on.
	    this.pollint = this.getLocalLongBindedParameter(rSet, "WAIT_FILE_POLLINT", 1000L);//$NON-NLS-1$
	    this.casesensitive = this.getLocalBooleanBindedParameter(rSet, "WAIT_FILE_CASE_SENSITIVE", Boolean.valueOf(true));//$NON-NLS-1$
	    this.defaultExcludes = this.getLocalBooleanBindedParameter(rSet, "WAIT_FILE_DEFAULT_EXLUDES", Boolean.valueOf(true));//$NON-NLS-1$

	    debugLog("prepare", Messages.getString("FileWaitActionCodeI.3"), 3, DEBUG);//$NON-NLS-1$ //$NON-NLS-2$

	    return ret;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
	    return this.prepare(null);
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
	    int ret = 0;
	    // A non-empty connection name links the wait to a database. The connection is opened, the
	    // file table is created if missing, and isRdbmsLinked is passed to the watcher below.
	    if (this.connectionName != null && !this.connectionName.equals("")) { //$NON-NLS-1$
		debugLog("executeSimpleCode", Messages.getString("FileWaitActionCodeI.4") + this.connectionName, 3, DEBUG); //$NON-NLS-1$ //$NON-NLS-2$
		this.jdbcConnection = this.setConnection(this.connectionName, this.sqlTransName, this.sqlTransType);
		if (!this.existsFileTable()) {
		    debugLog("executeSimpleCode", Messages.getString("FileWaitActionCodeI.5"), 3, DEBUG); //$NON-NLS-1$ //$NON-NLS-2$
		    this.createFileTable();
		}
		this.isRdbmsLinked = true;
	    }

	    // The previous watcher's count becomes the new watcher's starting value, so the figure
	    // published below covers only this call. For example, 3 before and 5 after publishes 2.
	    int handledFileNumber = 0;
	    if (this.fileManager != null) {
		handledFileNumber = this.fileManager.getHandledFileNumber();
	    }
	    this.fileManager = new AntWaitFiles(this.casesensitive, this.defaultExcludes, this.isRdbmsLinked, this,
		    this.expectedFileNumber, handledFileNumber, this.pollint, this.timeOut);
	    this.fileManager.setAntProject(this.project);
	    try {
		// Autocommit is set only when a connection exists from this call or an earlier one.
		if (this.jdbcConnection != null) {
		    ActionCodeTypeI.setAutoCommit(this.jdbcConnection, this.isTransactionAutoCommit());
		}
		if (!this.waitDir.isEmpty()) {
		    File waitDirectory = new File(this.waitDir);
		    this.fileManager.setDir(waitDirectory);
                if (this.waitFile.isEmpty() && this.sIncludes.isEmpty()) {
			this.sIncludes = "**" + File.separator + "*"; //$NON-NLS-1$ //$NON-NLS-2$
		    }
		}
		if (!this.waitFile.isEmpty()) {
		    this.fileManager.setFile(new File(this.waitFile));
		}

		// Patterns are ';'-separated: '*.csv; *.txt' becomes '*.csv' and '*.txt' once leading
		// blanks are stripped.
		if (!this.sIncludes.isEmpty()) {
		    String[] lstIncludes = this.sIncludes.split(";"); //$NON-NLS-1$
		    if (lstIncludes != null && lstIncludes.length > 0) {
			lstIncludes = this.removeSpacesFromFilePattern(lstIncludes);
			this.fileManager.appendIncludes(lstIncludes);
		    }
		}
		if (!this.sExcludes.isEmpty()) {
		    String[] lstExcludes = this.sExcludes.split(";"); //$NON-NLS-1$
		    if (lstExcludes != null && lstExcludes.length > 0) {
			lstExcludes = this.removeSpacesFromFilePattern(lstExcludes);
			this.fileManager.appendExcludes(lstExcludes);
		    }
		}
		this.fileManager.execute();
		if (this.fileManager.getPreparedStatementToResultSet() != null) {
		    this.fileManager.getPreparedStatementToResultSet().end();
		}
		// Both variables receive the same per-call count, and both are published as cumulative.
		publishCumulativeVariable("FILE_NB", String.valueOf(this.fileManager.getHandledFileNumber() - handledFileNumber), "Integer", false);//$NON-NLS-1$ //$NON-NLS-2$
		publishCumulativeVariable("NB_FILES", String.valueOf(this.fileManager.getHandledFileNumber() - handledFileNumber), "Integer", false);//$NON-NLS-1$ //$NON-NLS-2$
	    } catch (BuildException e) {
		publishVariable(VariableType.CORE_RET_MESS.getName(),
			this.actionClassName + Messages.getString("FileWaitActionCodeI.6") + e.getMessage(), "String"); //$NON-NLS-1$ //$NON-NLS-2$
		throw new EngineExceptionI(e);
	    } catch (Exception e) {
		publishVariable(VariableType.CORE_RET_MESS.getName(),
			this.actionClassName + Messages.getString("FileWaitActionCodeI.7") + e.getMessage(), "String"); //$NON-NLS-1$ //$NON-NLS-2$
		throw new EngineExceptionI(e);
	    }
	    return ret;
	}

	/**
	 * Per row, parameters are re-read from that row and the watcher is rerun. fileManager
	 * persists, so counts accumulate across rows.
	 */
	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
		ResultSetMetaData sourceRSMD) throws InterruptedException, EngineExceptionI, SQLException {
	    int ret = 0;
	    this.prepare(sourceRSet);
	    this.executeSimpleCode();
	    return ret;
	}
	/**
	 * Strips leading whitespace only, so trailing blanks stay. Empty entries are left as they are,
	 * and the array is changed in place and returned.
	 */
	private String[] removeSpacesFromFilePattern(String[] lstIncludes) {
	    for (int i = 0; i < lstIncludes.length; i++) {
		String include = lstIncludes[i];
		if (include.length() > 0) {
		    lstIncludes[i] = include.replaceFirst("^\\s*", "");//$NON-NLS-1$ //$NON-NLS-2$
		}
	    }
	    return lstIncludes;
	}
}
