/*
 * Compresses one file to gzip with Ant's GZip task. prepare reads the destination and source from
 * GZIP_TO_FILE and GZIP_FROM_FILE and fails when either is absent. executeSimpleCode creates a
 * fresh GZip task tied to the Ant project, opens the optional JDBC link and file table, sets the
 * destination and source, and executes. Build failures are published to CORE_RET_MESS before being
 * rethrown as EngineExceptionI.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.core.common.VariableType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.GZip;

public class GZipActionCodeI extends AntActionCodeTypeI  {
    
	public GZipActionCodeI() {
		actionCodeName="GZip File Class";
		actionClassName = "GZipActionCodeI";
		bNullCodeAllowed = true;
	}

	
	GZip antZipManager;
	String sToFile = null;
	String sFromFile = null;
		
	public int prepare(ResultSet rSet) throws EngineExceptionI {	
		int ret=0;
		debugLog("prepare", Messages.getString("GZipActionCodeI.0"), 3, "DEBUG");
		setStandardConnectionParameters(rSet);
		sToFile = getLocalStringBindedParameter(rSet,"GZIP_TO_FILE", null);
		sFromFile = getLocalStringBindedParameter(rSet,"GZIP_FROM_FILE", null);
		
		// Both paths are required; a null for either stops the action before any task is created.
		if ((sToFile==null)||(sFromFile==null)){
			publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("GZipActionCodeI.1"), "String", false);
			throw new EngineExceptionI(Messages.getString("GZipActionCodeI.2"));
		}
		debugLog("prepare", Messages.getString("GZipActionCodeI.3"), 3, "DEBUG");
		return ret;
	}

	/**
	 * Used when there is no source row; prepare receives a null result set.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI
	{
		return this.prepare(null);
	}

	
	public int executeSimpleCode() throws EngineExceptionI{
		int ret=0;
		this.antZipManager = new GZip();
		antZipManager.setProject(this.project);

		// Only a non-empty connection name triggers the database connection, file-table creation
		// when the table is missing, and the isRdbmsLinked flag.
		if((this.connectionName != null) && (!this.connectionName.equals("")))
		{
			debugLog("executeSimpleCode", Messages.getString("GZipActionCodeI.4") + this.connectionName, 3, "DEBUG");
			this.jdbcConnection = setConnection(this.connectionName,this.sqlTransName,this.sqlTransType);
			// creation de la table des transfert de fichier
			if (!existsFileTable()){
				debugLog("executeSimpleCode", Messages.getString("GZipActionCodeI.5"), 3, "DEBUG");
				createFileTable();
			}
			isRdbmsLinked=true;
		}

		
		try{
			this.antZipManager.setDestfile(new File(sToFile));
			this.antZipManager.setSrc(new File(sFromFile));
		
			this.antZipManager.execute();
		}catch(BuildException e){
			publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		
		return ret;
	}


	/**
	 * Per-row entry point: prepare from the row's result set, then compress. The result is always
	 * 0.
	 */
	public int executeDirectBindedFetch(int numRecord,
			ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
	throws InterruptedException, EngineExceptionI,
	SQLException {
		int ret=0;
		prepare(sourceRSet);
		executeSimpleCode();
		return ret;
	}

}
