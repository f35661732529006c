package com.stambia.jdbc.driver.file;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A statement of the file driver: the folder of its connection and the layout of the file it
 * reads (see {@link FileMetadata}).
 */
public class FileDriverStatement {

	private final File directory;
	private final Connection connection;
	private FileMetadata metadata;

	FileDriverStatement(File directory, Connection connection) {
		this.directory = directory;
		this.connection = connection;
	}

	/** The layout of the file, as FileMetadata text. */
	public void setMetadata(String metadataXml) throws SQLException {
		this.metadata = FileMetadata.parse(metadataXml);
	}

	public FileMetadata getMetadata() {
		return metadata;
	}

	/** The file named by the metadata, in the connection's folder unless absolute. */
	public File getFile() throws SQLException {
		if (metadata == null || metadata.fileName == null) {
			throw new SQLException("The file metadata names no file"); //$NON-NLS-1$
		}
		File f = new File(metadata.fileName);
		return f.isAbsolute() ? f : new File(directory, metadata.fileName);
	}

	Connection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		return "FileDriverStatement on " + directory; //$NON-NLS-1$
	}
}
