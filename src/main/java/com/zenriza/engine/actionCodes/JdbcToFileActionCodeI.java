/*
 * Unloads JDBC results to a file by reusing the unload flow of JdbcToXmlActionCodeI and replacing
 * its writer with FileWriterAPI, configured by three extra parameters.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.file.FileWriterAPI;
import com.zenriza.engine.actionCodes.xml.unload.AbstractXmlWriterAPI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.util.Map;

public class JdbcToFileActionCodeI extends JdbcToXmlActionCodeI {
	private String insertMetadata;
	private String fileMetadata;
	private String verifyLength;
	
	/** 
	 * overriding parent method prepare: reads the file specific parameters first
	 * @param rs
	 */
	public int prepare(ResultSet rs) throws EngineExceptionI {
		
		// The three file parameters are read before the parent's prepare runs. FILE_VERIFY_LENGTH
		// defaults to the string "true", and the other two have no default.
		insertMetadata = getLocalStringBindedParameter(rs, "INSERT_METADATA");
		fileMetadata = getLocalStringBindedParameter(rs, "FILE_METADATA");
		verifyLength = getLocalStringBindedParameter(rs, "FILE_VERIFY_LENGTH","true");
		
		return super.prepare(rs);
	}

	protected AbstractXmlWriterAPI createWriter(String encoding, boolean writeXmlDeclaration, String xmlVersion,
			String xmlOutPutFactoryClassName, String xmlOutPutFactoryModule, File outFile,
			Map<String, Object> properties) {
		// The output-factory arguments and the properties map are not passed on; commit,
		// noDataBehaviour and fileAlreadyExistsBehaviour come from the parent's state.
		return new FileWriterAPI(commit, encoding, writeXmlDeclaration, xmlVersion, outFile, this, insertMetadata,
				fileMetadata, verifyLength,noDataBehaviour,fileAlreadyExistsBehaviour);

	}
}
