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
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.types.FileSet;

/**
 * UntarActionCodeI.java class
 * 
 */
public class UntarActionCodeI extends AntActionCodeTypeI {

	/*
	 * Untar Manager
	 */
	Untar antUntarManager;

	/**
	 * Constructeur de UntarActionCodeI
	 */
	public UntarActionCodeI() {
		super();
		actionCodeName = "Untar File Class";
		actionClassName = "UntarActionCodeI";
		bNullCodeAllowed = true;
	}

	Boolean overwrite = null;
	String sCompressionMethod = null;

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
		antUntarManager = new Untar();
		// Add the project the ant task
		antUntarManager.setProject(project);

		// /////////////////////////////////////////////////////
		// Mandatory arguments section
		// /////////////////////////////////////////////////////
		AntFileSet afs = new AntFileSet("UNTAR_") {

			@Override
			public void add(FileSet fileSet) {
				antUntarManager.addFileset(fileSet);

			}

			@Override
			public AntActionCodeTypeI getAction() {
				return UntarActionCodeI.this;
			}

			@Override
			public void setFromDir(File file) {
			}

			@Override
			public void setFromFile(File file) {
				antUntarManager.setSrc(file);
			}

			@Override
			public void setToDir(File file) {
				antUntarManager.setDest(file);
			}

			@Override
			public void setToFile(File file) {
			}

		};
		afs.prepare(rSet);
		// /////////////////////////////////////////////////////
		// Optional arguments section
		// /////////////////////////////////////////////////////

		debugLog(Messages.getString("UntarActionCodeI.3"), Messages.getString("UntarActionCodeI.0"), 3, "DEBUG"); //$NON-NLS-1$

		// Fetch standard connection parameters
		setStandardConnectionParameters(rSet);

		// Fetch Compression Method value
		try {
			// A missing optional parameter raises an exception that is swallowed. The field then
			// keeps its current value, which is null on the first prepare.
			sCompressionMethod = getLocalStringBindedParameter(rSet, "UNTAR_COMPRESSION_METHOD"); //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			// Missing optional argument
		}
		// Fetch overwrite value
		try {
			overwrite = getLocalBooleanBindedParameter(rSet, "UNTAR_OVERWRITE"); //$NON-NLS-1$
		} catch (EngineExceptionI e) {
			// Missing optional argument
		}

		debugLog(Messages.getString("UntarActionCodeI.4"), Messages.getString("UntarActionCodeI.1"), 3, "DEBUG"); //$NON-NLS-1$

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
			debugLog("executeSimpleCode", Messages.getString("UntarActionCodeI.2") + connectionName, 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("UntarActionCodeI.5"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				createFileTable();
			}
			isRdbmsLinked = true;
		}

		try {
			// Set Compression Method if any
			if (sCompressionMethod != null) {
				Untar.UntarCompressionMethod mode = new Untar.UntarCompressionMethod();
				mode.setValue(sCompressionMethod);
				antUntarManager.setCompression(mode);
			}
			// Set overwrite value if any
			if (overwrite != null) {
				antUntarManager.setOverwrite(overwrite);
			}
			antUntarManager.execute();
		} catch (BuildException e) {
			// Build failures are published as the action's return message before being rethrown.
			publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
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
