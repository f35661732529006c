package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.action.ant.AntFileSet;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.types.FileSet;

/**
 * UnzipActionCodeI.java class
 * 
 */
public class UnzipActionCodeI extends AntActionCodeTypeI {

	/*
	 * Unzip Manager
	 */
	Expand antUnzipManager;

	/**
	 * Constructeur de UnzipActionCodeI
	 */
	public UnzipActionCodeI() {
		super();
		actionCodeName = "Unzip File Class";
		actionClassName = "UnzipActionCodeI";
		bNullCodeAllowed = true;
	}

	String encoding = null;
	Boolean overwrite = null;

	/**
	 * prepare
	 * 
	 * @param rSet
	 * @return int
	 * @throws EngineExceptionI
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		// The task is created in prepare, so executeSimpleCode depends on prepare having run
		// first.
		antUnzipManager = new Expand();
		// Add the project the ant task
		antUnzipManager.setProject(project);

		// /////////////////////////////////////////////////////
		// Mandatory arguments section
		// /////////////////////////////////////////////////////
		AntFileSet afs = new AntFileSet("UNZIP_") {

			@Override
			public void add(FileSet fileSet) {
				antUnzipManager.addFileset(fileSet);

			}

			@Override
			public AntActionCodeTypeI getAction() {
				return UnzipActionCodeI.this;
			}

			@Override
			public void setFromDir(File file) {
			}

			@Override
			public void setFromFile(File file) {
				antUnzipManager.setSrc(file);
			}

			@Override
			public void setToDir(File file) {
				antUnzipManager.setDest(file);
			}

			@Override
			public void setToFile(File file) {
			}

		};
		// Any file sets built from the parameters are added to the task through the add callback.
		afs.prepare(rSet);

		// Fetch standard connection parameters
		setStandardConnectionParameters(rSet);

		// Fetch Unzipped encoding value
		encoding = getLocalStringBindedParameter(rSet, "UNZIP_ENCODING", null); //$NON-NLS-1$

		// Fetch overwrite value
		overwrite = getLocalBooleanBindedParameter(rSet, "UNZIP_OVERWRITE", null); //$NON-NLS-1$

		debugLog("prepareSimpleExecuteCode", Messages.getString("UnzipActionCodeI.0"), 3, "DEBUG"); //$NON-NLS-1$

		return ret;
	}

	/**
	 * prepareSimpleExecuteCode
	 * 
	 * @return int
	 * @throws EngineExceptionI
	 */
	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return this.prepare(null);
	}

	/**
	 * executeSimpleCode
	 * 
	 * @return int
	 * @throws EngineExceptionI
	 */
	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;

		// Case where we have an rdbms connection
		if ((connectionName != null) && (!connectionName.equals(""))) { //$NON-NLS-1$
			// do the connection
			write(sessionName, actionClassName + "=>executeSimpleCode", actionName + Messages.getString("UnzipActionCodeI.1") + connectionName, //$NON-NLS-1$ //$NON-NLS-2$
					3, actionLevel, "DEBUG"); //$NON-NLS-1$
			// With a connection name, the file table is created when absent and the action is
			// flagged as linked to the database.
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			if (!existsFileTable()) {
				write(sessionName, actionClassName + "=>executeSimpleCode", actionName + Messages.getString("UnzipActionCodeI.2"), //$NON-NLS-1$ //$NON-NLS-2$
						3, actionLevel, "DEBUG"); //$NON-NLS-1$
				createFileTable();
			}
			isRdbmsLinked = true;
		}

		try {

			// Set Unzip Encoding if any
			if (encoding != null) {
				antUnzipManager.setEncoding(encoding);
			}

			// Set overwrite value if any
			if (overwrite != null) {
				antUnzipManager.setOverwrite(overwrite);
			}
			antUnzipManager.execute();
		} catch (BuildException e) {
			// The failure message is stored under a variable whose name is built from the variable
			// prefix, the action name and the path suffix.
			addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE
					+ VariableType.CORE_RET_MESS.getName(), actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/**
	 * executeDirectBindedFetch
	 * 
	 * @param numRecord
	 * @param sourceRSet
	 * @param sourceRSMD
	 * @throws InterruptedException
	 * @throws EngineExceptionI
	 * @throws SQLException
	 * @return int
	 */
	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI, SQLException {
		int ret = 0;
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}
}
