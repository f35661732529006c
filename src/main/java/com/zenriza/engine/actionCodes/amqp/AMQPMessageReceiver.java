/*
 * Consumes messages from queueName on a named channel, hands each one to a DeliveryListener with a
 * zero-based message number, and acknowledges it afterwards. receive stops after pMaxMessageCount
 * messages (with -1 it never stops by count) or when a wait times out, then cancels the consumer.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.actionCodes.Messages;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class AMQPMessageReceiver {

	String channelName;

	/**
	 * @param channelName the channelName to set
	 */
	public void setChannelName(final String channelName) {
		this.channelName = channelName;
	}

	public String queueName;
	boolean autoAck = false;

	/**
	 * Left at 0, the loop ends at once and no message is read; setMessageNumber must set a
	 * positive count or -1.
	 */
	private int pMaxMessageCount;
	private int receiveTimeout;

	/**
	 * @param receiveTimeout the receiveTimeout to set
	 */
	public void setReceiveTimeout(final int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public void clear() {

	}

	public void setMessageNumber(int maxMessageCount){
		this.pMaxMessageCount=maxMessageCount;
	}

	public interface DeliveryListener{
		void handle(Delivery delivery, int messageNumber) throws IOException;
	}

	public void receive(final AMQPConnection conn, final DeliveryListener listener) throws InterruptedException, IOException, TimeoutException{
		AMQPUtils._assert(null!=listener, Messages.getString("AMQP.ERROR_025"));
		AMQPUtils._assert(channelName!=null, Messages.getString("AMQP.ERROR_016"));
		Channel channel = conn.getChannel(this.channelName);
		QueueingConsumer qc = new QueueingConsumer(channel);
		String consumerTag = channel.basicConsume(queueName, autoAck, qc);

		int messageCount=0;
		boolean timeoutOccured = false;

		while((pMaxMessageCount==-1 || messageCount<pMaxMessageCount)&&!timeoutOccured){

			if(Thread.interrupted()){
				throw new InterruptedException();
			}

			Delivery delivery=null;
			// A positive value waits that long for each message; zero or less blocks until a
			// message arrives.
			if(receiveTimeout>0){
				delivery = qc.nextDelivery(receiveTimeout);
			}else if(receiveTimeout<=0){
				delivery = qc.nextDelivery();
			}

			// A null delivery ends the loop as a timeout, not as an error.
			if(delivery==null){
				timeoutOccured=true;
			}else{
				final Delivery deliveryFinal = delivery;
				final int messageCountFinal = messageCount;
				listener.handle(deliveryFinal, messageCountFinal);

				// The ack comes after the listener returns, so a listener exception leaves the
				// message unacknowledged.
				if(!autoAck){
					channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
				}
				messageCount++;
			}

		}
		channel.basicCancel(consumerTag);

		if(Thread.interrupted()){
			throw new InterruptedException();
		}
	}

}
