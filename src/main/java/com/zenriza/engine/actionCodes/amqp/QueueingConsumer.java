package com.zenriza.engine.actionCodes.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Consumer that queues its deliveries so a caller can take them one at a time. A shutdown or a
 * cancel of the consumer is queued too, and makes the waiting or next call throw.
 */
class QueueingConsumer extends DefaultConsumer {

	private static final Delivery POISON = new Delivery(null, null, null);

	private final BlockingQueue<Delivery> queue = new LinkedBlockingQueue<>();
	private volatile ShutdownSignalException shutdown;
	private volatile ConsumerCancelledException cancelled;

	QueueingConsumer(Channel ch) {
		super(ch);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		queue.add(new Delivery(envelope, properties, body));
	}

	@Override
	public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
		shutdown = sig;
		queue.add(POISON);
	}

	@Override
	public void handleCancel(String consumerTag) {
		cancelled = new ConsumerCancelledException();
		queue.add(POISON);
	}

	/**
	 * Blocks until a delivery arrives.
	 */
	Delivery nextDelivery() throws InterruptedException {
		return handle(queue.take());
	}

	/**
	 * Waits at most timeoutMs milliseconds; null on timeout.
	 */
	Delivery nextDelivery(long timeoutMs) throws InterruptedException {
		return handle(queue.poll(timeoutMs, TimeUnit.MILLISECONDS));
	}

	private Delivery handle(Delivery delivery) {
		if (delivery == POISON) {
			// keep the marker so later calls fail the same way
			queue.add(POISON);
			if (shutdown != null) {
				throw shutdown;
			}
			throw cancelled;
		}
		return delivery;
	}
}
