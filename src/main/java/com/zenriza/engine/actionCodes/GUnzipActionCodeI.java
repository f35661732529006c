/*
 * Decompresses one gzip file with Ant's GUnzip task. prepare reads the source file and destination
 * from bound parameters and rejects the run when either is missing. executeSimpleCode then
 * optionally opens a JDBC connection and makes sure the file table exists, builds a fresh GUnzip
 * bound to the Ant project, and runs it. Ant BuildException failures are published to
 * CORE_RET_MESS and rethrown as EngineExceptionI.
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
import org.apache.tools.ant.taskdefs.GUnzip;


public class GUnzipActionCodeI extends AntActionCodeTypeI  {

	public GUnzipActionCodeI() {
		actionCodeName="GUnzip File Class";
		actionClassName = "GUnzipActionCodeI"; 
		bNullCodeAllowed = true;
	}

	GUnzip antUnzipManager;
	String sFromFile = null;
	String sToDir = null;
	

	public int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;
		debugLog(Messages.getString("GUnzipActionCodeI.1"), Messages.getString("GUnzipActionCodeI.0"), 3, "DEBUG");
		setStandardConnectionParameters(rSet);
		sFromFile = getLocalStringBindedParameter(rSet,"GUNZIP_FROM_FILE", null);
		// The GUNZIP_TO_FILE value is held as the destination passed to setDest; Ant's GUnzip
		// accepts either a target file or a directory there.
		sToDir = getLocalStringBindedParameter(rSet,"GUNZIP_TO_FILE", null);
		
		if ((sFromFile==null)||(sToDir==null)){
			publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + Messages.getString("GUnzipActionCodeI.2"), "String", false);
			throw new EngineExceptionI(Messages.getString("GUnzipActionCodeI.3"));
		}
		debugLog(Messages.getString("GUnzipActionCodeI.4"), Messages.getString("GUnzipActionCodeI.5"), 3, "DEBUG");
		return ret;
	}

	

	public int prepareSimpleExecuteCode() throws EngineExceptionI
	{
		return this.prepare(null);
	}

	
	
	public int executeSimpleCode() throws EngineExceptionI{
		int ret=0;
		// A new task is built on each run, so settings from an earlier run are not carried over;
		// its project must be set before execute.
		this.antUnzipManager = new GUnzip();
		antUnzipManager.setProject(this.project);

		// Only when a connection name is set is the JDBC connection opened, the file table created
		// if missing, and isRdbmsLinked set.
		if((this.connectionName != null) && (!this.connectionName.equals("")))
		{
			debugLog("executeSimpleCode", Messages.getString("GUnzipActionCodeI.6") + this.connectionName, 3, "DEBUG");
			this.jdbcConnection = setConnection(this.connectionName,this.sqlTransName,this.sqlTransType);
			// creation de la table des transfert de fichier
			if (!existsFileTable()){
				debugLog("executeSimpleCode", Messages.getString("GUnzipActionCodeI.7"), 3, "DEBUG");
				createFileTable();
			}
			isRdbmsLinked=true;
		}

		try{
				
			this.antUnzipManager.setSrc(new File(sFromFile));
			this.antUnzipManager.setDest(new File(sToDir));
		
			this.antUnzipManager.execute();
		}catch(BuildException e){
			publishVariable(VariableType.CORE_RET_MESS.getName(),   this.actionClassName + "=>executeSimpleCode : " + e.getMessage(), "String", false);
			throw new EngineExceptionI(e);
		}
		
		return ret;
	}


	/**
	 * Handles one source row: prepare with that row, then run the decompression. It always returns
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
