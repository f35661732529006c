package com.zenriza.engine.actionCodes.jms;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

/**
 * Message receiver can receive JMS messages from a JMS session from a JMS
 * destination.
 * 
 *  
 */
public class JMSMessageReceiver {

	List<JMSMessageListener>	listeners = Collections.synchronizedList(new ArrayList<JMSMessageListener>());

	String						sessionName;
	String						destinationName;
	String						subscriberName;

	public void addListener(JMSMessageListener listener) {
		listeners.add(listener);
	}
	public void removeListener(JMSMessageListener listener) {
		listeners.remove(listener);
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}
	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}
	public void setMessageNumber(int pMaxMessageCount) {
		this.pMaxMessageCount = pMaxMessageCount;
	}
	public void setTimeout(int pTimeout) {
		this.pTimeout = pTimeout;
	}
	public void setNoLocal(boolean noLocal) {
		this.noLocal = noLocal;
	}

	String				messageSelector	= null;
	/**
	 * -1 means no limit on the number of messages.
	 */
	int					pMaxMessageCount = -1;
	/**
	 * A value above 0 waits that many milliseconds, -1 blocks until a message arrives, and any
	 * other value does not wait.
	 */
	int					pTimeout = 0;
	boolean				noLocal	= false;

	MessageConsumer		consumer;

	/**
	 * This method starts the message receiving from a JMS session and
	 * destination.
	 * 
	 * @throws JMSException
	 * @throws NamingException
	 * @throws InterruptedException
	 */
	public void receive(JMSConnection conn) throws JMSException, NamingException, InterruptedException {
		try {
			JMSConnection.SessionInfo	si = conn.getSessionInfo(sessionName);
			int 		aknowledgeMode = si.session.getAcknowledgeMode();
			consumer    =  conn.createMessageConsumer(sessionName, destinationName, subscriberName, messageSelector, noLocal);
			int		messageCount = 0;
			boolean timeoutOccured = false;
			// Stops at the message limit or at the first null receive, which is a timeout, or an
			// empty destination when not waiting.
			while ((pMaxMessageCount == -1 || messageCount < pMaxMessageCount) && !timeoutOccured) {
				if(Thread.interrupted()) {
					throw new InterruptedException();
				}
				Message message = null;
				if (pTimeout > 0) {
					message = consumer.receive(pTimeout);
				} else if (pTimeout == -1) {
					message = consumer.receive();
				} else {
					message = consumer.receiveNoWait();
				}
				if (message == null) {
					timeoutOccured = true;
					continue;
				}
				// In client acknowledge mode, the last message is kept on the session info so it
				// can be acknowledged later. Under JMS, acknowledging it also covers the earlier
				// messages of that session.
				if(aknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
					si.setLastReceiveMessage(message);
				}
				this.fireMessageEvent(message, messageCount++);
			}
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}
		} finally {
			// The consumer is closed even on an exception or interrupt, and dropped from the
			// session so a later receive on the same destination can open one again.
			closeMessageConsumer();
			conn.closeMessageConsumer(sessionName, destinationName, subscriberName);
		}
	}

	/**
	 * Fires a message event.
	 * @param message JMS Message
	 * @param count	The number which the message was received.
	 * @throws JMSException
	 */
	private void fireMessageEvent(Message message, int count) throws JMSException {
		// Collections.synchronizedList requires holding its lock while iterating. Adding or
		// removing a listener waits until delivery finishes.
		synchronized (this.listeners) {
			for (JMSMessageListener listener : this.listeners) {
				listener.onMessage(message, count);
			}
		}
	}
	public void closeMessageConsumer() throws JMSException {
		if(consumer != null) {
			consumer.close();
		}
	}

	/**
	 * Drops the consumer reference without closing it.
	 */
	public void clear() {
		listeners.clear();
		consumer = null;
	}

}
