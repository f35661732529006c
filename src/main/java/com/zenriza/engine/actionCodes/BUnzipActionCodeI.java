package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.BUnzip2;

/**
 * This class permits to handle unzip action with java class. <BR>
 * This is a standard java class which must have the following parameter : <BR>
 * - BUNZIP_FROM_FILE : the file to unzip<BR>
 * - BUNZIP_TO_FILE : the directory where to write the result<BR>
 */
public class BUnzipActionCodeI extends AntActionCodeTypeI {

	/**
	 * the ant unzip manager
	 */
	BUnzip2 antUnzipManager;


	/**
	 * Standard Constructor by default
	 * 
	 */
	public BUnzipActionCodeI() {
		// Runs once per instance; these names are used in log and return messages such as the one
		// published when a parameter is missing.
		actionCodeName = "BUnzip2 File Class";
		actionClassName = "BUnzipActionCodeI";
		// Lets the action run with no code text, because the work is defined by its two parameters
		// alone.
		bNullCodeAllowed = true;

	}

	/**
	 * the file to unzip
	 */
	String sFromFile = null;
	/**
	 * the directory where the unzipped result is written
	 */
	String sToDir = null;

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
		debugLog("prepare", Messages.getString("BUnzipActionCodeI.0"),
				3, "DEBUG");

		// Must run before executeSimpleCode, which reads connectionName and the transaction
		// settings filled here.
		setStandardConnectionParameters(rSet);

		sFromFile = (String) getLocalStringBindedParameter(rSet,
				"BUNZIP_FROM_FILE", null);
		sToDir = (String) getLocalStringBindedParameter(rSet, "BUNZIP_TO_FILE",
				null);

		// Both parameters are required. The return message is published before throwing, so the
		// failure text is also visible as a variable.
		if ((sFromFile == null) || (sToDir == null)) {
			publishVariable(VariableType.CORE_RET_MESS.getName(),
					this.actionClassName + Messages.getString("BUnzipActionCodeI.1"), //$NON-NLS-1$
					"String", false); //$NON-NLS-1$
			throw new EngineExceptionI(Messages.getString("BUnzipActionCodeI.2"));
		}
		debugLog("prepare", Messages.getString("BUnzipActionCodeI.3"), // $NON-NLS-1$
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
		// A fresh task per call keeps source and destination from a previous execution from
		// carrying over.
		antUnzipManager = new BUnzip2();
		// Ant tasks need their project before execute.
		antUnzipManager.setProject(project);
		// select the current connection
		if ((connectionName != null) && (!connectionName.equals("")))
		// if a connection exists
		{
			debugLog("executeSimpleCode", //$NON-NLS-1$
					Messages.getString("BUnzipActionCodeI.4")+ connectionName, //$NON-NLS-1$
					3, "DEBUG"); //$NON-NLS-1$
			jdbcConnection = setConnection(connectionName, sqlTransName,
					sqlTransType);

			// The file table is created only when a named connection lacks it.
			if (!existsFileTable()) {
				debugLog("executeSimpleCode", Messages.getString("BUnzipActionCodeI.5"), //$NON-NLS-1$
						3, "DEBUG"); //$NON-NLS-1$
				this.createFileTable();
			}
			isRdbmsLinked = true;
		}
		try {

			// Relies on prepare having run; a null path makes new File throw NullPointerException,
			// which the catch below does not handle.
			antUnzipManager.setSrc(new File(sFromFile));
			antUnzipManager.setDest(new File(sToDir));

			// When the destination is a directory, Ant strips ".bz2" from the source name, so
			// "data.csv.bz2" into "out" gives "out/data.csv".
			antUnzipManager.execute();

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
		// numRecord is ignored; every fetched row re-reads the parameters and unpacks again, and 0
		// is returned on success.
		int ret = 0;
		prepare(sourceRSet);
		executeSimpleCode();

		return ret;
	}
}
