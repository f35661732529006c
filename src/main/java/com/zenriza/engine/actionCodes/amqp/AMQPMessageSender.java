package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.actionCodes.Messages;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class AMQPMessageSender {

	public enum TypeParameter{
		LONG,
		BOOLEAN,
		INT,
		OBJECT,
		STRING,
		DOUBLE,
		FLOAT,
		BYTE,
		SHORT 
	}	

	/**
	 * @param channelName the channelName to set
	 */
	public void setChannelName(final String channelName) {
		this.channelName = channelName;
	}

	/**
	 * @param queueName the queueName to set
	 */
	public void setQueueName(final String queueName) {
		this.queueName = queueName;
	}
	/**
	 * @param routingKey the routingKey to set
	 */
	public void setRoutingKey(final String routingKey) {
		this.routingKey = routingKey;
	}
	String channelName;
	String queueName=null;
	String routingKey=null;
	String exchangeName=null;
	boolean confirms;

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param contentEncoding the contentEncoding to set
	 */
	public void setContentEncoding(final String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(final Date timestamp) {
		this.timestamp = timestamp;
	}



	/**
	 * @param appId the appId to set
	 */
	public void setAppId(final String appId) {
		this.appId = appId;
	}

	/**
	 * @param replyTo the replyTo to set
	 */
	public void setReplyTo(final String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}
	String contentType;
	String contentEncoding;
	Integer deliveryMode;
	Integer priority;
	Date timestamp;
	String expirationPeriod;
	String appId;
	String replyTo;
	String messageId;

	public void setConfirms(final boolean confirms){
		this.confirms=confirms;
	}

	/**
	 * Headers persist across sends. Setting the same name again replaces the earlier value.
	 */
	Map<String,Object> header = new HashMap<String,Object>();
	/**
	 * Adds a header sent with the message.
	 * @param pArgName
	 * @param pArgValue
	 */
	public void setHeader(final String pArgName, final Object pArgValue){
		this.header.put(pArgName, pArgValue);
	}

	public synchronized void send(final AMQPConnection connection, final byte[] msg)
			throws IOException, TimeoutException, InterruptedException {

		AMQPUtils._assert(channelName!=null, Messages.getString("AMQP.ERROR_016"));
		// Each send needs exactly one target: a queue or an exchange. A routing key is allowed
		// only together with an exchange.
		if(queueName!=null && exchangeName!=null){
			throw new IOException(Messages.getString("AMQP.ERROR_011"));
		}
		if(routingKey!=null && queueName!=null){
			throw new IOException(Messages.getString("AMQP.ERROR_012"));
		}
		if(queueName==null && exchangeName==null){
			throw new IOException(Messages.getString("AMQP.ERROR_030"));
		}

		AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
		if(replyTo!=null) builder.replyTo(replyTo);
		if(messageId!=null) builder.messageId(messageId);

		if(appId!=null) builder.appId(appId);
		if(contentEncoding!=null) builder.contentEncoding(contentEncoding);
		if(contentType!=null) builder.contentType(contentType);

		// The headers map is attached only when it holds at least one entry.
		if(header.size()>0) builder.headers(header);
		if(timestamp!=null) builder.timestamp(timestamp);
		if(expirationPeriod!=null) builder.expiration(expirationPeriod);

		if(deliveryMode!=null) builder.deliveryMode(deliveryMode);
		if(priority!=null) builder.priority(priority);

		AMQP.BasicProperties prop = builder.build();

		Channel channel = connection.getChannel(channelName);
		// Confirm mode is enabled on the channel before publishing, so that the publish below can
		// be confirmed.
		if(confirms){
			channel.confirmSelect();
		}
		if(queueName!=null){
			// A queue target is published through the default exchange "", using the queue name as
			// the routing key.
			channel.basicPublish("",queueName, prop, msg);
		}
		else if(routingKey!=null){
			channel.basicPublish(exchangeName,routingKey, prop, msg);
		}else{
			// An exchange with no routing key is published with an empty key.
			channel.basicPublish(exchangeName,"", prop, msg); 
		}

		if(confirms){
			// Blocks until the broker confirms. It throws if the broker rejects the message or the
			// wait fails.
			channel.waitForConfirmsOrDie();
		}
	}

	/**
	 * @param expirationPeriod the expirationPeriod to set
	 */
	public void setExpirationPeriod(final String expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}

	/**
	 * @param exchangeName the exchangeName to set
	 */
	public void setExchangeName(final String exchangeName) {
		this.exchangeName = exchangeName;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(final Integer priority) {
		this.priority = priority;
	}

}
