/*
 * Manages one RabbitMQ client connection and a map of named channels opened on it. connect builds
 * a ConnectionFactory inside the action's secret context, so login, password and virtual host are
 * resolved there, and sets the connected flag only once a connection exists. The creating
 * getChannel needs an earlier connect, because it calls connect(false, ...), which throws when
 * nothing is open. That getChannel registers a channel under its name on first use; the other
 * operations look the channel up by name and fail if it was never created. close ends every
 * channel and the connection and resets the state, so a later connect opens a fresh connection.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.Messages;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMQPConnection {

	private final Logger logger=LogManager.getLogger(getClass());
	private Connection connection;
	private AMQPConnectionProperties jcp;

	/**
	 * Set only after newConnection returns and cleared by close; it is read and written inside
	 * synchronized methods.
	 */
	boolean connected;

	public AMQPConnection(AMQPConnectionProperties jcp) {
		this.jcp=jcp;
		
	}
	

	/**
	 * Delegates with connectIfNotConnected set to true, so it opens a connection when none exists
	 * and otherwise keeps the current one.
	 */
	public synchronized void connect(ActionCodeTypeI action) throws Exception {
		connect(true,action);
	}

	/**
	 * With connectIfNotConnected false and no connection, this throws instead of connecting. When
	 * already connected, both checks are skipped and the existing connection is reused unchanged.
	 */
	public synchronized void connect(boolean connectIfNotConnected,ActionCodeTypeI action) throws EngineExceptionI {
		if (!connected) {
			if (!connectIfNotConnected)
				throw new RuntimeException(Messages.getString("AMQP.ERROR_015")); //$NON-NLS-1$
		}

		if (!connected ) {
			final ConnectionFactory connectionFactory = new ConnectionFactory();
			// The factory is configured inside action.secret, so secret values are read and
			// decrypted through the ISecretContext; the statement's result is cast back to
			// Connection.
			connection=(Connection) action.secret(new ISecretStatement<Connection>() {
				
				@Override
				public Connection execute(ISecretContext context) throws Throwable {
					// Each optional setting is applied only when present, so absent values leave
					// the client library defaults in place.
					if (! jcp.getJmsLogin().isNull())
						connectionFactory.setUsername(jcp.getJmsLogin().getString(context));
					if (! jcp.getJmsPassword().isNull()) {
						
						connectionFactory.setPassword(jcp.getJmsPassword().decryptString(context));
						
					}
					if (jcp.getConnectionTimeout()!=null)
						connectionFactory.setConnectionTimeout(jcp.getConnectionTimeout());
					if (jcp.getHandShakeTimeout()!=null)
						connectionFactory.setHandshakeTimeout(jcp.getHandShakeTimeout());		

					if (! jcp.getVirtualHost().isNull())
						connectionFactory.setVirtualHost(jcp.getVirtualHost().getString(context));
					connectionFactory.setHost("localhost");
					return connectionFactory.newConnection(jcp.getAddresses(context));
				}
			});

			// If newConnection throws, this line is not reached, the flag stays false, and the
			// next connect tries again.
			connected = true;
		}
		
	}

	
	
	/**
	 * Maps a caller-chosen channel name to its channel; lookups go through the synchronized
	 * doGetChannel.
	 */
	Map<String,InnerChannel> channels=new  HashMap<String, AMQPConnection.InnerChannel>();
	/**
	 * Pairs a client channel with whether txSelect was applied to it, plus a one-permit semaphore
	 * that lockChannel and unlockChannel use as a mutex.
	 */
	class InnerChannel{
		Channel channel;
		boolean transac;
		public String locker;
		Semaphore semaphore=new Semaphore(1);
	}
	
	/**
	 * With exception true, an unknown name throws a message containing that name; with false it
	 * returns null, so the creating getChannel can tell that it must build the channel.
	 */
	private synchronized InnerChannel doGetChannel(String channelName,boolean excpetion) {
		AMQPUtils._assert(channelName!=null,Messages.getString("AMQP.ERROR_016")); //$NON-NLS-1$
		InnerChannel channel = channels.get(channelName);
		if (channel ==null &&excpetion)
			throw new RuntimeException(String.format(Messages.getString("AMQP.ERROR_017"),channelName)); //$NON-NLS-1$
		return channel;
	}
	
	public synchronized Channel getChannel(String channelName) {
		InnerChannel channel = doGetChannel(channelName,true);
		return channel.channel;
	}
	/**
	 * Not synchronized, so a thread waiting in acquire does not hold the object monitor and others
	 * can keep using the connection. With one permit, a second lock waits until unlockChannel
	 * releases it; releases are not matched to the caller.
	 */
	public  void lockChannel(String channelName) throws InterruptedException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.semaphore.acquire();
	}
	public  void unlockChannel(String channelName) {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.semaphore.release();
	}
	
	/**
	 * A positive value is passed to createChannel(int), which in the RabbitMQ client requests that
	 * channel number; zero or less lets the client choose. The value is ignored when the name
	 * already exists.
	 */
	public synchronized Channel getChannel(String channelName,int timeout,boolean transac,ActionCodeTypeI action) throws IOException, EngineExceptionI {
		connect(false,action);
		InnerChannel channel =doGetChannel(channelName,false);
		if (channel  == null) {
			channel = new InnerChannel();
			if (timeout >0)
				channel.channel = connection.createChannel(timeout);
			else
				channel.channel = connection.createChannel();
			// txSelect puts the channel into transaction mode, so its publishes and
			// acknowledgements take effect only on txCommit and are dropped by txRollback.
			if (transac)
				channel.channel.txSelect();
			channel.transac=transac;
			channels.put(channelName,channel);
		} 
		// A later request must repeat the original mode: creating "c1" transacted and then asking
		// for "c1" non-transacted throws instead of returning a channel in the wrong mode.
		if (channel.transac!=transac)
		throw new IOException(Messages.getString("AMQP.ERROR_018")); //$NON-NLS-1$
		return channel.channel;
	}
	public synchronized void qos(String channelName,int prefetchSize, int prefetchCount, boolean global) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.channel.basicQos(prefetchSize, prefetchCount, global);
	}
	

	/**
	 * Unlike commit(), this checks neither the transaction flag nor whether the channel is open.
	 */
	public synchronized void commit(String channelName) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.channel.txCommit();
	}
	/**
	 * Skips closed channels and channels never put in transaction mode, because the broker rejects
	 * txCommit on a channel without txSelect.
	 */
	public synchronized void commit() throws IOException {
		for (InnerChannel channel:channels.values()) {
			if (channel.channel.isOpen() &&channel.transac)
				channel.channel.txCommit();
		}
	}
	public synchronized void rollback() throws IOException {
		for (InnerChannel channel:channels.values()) {
			if (channel.channel.isOpen() &&channel.transac)
				channel.channel.txRollback();
		}
	}
	
	public synchronized void rollback(String channelName) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.channel.txRollback();
	}
	
	/**
	 * The entry stays in the map, so later lookups by this name return the closed channel; only
	 * close() clears the map.
	 */
	public synchronized void closeChannel(String channelName) throws IOException, TimeoutException {
		InnerChannel channel = doGetChannel(channelName,true);
		if (channel.channel.isOpen())
			channel.channel.close();
	}
	
	/**
	 * An IOException from one channel is logged and the loop continues, so the remaining channels
	 * are still closed; a TimeoutException propagates. The map and flag are reset before the
	 * connection closes, so the object counts as disconnected even if that final close throws.
	 */
	public synchronized void close() throws IOException, TimeoutException {
		for (InnerChannel channel:channels.values()) {
			try {
				if (channel.channel.isOpen())
					channel.channel.close();
				
			} catch (IOException e) {
				logger.warn("exception while close", e);
			}

		}
		channels.clear();
		connected = false;
		// The connection is null when connect never succeeded.
		if (connection!=null && connection.isOpen())
			connection.close();
	}
	/**
	 * Declares the exchange as non-internal and with no extra arguments.
	 */
	public synchronized void declareExchange(String channelName,String exchangeName,String exchangeDeclareType,boolean exchangeDeclareDurable,boolean exchangeDeclareAutoDelete) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.channel.exchangeDeclare(exchangeName, exchangeDeclareType, exchangeDeclareDurable,exchangeDeclareAutoDelete, false, null);
	}
	public synchronized void declareQueue(String channelName,String queueName,boolean queueDeclareDurable,boolean queueDeclareExclusive,boolean queueDeclareAutoDelete) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		channel.channel.queueDeclare(queueName, queueDeclareDurable, queueDeclareExclusive, queueDeclareAutoDelete, null);
	}
	/**
	 * A null routing key becomes the empty string. Headers are passed only when the map is
	 * non-empty, so an empty map binds exactly as if none were given.
	 */
	public synchronized void bindQueue(String channelName,String exchangeName,String queueName,String routingKey,Map<String, Object> headers) throws IOException {
		InnerChannel channel = doGetChannel(channelName,true);
		if (routingKey==null) {
			if (headers!=null && headers.size()>0)
				channel.channel.queueBind(queueName, exchangeName, "",headers);
			else
				channel.channel.queueBind(queueName, exchangeName, "");	
		}
		else {
			if (headers!=null && headers.size()>0)
				channel.channel.queueBind(queueName, exchangeName, routingKey,headers);
			else
				channel.channel.queueBind(queueName, exchangeName, routingKey);	
		}
		
	}
	/**
	 * Follows the same routing-key and headers rules as bindQueue, so an unbind with matching
	 * arguments reverses a binding made there.
	 */
	public void unBind(String amqpChannelName, String amqpExchangeName, String amqpQueueName, String routingKey,
			Map<String, Object> headers) throws IOException {
		InnerChannel channel = doGetChannel(amqpChannelName,true);
		if (routingKey!=null)	 {
			if (headers!=null && headers.size()>0)
				channel.channel.queueUnbind(amqpQueueName, amqpExchangeName, routingKey,headers);
			else
				channel.channel.queueUnbind(amqpQueueName, amqpExchangeName, routingKey);
			
		}
		else {
			if (headers!=null && headers.size()>0)
				channel.channel.queueUnbind(amqpQueueName, amqpExchangeName, "",headers);
			else
				channel.channel.queueUnbind(amqpQueueName, amqpExchangeName, "");
		}
	}


	/**
	 * Uses the client's plain queueDelete, with no checks on whether the queue is unused or empty.
	 */
	public void deleteQueue(String amqpChannelName, String amqpQueueName) throws IOException {
		InnerChannel channel = doGetChannel(amqpChannelName,true);
		channel.channel.queueDelete(amqpQueueName);
		
	}


	public void deleteExchange(String amqpChannelName, String amqpExchangeName) throws IOException {
		InnerChannel channel = doGetChannel(amqpChannelName,true);
		channel.channel.exchangeDelete(amqpExchangeName);
		
	}

}
