/*
 * Writes each consumed AMQP message body to its own file in receiveDirectory, then passes the
 * delivery on to an optional caller listener. receive checks the directory and hands the parent
 * receive loop a wrapping listener. For each delivery, that listener builds the file name from
 * fileMask by replacing [NAME] tokens with delivery values from AMQPUtils.getStringProperty. It
 * then writes the body, updates fileSize, and calls the caller's listener only after the file is
 * closed. receiveDirectory must be set before receive is called.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.actionCodes.Messages;
import com.rabbitmq.client.Delivery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMQPFileReceiver extends AMQPMessageReceiver{

	private final Logger logger = LogManager.getLogger(this.getClass());
	
	String receiveDirectory;
	/**
	 * @param receiveDirectory the receiveDirectory to set
	 */
	public void setReceiveDirectory(String receiveDirectory) {
		this.receiveDirectory = receiveDirectory;
	}

	/**
	 * @param fileMask the fileMask to set
	 */
	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}

	/**
	 * With this default mask, message number 0 is written to "0.data", number 1 to "1.data", and
	 * so on.
	 */
	String fileMask = "["+AMQPUtils.AMQPProperty.AMQP_MESSAGE_NUMBER.name()+"].data";


	/**
	 * Every delivery overwrites this value, so after receive it holds the body length of the last
	 * file written.
	 */
	private int fileSize;

	public int getFileSize(){
		return this.fileSize;
	}


	@Override
	public void receive(AMQPConnection connection, DeliveryListener listener) throws IOException,
	InterruptedException, TimeoutException {
		// The directory is checked before any message is consumed.
		File directory = new File(receiveDirectory);
		if(!directory.exists()){
			throw new IOException(String.format(Messages.getString("AMQP.ERROR_019"),receiveDirectory));
		}
		if(directory.isFile()){
			throw new IOException(String.format(Messages.getString("AMQP.ERROR_020"),receiveDirectory));
		}
		super.receive(connection, new DeliveryListener() {

			@Override
			public void handle(final Delivery delivery, final int messageNumber)
					throws IOException {
				File directory = new File(receiveDirectory);
				String fileName = getFileName(delivery, fileMask, messageNumber);
				File file = new File(directory,fileName);
				// Both paths are made canonical, so a substituted value such as "../x" cannot
				// place the file outside receiveDirectory; such a name fails the delivery.
				if(!file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())){
					throw new IOException(String.format("File name %s resolves outside of directory %s", fileName, receiveDirectory));
				}
				FileOutputStream fos = null;
				try {
					// An existing file with the same name is overwritten.
					fos =new FileOutputStream(file);
					byte[] body = delivery.getBody();
					fileSize=body.length;
					AMQPUtils.byteToOutputStream(body, fos, false);
				} catch (FileNotFoundException e) {
					throw new IOException(e.getMessage());
				}finally{
					if(fos!=null){
						try {
							fos.close();
						} catch (IOException e) {
							logger.warn("exception while closing",e);
						}					
					}
				}
				// Outside the close's catch, so an error of the caller's listener fails the receive
				// and leaves the delivery unacknowledged.
				if(listener!=null){
					listener.handle(delivery, messageNumber);
				}
			}
		});	 
	}


	private static String getFileName(final Delivery delivery, final String fileMask,
			final int number) throws UnsupportedEncodingException {
		// replaces each [PROPERTY] token of the mask by the matching delivery value
		Pattern pattern = Pattern.compile("(\\[[A-Za-z0-9\\_]+\\])");
		Matcher matcher = pattern.matcher(fileMask);
		int last = 0;
		String ret="";
		// Trace for mask "m_[AMQP_ROUTING_KEY]_[AMQP_MESSAGE_NUMBER].data", routing key "orders"
		// and number 3: "m_" is copied, "orders" added, "_" copied and "3" added, then ".data" is
		// appended after the loop, giving "m_orders_3.data".
		while (matcher.find()) { 
			String word = matcher.group(1);
			if (word != null) {
				if(matcher.start(1)>last)
					ret = ret+fileMask.substring(last,matcher.start(1));
				ret = ret + replaceWord(delivery, word, number);
				last=matcher.end(1);
			}
		} 
		if(last<fileMask.length()){
			ret = ret+fileMask.substring(last);
		}
		return ret;
	}


	private static String replaceWord(final Delivery delivery, final String word,
			final int number) throws UnsupportedEncodingException {
		// Strips the surrounding brackets, so "[AMQP_TYPE]" becomes "AMQP_TYPE"; a null value
		// returned from here is concatenated as the text "null".
		String localWord = word.substring(1,word.length()-1);
		if(delivery!=null){
			return AMQPUtils.getStringProperty(delivery, localWord, number);
		}else{
			return null;
		}
	}
}
