/*
 * Holds one JMS connection obtained through JNDI, plus a map of named sessions that each keep
 * producers and consumers keyed by destination and the last message received for client
 * acknowledgement. connect must run first, since it creates both the naming context used for
 * destination lookups and the connection that sessions come from. createSession must precede any
 * producer, consumer, commit or acknowledge call on that name. Map changes happen inside methods
 * synchronized on the connection, while per-session transaction and acknowledge work locks on the
 * session's own lock object.
 */
package com.zenriza.engine.actionCodes.jms;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSConnection {

	private InitialContext initialContext;
	private Connection connection;
	private JMSConnectionProperties jcp;

	public JMSConnection(JMSConnectionProperties jcp) {
		this.jcp = jcp;
	}

	/**
	 * Runs inside the action's secret context, where the login and the decrypted password are
	 * obtained. Without a login, the factory's no-argument createConnection is used, and any
	 * failure, including a JNDI lookup error, is wrapped in EngineExceptionI.
	 */
	public synchronized void connect(ActionCodeTypeI action) throws EngineExceptionI {
		try {
			action.secret(new ISecretStatement<Object>() {
				@Override
				public Object execute(ISecretContext context) throws Throwable {

					initialContext = new InitialContext(jcp.getProperties());
					ConnectionFactory connectionFactory = (ConnectionFactory) initialContext
							.lookup(jcp.getConnectionFactoryName());
					if (jcp.getJmsLogin() == null) {
						connection = connectionFactory.createConnection(); // jakarta.jms.Connection
					} else {
						connection = connectionFactory.createConnection(jcp.getJmsLogin().getString(context),
								jcp.getJmsPassword().decryptString(context));
					}
					// JMS requires the client ID to be set before the connection is otherwise
					// used, so it comes before start.
					if (jcp.getJmsClientId() != null) {
						connection.setClientID(jcp.getJmsClientId());
					}
					connection.start();
					return null;
				}
			});
		} catch (Throwable e) {
			throw new EngineExceptionI(e);
		}
	}

	/**
	 * Resolves the name through the JNDI context built by connect, so it cannot work before
	 * connect has run.
	 */
	public Destination getDestination(String destinationName) throws NamingException {
		return (Destination) initialContext.lookup(destinationName);
	}

	Map<String, SessionInfo> sessions = new HashMap<String, SessionInfo>();

	public synchronized void createSession(String name, int sessionAcknowledgePolicy) throws JMSException {
		createSession(name, sessionAcknowledgePolicy, true);
	}

	/**
	 * A repeated name throws when throwErrorIfAlreadyExists is true. Otherwise an existing session
	 * with the same acknowledge mode is reused silently, and one with a different mode throws.
	 */
	public synchronized void createSession(String name, int sessionAcknowledgePolicy, boolean throwErrorIfAlreadyExists)
			throws JMSException {
		SessionInfo sessionInfo = sessions.get(name);
		if (sessionInfo != null && throwErrorIfAlreadyExists) {
			throw new JMSException(Messages.getString("JMSConnection.0") + name + Messages.getString("JMSConnection.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (sessionInfo != null) {
			if (sessionInfo.session.getAcknowledgeMode() != sessionAcknowledgePolicy) {
				throw new JMSException(Messages.getString("JMSConnection.2") + name //$NON-NLS-1$
						+ Messages.getString("JMSConnection.3")); //$NON-NLS-1$
			} else {
				// alors ok on ne fait rien car une session est déjà créé ?
				return;
			}

		}
		Session session = null;
		if (sessionAcknowledgePolicy == Session.SESSION_TRANSACTED) {
			session = connection.createSession(true, Session.SESSION_TRANSACTED);
			// If the provider did not honour the transacted request, the new session is closed
			// before failing so it is not left open.
			if (session.getAcknowledgeMode() != Session.SESSION_TRANSACTED) {
				session.close();
				throw new JMSException(Messages.getString("JMSConnection.4")); //$NON-NLS-1$
			}
		} else {
			session = connection.createSession(false, sessionAcknowledgePolicy);
		}
		SessionInfo si = new SessionInfo();
		si.session = session;
		sessions.put(name, si);
	}

	SessionInfo getSessionInfo(String sessionName) throws JMSException {
		return getSessionInfo(sessionName, true);
	}

	/**
	 * With the flag false, a missing name returns null instead of throwing the
	 * JMS_SESSION_NOT_EXISTS error.
	 */
	SessionInfo getSessionInfo(String sessionName, boolean throwErroIfNotExists) throws JMSException {
		SessionInfo sessionInfo = sessions.get(sessionName);
		if (sessionInfo == null && throwErroIfNotExists) {
			throw new JMSException(Messages.getString("JMSConnection.5") + sessionName //$NON-NLS-1$
					+ Messages.getString("JMSConnection.6"), "JMS_SESSION_NOT_EXISTS"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sessionInfo;

	}

	Session getSession(String sessionName) throws JMSException {
		SessionInfo sessionInfo = getSessionInfo(sessionName);
		return sessionInfo.session;
	}

	/**
	 * Holds per-session state. Its lock guards lastReceiveMessage and serialises commit, rollback,
	 * recover, acknowledge and close on this session.
	 */
	class SessionInfo {
		Map<String, MessageProducer> producers = new HashMap<>();
		Map<String, MessageConsumer> consumers = new HashMap<>();
		Session session;
		private Message lastReceiveMessage;

		/**
		 * Closes the session first, then each producer and consumer, and empties both maps.
		 */
		public void close() throws JMSException {
			session.close();
			for (Map.Entry<String, MessageProducer> destination : producers.entrySet()) {
				destination.getValue().close();
			}
			for (Map.Entry<String, MessageConsumer> destination : consumers.entrySet()) {
				destination.getValue().close();
			}
			producers.clear();
			consumers.clear();
			setLastReceiveMessage(null);
		}

		Object lock = new Object();

		public Message getLastReceiveMessage() {
			synchronized (lock) {
				return lastReceiveMessage;
			}
		}

		public void setLastReceiveMessage(Message lastReceiveMessage) {
			synchronized (lock) {
				this.lastReceiveMessage = lastReceiveMessage;
			}
		}

	}

	/**
	 * Consumers are keyed by destination plus subscriber, so one destination can have one plain
	 * consumer and one per durable subscriber, and a second request for the same key throws. For
	 * destination Q, a null subscriber gives the key "Q::SUBSCRIBER::null", distinct from the
	 * empty-subscriber key "Q::SUBSCRIBER::", though both create a plain consumer.
	 */
	public synchronized MessageConsumer createMessageConsumer(String sessionName, String destinationName,
			String subscriber, String messageSelector, boolean noLocal) throws JMSException, NamingException {

		SessionInfo sessionInfo = getSessionInfo(sessionName);

		MessageConsumer consumer = sessionInfo.consumers.get(destinationName + "::SUBSCRIBER::" + subscriber); //$NON-NLS-1$
		if (consumer == null) {
			Destination destination = getDestination(destinationName);
			MessageConsumer o = null;
			if (subscriber != null && !subscriber.isEmpty()) {
				// Durable subscriptions exist only on topics, so a queue given a subscriber name
				// is rejected.
				if (!(destination instanceof Topic)) {
					throw new JMSException(Messages.getString("JMSConnection.7")); //$NON-NLS-1$
				}
				o = sessionInfo.session.createDurableSubscriber((Topic) destination, subscriber, messageSelector,
						noLocal);
			} else {
				o = sessionInfo.session.createConsumer(destination, messageSelector, noLocal);
			}
			sessionInfo.consumers.put(destinationName + "::SUBSCRIBER::" + subscriber, o); //$NON-NLS-1$
			return (MessageConsumer) o;
		} else {
			throw new JMSException(Messages.getString("JMSConnection.8") + destinationName); //$NON-NLS-1$
		}

	}

	/**
	 * A missing session or consumer is ignored, so closing twice does nothing further.
	 */
	public synchronized void closeMessageConsumer(String sessionName, String destinationName, String subscriber)
			throws JMSException {
		SessionInfo sessionInfo = getSessionInfo(sessionName, false);
		if (sessionInfo != null) {
			MessageConsumer consumer = sessionInfo.consumers
					.get(destinationName + "::SUBSCRIBER::" + subscriber); //$NON-NLS-1$
			if (consumer != null) {
				consumer.close();
				sessionInfo.consumers.remove(destinationName + "::SUBSCRIBER::" + subscriber); //$NON-NLS-1$
			}
		}

	}

	public synchronized void closeMessageProducer(String sessionName, String destinationName) throws JMSException {

		SessionInfo sessionInfo = getSessionInfo(sessionName, false);
		if (sessionInfo != null) {
			MessageProducer producer = sessionInfo.producers.get(destinationName);
			if (producer != null) {
				producer.close();
				sessionInfo.producers.remove(destinationName);
			}
		}
	}

	/**
	 * Only transacted sessions are committed, and for any other mode the call does nothing.
	 */
	public void commitSession(String sessionName) throws JMSException {
		SessionInfo si = getSessionInfo(sessionName);
		if (si.session.getAcknowledgeMode() == Session.SESSION_TRANSACTED) {
			synchronized (si.lock) {
				si.session.commit();
			}
		}
	}

	/**
	 * Unlike commitSession, this treats a non-transacted session as an error.
	 */
	public void rollbackSession(String sessionName) throws JMSException {
		SessionInfo si = getSessionInfo(sessionName);
		if (si.session.getAcknowledgeMode() != Session.SESSION_TRANSACTED) {
			throw new JMSException(Messages.getString("JMSConnection.9")); //$NON-NLS-1$
		}
		synchronized (si.lock) {
			si.session.rollback();
		}
	}

	/**
	 * Closing a JMS session also closes its producers and consumers, so the entry is simply
	 * dropped from the map.
	 */
	public synchronized void closeSession(String sessionName) throws JMSException {
		SessionInfo si = getSessionInfo(sessionName);
		synchronized (si.lock) {
			si.session.close();
			sessions.remove(sessionName);
		}
	}

	/**
	 * Allows at most one producer per destination in a session; asking again for the same
	 * destination throws rather than returning the existing one.
	 */
	public synchronized MessageProducer createMessageProducer(String sessionName, String destinationName)
			throws JMSException, NamingException {
		SessionInfo sessionInfo = getSessionInfo(sessionName);
		MessageProducer producer = sessionInfo.producers.get(destinationName);
		if (producer == null) {
			Destination destination = getDestination(destinationName);
			Session session = getSession(sessionName);
			producer = session.createProducer(destination);
			sessionInfo.producers.put(destinationName, producer);
			return producer;
		} else {
			throw new JMSException(Messages.getString("JMSConnection.10") + destinationName); //$NON-NLS-1$
		}

	}

	/**
	 * The consumer created here is not stored in the session's consumers map, so
	 * closeMessageConsumer cannot find it, and it ends when its session is closed.
	 */
	public MessageConsumer createMessage(String sessionName, String destinationName)
			throws JMSException, NamingException {
		Session session = getSession(sessionName);
		Destination destination = getDestination(destinationName);
		return session.createConsumer(destination);
	}

	/**
	 * Sessions are closed before the connection is stopped and closed, and the JNDI context is
	 * closed last. The null checks cover a connect that never succeeded.
	 */
	public synchronized void closeConnection() throws JMSException, NamingException {

		for (Map.Entry<String, SessionInfo> session : sessions.entrySet()) {
			session.getValue().close();
		}
		sessions.clear();
		if (connection != null) {
			connection.stop();
			connection.close();
		}
		if (initialContext != null) {
			initialContext.close();
		}
	}

	/**
	 * Only valid in CLIENT_ACKNOWLEDGE mode, where acknowledging the last received message
	 * acknowledges every message the session has consumed so far. The stored message is then
	 * cleared, and with no stored message nothing happens.
	 */
	public void acknowledgeSession(String sessionName) throws JMSException {
		SessionInfo si = getSessionInfo(sessionName);
		if (si.session.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE) {
			throw new JMSException(Messages.getString("JMSConnection.11")); //$NON-NLS-1$
		}
		synchronized (si.lock) {
			Message message = si.getLastReceiveMessage();
			if (message != null) {
				message.acknowledge();
				si.setLastReceiveMessage(null);
			}
		}
	}

	/**
	 * Commits every session, and commitSession skips the non-transacted ones.
	 */
	public synchronized void commit() throws JMSException {
		for (String sessionName : sessions.keySet()) {
			commitSession(sessionName);
		}
	}

	/**
	 * Recover restarts delivery from the oldest unacknowledged message of the session.
	 */
	public void recoverSession(String jmsSessionName) throws JMSException {
		SessionInfo si = getSessionInfo(jmsSessionName);
		synchronized (si.lock) {
			si.session.recover();
		}
	}

}
