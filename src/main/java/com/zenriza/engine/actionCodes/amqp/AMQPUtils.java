/*
 * Static helpers used by the AMQP sender and receiver classes. They include an assertion that
 * throws an unchecked exception, readers that load a stream or file fully into a byte array, and a
 * writer for a message body. getStringProperty resolves a property name against a delivery, and
 * AMQPProperty lists the names it recognises, each paired with an SQL type label.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.actionCodes.Messages;
import com.rabbitmq.client.Delivery;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AMQPUtils {

	public static void _assert(final boolean condition, final String message) {
		// Throws RuntimeException, so callers need not declare it; the messages come from the
		// Messages bundle.
		if(!condition) throw new RuntimeException(message);
	}

	/**
	 * @param myStream
	 * @return
	 * @throws IOException 
	 */
	public static byte[] inputStreamToByteArray(final InputStream myStream) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(myStream);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole stream is held in memory, so the size of a file that can be sent is
			// bounded by available heap.
			IOUtils.copy(bis, baos);
			return baos.toByteArray();
		} finally {
			if(bis!=null){
				bis.close();
			}
		}
	}

	public static byte[] fileToByteArray(final File sourceFile) throws IOException {

		File file = sourceFile;

		// A missing path and a directory are rejected with different messages, each with the path
		// appended.
		if(!sourceFile.exists()){
			throw new IOException(Messages.getString("AMQP.ERROR_031")+file);
		}
		if(!sourceFile.isFile()){
			throw new IOException(Messages.getString("AMQP.ERROR_032")+file);
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file) ;
			return inputStreamToByteArray(new FileInputStream(file));
		} finally {
			if(is!=null){
				is.close();
			}
		}
	}

	public static void byteToOutputStream(final byte[] body, final FileOutputStream fos, boolean flush) throws IOException {
		fos.write(body);
	}

	public static String getStringProperty(final Delivery delivery, final String name, final int number) throws UnsupportedEncodingException  {
		// Names starting with "AMQP_" must match an AMQPProperty constant exactly, or valueOf
		// throws IllegalArgumentException; any other name is looked up in the message headers.
		if(name.startsWith("AMQP_")){
			AMQPProperty property=AMQPProperty.valueOf(name);
			switch (property) {
			case AMQP_ROUTING_KEY:
				return delivery.getEnvelope().getRoutingKey();
			case AMQP_STRING_CONTENT:
				// The body is decoded with the message's own content encoding when it has one,
				// otherwise with the platform default charset; an encoding name Java does not know
				// throws UnsupportedEncodingException.
				if(delivery.getProperties().getContentEncoding()!=null){
					return new String(delivery.getBody(),delivery.getProperties().getContentEncoding());
				}else{
					return new String(delivery.getBody());
				}
			case AMQP_DELIVERY_TAG:
				return String.valueOf( delivery.getEnvelope().getDeliveryTag() );
			case AMQP_EXCHANGE_NAME:
				return delivery.getEnvelope().getExchange();
			case AMQP_MESSAGE_ID:
				return delivery.getProperties().getMessageId();
			case AMQP_CORRELATION_ID:
				return  delivery.getProperties().getCorrelationId();
			case AMQP_EXPIRATION:
				return  delivery.getProperties().getExpiration();
			case AMQP_APP_ID:
				return  delivery.getProperties().getAppId();
			case AMQP_CLASS_NAME:
				return  delivery.getProperties().getClassName();
			case AMQP_CLUSTER_ID:
				return  delivery.getProperties().getClusterId();
			case AMQP_CONTENT_ENCODING:
				return  delivery.getProperties().getContentEncoding();
			case AMQP_CONTENT_TYPE:
				return  delivery.getProperties().getContentType();
			case AMQP_REPLY_TO:
				return  delivery.getProperties().getReplyTo();
			case AMQP_TYPE:
				return  delivery.getProperties().getType();
			case AMQP_USER_ID:
				return  delivery.getProperties().getUserId();
			case AMQP_BODY_SIZE:
				return  String.valueOf(delivery.getProperties().getBodySize());
			// Optional fields return null when the property is absent instead of failing.
			case AMQP_TIMESTAMP:
				if(delivery.getProperties().getTimestamp()!=null){
					return  delivery.getProperties().getTimestamp().toString();
				}
				return null;
			case AMQP_DELIVERY_MODE:
				if(delivery.getProperties().getDeliveryMode()!=null){
					return delivery.getProperties().getDeliveryMode().toString();
				}
				return null;
			// This value is not read from the delivery; it is the count passed in by the receive
			// loop, starting at 0.
			case AMQP_MESSAGE_NUMBER:
				return  String.valueOf(number);
			case AMQP_PRIORITY:
				if(delivery.getProperties().getPriority()!=null){
					return  delivery.getProperties().getPriority().toString();
				}
				return null;
			default:
				break;
			}
		}else{
			// A header value is turned into text with toString; a missing header map or key yields
			// null.
			Map<String, Object> headers = delivery.getProperties().getHeaders();
			if(headers!=null){
				Object o = headers.get(name);
				if(o!=null){
					return o.toString();
				}
			}
		}
		return null;
	}

	public enum AMQPProperty {
		AMQP_ROUTING_KEY("VARCHAR"),
		AMQP_STRING_CONTENT("VARCHAR"),
		AMQP_DELIVERY_TAG("BIGINT"),
		AMQP_EXCHANGE_NAME("VARCHAR"),
		AMQP_MESSAGE_ID("VARCHAR"),
		AMQP_CORRELATION_ID("VARCHAR"),
		AMQP_EXPIRATION("VARCHAR"),
		AMQP_APP_ID("VARCHAR"),
		AMQP_CLASS_NAME("VARCHAR"),
		AMQP_CLUSTER_ID("VARCHAR"),
		AMQP_CONTENT_ENCODING("VARCHAR"),
		AMQP_CONTENT_TYPE("VARCHAR"),
		AMQP_REPLY_TO("VARCHAR"),
		AMQP_TYPE("VARCHAR"),
		AMQP_USER_ID("VARCHAR"),
		AMQP_BODY_SIZE("BIGINT"),
		AMQP_TIMESTAMP("DATE"),
		AMQP_DELIVERY_MODE("INTEGER"),
		AMQP_PRIORITY("INTEGER"),
		AMQP_MESSAGE_NUMBER("BIGINT"),		
		;
		/**
		 * Holds one SQL type label per property, such as "BIGINT" for AMQP_DELIVERY_TAG; only
		 * getSqlType reads it here.
		 */
		private String sqlType;

		public String getSqlType(){
			return this.sqlType;
		}

		private AMQPProperty(final String sqlType){
			this.sqlType=sqlType;
		}
	}

}
