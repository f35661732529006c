package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.BZip2;

/**
 * This class permits to handle zip action with java class. <BR>
 * This is a standard java class which must have the following parameter : <BR>
 * - BZIP_TO_FILE : the name of the ziped file<BR>
 * - BZIP_FROM_FILE : the file to be zipped<BR>
 */
public class BZipActionCodeI extends AntActionCodeTypeI {

	/**
	 * the ant zip manager
	 */
	BZip2 antZipManager;


	/**
	 * Standard Constructor by default
	 * 
	 */
	public BZipActionCodeI() {
		actionCodeName = "BZip2 File Class";
		actionClassName = "BZipActionCodeI";
		bNullCodeAllowed = true;

	}

	/**
	 * the name of the zipped file
	 */
	String sToFile = null;
	/**
	 * the FromFile that will be zipped
	 */
	String sFromFile = null;

	/**
	 * this method gets local properties Can be overwritten in your class if
	 * parameters doesn't come from the arguments whereis loaded in the
	 * controller <BR>
	 * 
	 * 
	 * @param rSet
	 * @return 0
	 * @throws EngineExceptionI
	 */
	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog("prepare", Messages.getString("BZipActionCodeI.0"),
				3, "DEBUG");

		// Must run before executeSimpleCode, which reads connectionName and the transaction
		// settings filled here.
		setStandardConnectionParameters(rSet);

		sToFile = (String) getLocalStringBindedParameter(rSet,
				"BZIP_TO_FILE", null);
		sFromFile = (String) getLocalStringBindedParameter(rSet, "BZIP_FROM_FILE",
				null);

		// Both parameters are required. The return message is published before throwing so the
		// reason stays visible as a variable.
		if ((sToFile == null) || (sFromFile == null)) {
			publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + Messages.getString("BZipActionCodeI.1"), //$NON-NLS-1$
					"String", false); //$NON-NLS-1$
			throw new EngineExceptionI(Messages.getString("BZipActionCodeI.2"));
		}
		debugLog("prepare", Messages.getString("BZipActionCodeI.3"), // $NON-NLS-1$
				3, "DEBUG"); //$NON-NLS-1$
		return ret;

	}

	/**
	 * this method could be overriden in order to avoid repetition of
	 * parameter/connection code
	 * 
	 * Returns 0 if code has succeed
	 * 
	 * @throws EngineExceptionI
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// No result set is passed, so no source row supplies parameter values.
		return prepare(null);
	}

	/**
	 * Method that permits to execute the code and test after the execution if
	 * all is ok
	 * 
	 * @return int
	 * @throws EngineExceptionI
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		// A new task per call keeps files from an earlier execution from leaking into this one.
		antZipManager = new BZip2();
		// Ant tasks need their project before execute.
		antZipManager.setProject(project);
		// select the current connection
		if ((connectionName != null) && (!connectionName.equals("")))
		// if a connection exists
		{
			debugLog("executeSimpleCode", //$NON-NLS-1$
					Messages.getString("BZipActionCodeI.4")+ connectionName, //$NON-NLS-1$
					3, "DEBUG"); //$NON-NLS-1$
			jdbcConnection = setConnection(connectionName, sqlTransName,
					sqlTransType);

			// The file table is created only when a named connection lacks it.
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("BZipActionCodeI.5"), //$NON-NLS-1$
						3, "DEBUG"); //$NON-NLS-1$
				this.createFileTable();
			}
			isRdbmsLinked = true;
		}
		try {

			// BZIP_TO_FILE must name the compressed file itself, not a directory. A null path from
			// a skipped prepare makes new File throw NullPointerException, which is not caught
			// below.
			antZipManager.setDestfile(new File(sToFile));
			antZipManager.setSrc(new File(sFromFile));

			// Ant skips the compression when the destination file is already newer than the
			// source.
			antZipManager.execute();

		} catch (BuildException e) {
			publishVariable(VariableType.CORE_RET_MESS.getName(), this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), //$NON-NLS-1$
					"String", false); //$NON-NLS-1$
			// if an exception occures publish the error message
			throw new EngineExceptionI(e);
		}
		return ret;
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.zenriza.engine.action.common.ActionCodeTypeI#executeDirectBindedFetch
	 * (int, java.sql.ResultSet, java.sql.ResultSetMetaData)
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws InterruptedException,
			EngineExceptionI, SQLException {
		// numRecord is ignored; each fetched row re-reads the parameters and compresses again.
		int ret = 0;
		prepare(sourceRSet);
		executeSimpleCode();

		return ret;
	}
}
