/*
 * Publishes each regular file in a directory whose name matches a mask as one message, then lets
 * the caller delete the sent files or copy or move them elsewhere. send adds each published file
 * to sendFiles, and deleteSendFiles and copySentFiles act on that list and clear it afterwards.
 * Files therefore accumulate across sends until one of those two runs. The three methods are
 * synchronized because they share sendFiles.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.actionCodes.Messages;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMQPFileSender extends AMQPMessageSender {

	private final Logger logger = LogManager.getLogger(this.getClass());

	class MyFileFilter implements FilenameFilter{

		final String localMask;

		public MyFileFilter(final String pFileMask){ 
			// The mask is converted by StringOperations.replaceWildChars and then used as a
			// regular expression with String.matches, which must match the whole file name.
			this.localMask = StringOperations.replaceWildChars(pFileMask);
		}

		@Override
		public boolean accept(final File pDir, final String pFileName) {
			return pFileName.matches(localMask);
		}
	}

	String sendDirectory;
	/**
	 * @param sendDirectory the sendDirectory to set
	 */
	public void setSendDirectory(final String sendDirectory) {
		this.sendDirectory = sendDirectory;
	}

	/**
	 * @param fileMask the fileMask to set
	 */
	public void setFileMask(final String fileMask) {
		this.fileMask = fileMask;
	}

	String fileMask;
	List<File> sendFiles = new ArrayList<File>();

	public synchronized void deleteSendFiles(){
		for (File file : sendFiles) {
			// A failed delete is only logged at debug level; the file stays on disk but is still
			// dropped from the list.
			if(!file.delete()){
				this.logger.debug("Could not delete file {}",file.getAbsolutePath());
			}
		}
		sendFiles.clear();
	}

	public synchronized void send(final AMQPConnection connection) throws IOException, InterruptedException, TimeoutException {
		AMQPUtils._assert(this.sendDirectory != null, Messages.getString("AMQP.ERROR_021"));
		AMQPUtils._assert(this.fileMask != null, Messages.getString("AMQP.ERROR_022"));
		File directory = new File(this.sendDirectory);
		if(!directory.exists()){
			throw new IOException(String.format(Messages.getString("AMQP.ERROR_019"),this.sendDirectory));
		}
		if(directory.isFile()){
			throw new IOException(String.format(Messages.getString("AMQP.ERROR_020"),this.sendDirectory));
		}
		File[] files = directory.listFiles(new MyFileFilter(this.fileMask));
		for (File sourceFile : files) {
			// Interruption is checked between files, so files published before
			// InterruptedException is thrown remain in sendFiles.
			if(Thread.interrupted()){
				throw new InterruptedException();
			}
			if(sourceFile.isFile()){
				InputStream in = null;
				try {
					in=new FileInputStream(sourceFile);
					send(connection, AMQPUtils.fileToByteArray(sourceFile));
					// A file is recorded only after its message is published, so a failing publish
					// leaves it out of the list.
					sendFiles.add(sourceFile);
				} finally {
					if(in!=null){
						in.close();
					}
				}
			}
		}
		if(Thread.interrupted()){
			throw new InterruptedException();
		}
	}

	public synchronized void copySentFiles(final String dir, final boolean move) throws IOException{
		File localDir = new File(dir);
		if(!localDir.exists()){
			localDir.mkdirs();
		}
		for (File file : sendFiles) {
			File dest = new File(localDir,file.getName());

			if(move){
				// The destination is deleted first so that renameTo can replace an existing file
				// with the same name.
				dest.delete();
				if(!file.renameTo(dest)){
					this.logger.debug("Could not move file {}",file.getAbsolutePath());
				}
			}else{
				try (final InputStream is = new FileInputStream(file);

						final OutputStream os = new FileOutputStream(dest)) {
					IOUtils.copy(is, os);
				}
			}

		}
		sendFiles.clear();
	}

}
