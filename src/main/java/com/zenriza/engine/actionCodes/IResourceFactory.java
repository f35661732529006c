/*
 * Builds IResource instances over either a file on disk or an in-memory string, so callers can
 * read both through one interface. The private constructor leaves the two static of methods as the
 * only way to obtain them.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.XmlToJdbcActionCodeI.IResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class IResourceFactory {
	private IResourceFactory(){}
	
	static IResource of(File f){
		return new FileResource(f);
	}
	
	static IResource of(String content){
		return new StringResource(content);
	}
	
	static class FileResource implements IResource{
		File file;
		private FileResource(File f){
			this.file = f;
		}
	

		@Override
		public File getFile() {
			return this.file;
		}

		/**
		 * Opens a new stream on every call; the caller owns that stream and must close it.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(this.file);
		}

		@Override
		public long getLength() {
			return this.file.length();
		}

	}
	
	static class StringResource implements IResource{

		String inputContent;

		private StringResource(String  inputContent){
			this.inputContent = inputContent;
		}



		/**
		 * String content has no backing file, so callers must be ready for a null here.
		 */
		@Override
		public File getFile() {
			return null;
		}

		/**
		 * Encodes the content as UTF-8 into a fresh stream on each call.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(inputContent.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public long getLength() {
			return this.inputContent.length();
		}
		
	}


}
