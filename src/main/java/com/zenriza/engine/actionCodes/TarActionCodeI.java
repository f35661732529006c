package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Tar;

/**
 * TarActionCodeI.java class
 * 
 * 
 */
public class TarActionCodeI extends AntActionCodeTypeI {

	/*
	 * Tar Manager
	 */
	Tar antTarManager;

	/**
	 * Constructeur de TarActionCodeI
	 */
	public TarActionCodeI() {
		super();
		actionCodeName = "Tar Class";
		actionClassName = "TarActionCodeI";
		bNullCodeAllowed = true;
	}

	/**
	 * These fields are filled by prepare and read by executeSimpleCode, so prepare must run first.
	 */
	String sToFile = null, sFromDir = null, sExcludes = null, sIncludes = null, sCompressionMethod = null, sLongFileMethod = null;

	/**
	 * prepare
	 * 
	 * @param rSet
	 * @return int
	 * @throws EngineExceptionI
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog("prepare", Messages.getString("TarActionCodeI.0"), 3, "DEBUG"); //$NON-NLS-1$
		// Fetch standard connection parameters
		this.setStandardConnectionParameters(rSet);

		// /////////////////////////////////////////////////////
		// Mandatory arguments section
		// /////////////////////////////////////////////////////
		// Fetch To File and From Dir values
		sToFile = this.getLocalStringBindedParameter(rSet, "TAR_TO_FILE", null); //$NON-NLS-1$
		sFromDir = this.getLocalStringBindedParameter(rSet, "TAR_FROM_DIR", null); //$NON-NLS-1$

		// Source directory and target file are mandatory. The return message is published before
		// the exception is thrown.
		if ((sToFile == null) || (sFromDir == null)) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName + Messages.getString("TarActionCodeI.1"), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
			throw new EngineExceptionI(Messages.getString("TarActionCodeI.2")); //$NON-NLS-1$
		}
		// /////////////////////////////////////////////////////
		// Optional arguments section
		// /////////////////////////////////////////////////////
		sIncludes = this.getLocalStringBindedParameter(rSet, "TAR_INCLUDES", null); //$NON-NLS-1$

		sExcludes = this.getLocalStringBindedParameter(rSet, "TAR_EXCLUDES", null); //$NON-NLS-1$

		sCompressionMethod = this.getLocalStringBindedParameter(rSet, "TAR_COMPRESSION_METHOD", null); //$NON-NLS-1$

		sLongFileMethod = this.getLocalStringBindedParameter(rSet, "TAR_LONGFILE_METHOD", null); //$NON-NLS-1$

		debugLog("prepare", Messages.getString("TarActionCodeI.3"), 3, "DEBUG"); //$NON-NLS-1$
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
		// A new Ant task is built on each execution, so includes and excludes from an earlier run
		// do not carry over.
		antTarManager = new Tar();
		// Add the project the ant task
		antTarManager.setProject(project);

		// Case where we have an rdbms connection
		if ((connectionName != null) && (!connectionName.equals(""))) { //$NON-NLS-1$
			debugLog("executeSimpleCode", Messages.getString("TarActionCodeI.4") + connectionName, 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
			jdbcConnection = setConnection(connectionName, sqlTransName, sqlTransType);
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("TarActionCodeI.5"), 3, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
				createFileTable();
			}
			isRdbmsLinked = true;
		}

		try {
			// Set From Dir file to the ant task
			antTarManager.setBasedir(new File(sFromDir));
			// sToFile is never null here because prepare checked it. An empty string leaves the
			// destination file unset.
			if (!sToFile.isEmpty()) {
				// Set To Tar file to the ant task
				antTarManager.setDestFile(new File(sToFile));
			}
			// Set Includes if any
			if ((sIncludes != null) && (!sIncludes.isEmpty())) {
				// Several patterns are separated by semicolons, and each part is passed to the
				// task on its own.
				String[] lstIncludes = sIncludes.split(";"); //$NON-NLS-1$
				if ((lstIncludes != null) && (lstIncludes.length > 0)) {
					for (int i = 0; i < lstIncludes.length; i++) {
						antTarManager.setIncludes(lstIncludes[i]);
					}
				}
			}
			// Set Excludes if any
			if ((sExcludes != null) && (!sExcludes.isEmpty())) {
				String[] lstExcludes = sExcludes.split(";"); //$NON-NLS-1$
				if ((lstExcludes != null) && (lstExcludes.length > 0)) {
					for (int i = 0; i < lstExcludes.length; i++) {
						antTarManager.setExcludes(lstExcludes[i]);
					}
				}
			}

			// Set Compression Method if any
			if (sCompressionMethod != null) {
				// The compression and long-file values are Ant enumerated attributes. An unknown
				// value raises a BuildException, which the catch below handles.
				Tar.TarCompressionMethod mode = new Tar.TarCompressionMethod();
				mode.setValue(sCompressionMethod);
				antTarManager.setCompression(mode);
			}
			// Set Long File Method if any
			if (sLongFileMethod != null) {
				Tar.TarLongFileMode mode = new Tar.TarLongFileMode();
				mode.setValue(sLongFileMethod);
				antTarManager.setLongfile(mode);
			}
			antTarManager.execute();
		} catch (BuildException e) {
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
		this.prepare(sourceRSet);
		this.executeSimpleCode();
		return ret;
	}
}
