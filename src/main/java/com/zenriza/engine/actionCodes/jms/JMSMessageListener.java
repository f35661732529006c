/*
 * Callback that receives each message with its zero-based order number in the receive run.
 */
package com.zenriza.engine.actionCodes.jms;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public interface JMSMessageListener {
	void onMessage(Message message, int count) throws JMSException;
}
