/*
 * Abstract base for AMQP actions that read their settings from bound parameters and run against a
 * shared, named connection. prepare must run first: it fills connectionName, the acknowledge
 * policy, the connection properties, the channel name and the queue, exchange, routing key, commit
 * and encoding fields. execute then calls setConnection, which finds or creates the connection
 * manager and runtime datasource under the engine-wide connection lock and takes the
 * AMQPConnection from it. It next locks the named channel with initChannel, runs the subclass's
 * _execute, and releases the channel in a finally block.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPAcknowledgePolicy;
import com.zenriza.engine.actionCodes.amqp.AMQPConnection;
import com.zenriza.engine.actionCodes.amqp.AMQPConnectionProperties;
import com.zenriza.engine.actionCodes.amqp.AMQPRuntimeConnection;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretValue;
import com.rabbitmq.client.Address;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class  AMQPBaseAction extends AbstractAction {
	AMQPAcknowledgePolicy acknowLedgePolicy;
	private AMQPConnectionProperties properties;
	String amqpChannelName;
	int amqpChannelTimeout;
	protected String encoding;
	AMQPConnection amqpConnection;
	
	protected String amqpQueueName;
	protected String amqpExchangeName;
	protected String amqpRoutingKey;
	protected Boolean  amqpCommit;

	public AMQPBaseAction(String actionCodeName, boolean bNullCodeAllowed) {
		super(actionCodeName, bNullCodeAllowed);
	}

	/**
	 * Gets or creates the context connection for Data.
	 */
	@SuppressWarnings("resource")
	protected void setConnection() throws Exception {
		// The "AMQP." prefix lets every action using the same connection name share one manager;
		// for example, connection "main" maps to "AMQP.main".
		String managerName = "AMQP." + connectionName;

		ReentrantLock lockObject = engineContext.getConnectionlock();
		// Query AMQP connections ONE AT A TIME from the engine
		// -------------------------------------------------
		lockObject.lockInterruptibly();
		try {
			ConnectionManagerI connManager;
			if (!actionContext.existsConnectionManager(managerName)) {
				// We have no existing ConnectionManager for this action
				// We have to create a new one.
				actionContext.addNewConnectionManager(managerName, connectionName, "AMQP");

				connManager = actionContext.getConnectionManager(managerName);
			} else {
				// Reusing existing AMQP Connection
				connManager = actionContext.getConnectionManager(managerName);
			}

			
			RuntimeDatasource<AMQPConnection> dataSource;
			// The first action to reach this point creates the datasource, and later ones reuse
			// it. No network connection is opened here: it is created lazily by getConnection at
			// the end of the try block.
			if (!connManager.hasRuntimeDataSource()) {
				// No existing DataSource yet, create it and assign it
				dataSource = createRuntimeConnectionAMQP();
				connManager.setRuntimeDataSource(dataSource);

				// The lock is released before getConnection is called below, so connecting to the
				// broker happens outside the engine-wide lock.
				lockObject.unlock();

				// Tells the connection manager the action is set
				connManager.unlockAll();
			} else {
				// Reusing the existing AMQPConnection
				dataSource = connManager.getRuntimeDataSource();
				lockObject.unlock();
			}

			amqpConnection = (AMQPConnection) dataSource.getConnection(managerName).getUnderlyingConnection();

		} finally {
			// This covers exceptions thrown before either explicit unlock, such as one from
			// addNewConnectionManager. On the normal path the lock is already released, and the
			// check avoids an IllegalMonitorStateException from a second unlock.
			if (lockObject.isHeldByCurrentThread() && lockObject.isLocked())
				lockObject.unlock();
		}
	}

	/**
	 * Create and init a RuntimeConnection.
	 */
	private RuntimeDatasource<AMQPConnection> createRuntimeConnectionAMQP() {

		// The anonymous datasource reads properties through AMQPBaseAction.this, so the connection
		// is built from the properties of the action that created the datasource. Later actions
		// that reuse the manager get that same connection even if their own parameters differ.
		return new RuntimeDatasource<AMQPConnection>() {
			private AMQPRuntimeConnection runtimeConnection = null;
			@Override
			public synchronized AMQPRuntimeConnection getConnection(String name) throws EngineExceptionI{
				// Because the method is synchronized and checks for null, concurrent first callers
				// open only one connection.
				if(runtimeConnection==null) {
					AMQPConnection c = new AMQPConnection(properties); 
					try {
						c.connect(AMQPBaseAction.this);
					}catch (EngineExceptionI e) {
						// Engine exceptions pass through unchanged. Any other exception is wrapped
						// in a RuntimeException, because the method declares only
						// EngineExceptionI.
						throw e;
					} catch (Exception ex){throw new RuntimeException(ex);}
					runtimeConnection = new AMQPRuntimeConnection(c);
				}
				return runtimeConnection;
			}

			// Closing before any getConnection call does nothing.
			public void close(boolean commit) throws EngineExceptionI {
				if(runtimeConnection!=null)
					runtimeConnection.close(commit);
			}
		};
	}


	/**
	 * The channel is opened in transactional mode only under the transacted policy. The status
	 * variable is set to LOCKING before lockChannel, so an action blocked waiting for the lock
	 * shows that state.
	 */
	protected void initChannel() throws Throwable {
		amqpConnection.getChannel(amqpChannelName, amqpChannelTimeout,
				(acknowLedgePolicy == AMQPAcknowledgePolicy.transacted), this);
		publishVariable("AMQP_CHANNEL_STATUS", "LOCKING");
		amqpConnection.lockChannel(amqpChannelName);
		publishVariable("AMQP_CHANNEL_STATUS", "LOCKED");
	}

	protected void releaseChannel() throws IOException  {
		publishVariable("AMQP_CHANNEL_STATUS", "RELEASING");
		amqpConnection.unlockChannel(amqpChannelName);
		// the channel is only unlocked here, not closed
		publishVariable("AMQP_CHANNEL_STATUS", "RELEASED");

	}

	@Override
	public void execute() throws Throwable {
		// The channel is released only after initChannel has succeeded. If initChannel throws,
		// releaseChannel is never reached.
		setConnection();
		initChannel();
		try {
			_execute();
		} finally {
			releaseChannel();
		}
	}

	//same as execute but channel is lock
	public abstract void _execute()  throws Throwable;

	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		connectionName = getLocalStringBindedParameter(rSet, "AMQP_CONNECTION");
		String acknowLedgeMode = getLocalStringBindedParameter(rSet, "AMQP_ACKNOWLEDGE_MODE",
				"SESSION_TRANSACTED");
		// Only these two exact, case-sensitive values are accepted, with SESSION_TRANSACTED as the
		// default; any other value fails at prepare time rather than at execution.
		if (acknowLedgeMode.equals("SESSION_TRANSACTED"))
			acknowLedgePolicy = AMQPAcknowledgePolicy.transacted;
		else if (acknowLedgeMode.equals("AUTO_ACKNOWLEDGE"))
			acknowLedgePolicy = AMQPAcknowledgePolicy.auto;
		else
			throw new EngineExceptionI(Messages.getString("AMQP.ERROR_001") + acknowLedgeMode);

		// The addresses are kept as a secret and resolved only when getAddresses is called with a
		// secret context.
		ISecretValue addresses = getLocalSecretBindedParameter(rSet, "AMQP_ADDRESSES", null);
		properties = new AMQPConnectionProperties() {
			@Override
			public Address[] getAddresses(ISecretContext context) throws Exception {
				List<Address> amqpAddress = new ArrayList<>();
				// one per host separated by ','
				for (String address : addresses.getString(context).split(",")) {
					// format "host:port" or "host"
					if (address.contains(":")) {
						String adr[] = address.split(":");
						if (adr.length != 2)
							throw new EngineExceptionI(Messages.getString("AMQP.ERROR_002") + address);
						amqpAddress.add(new Address(adr[0].trim(), Integer.valueOf(adr[1].trim())));
					} else
						amqpAddress.add(new Address(address.trim()));
				}

				Address[] ret = new Address[amqpAddress.size()];
				amqpAddress.toArray(ret);
				return ret;
			}
		};
		
		properties.setAmqpLogin(getLocalSecretBindedParameter(rSet, "AMQP_LOGIN", null));
		// When AMQP_PASSWORD is not bound, the plain AMQP_UNCRYPTED_PASSWORD parameter is used as
		// its default.
		properties.setAmqpPassword(getLocalSecretBindedParameter(rSet, "AMQP_PASSWORD",
				getLocalStringBindedParameter(rSet, "AMQP_UNCRYPTED_PASSWORD", null))); 
		properties.setConnectionTimeout(getLocalIntegerBindedParameter(rSet, "AMQP_CONNECTION_TIMEOUT", null));
		properties.setHandShakeTimeout(getLocalIntegerBindedParameter(rSet, "AMQP_HANDSHAKE_TIMEOUT", null));
		properties.setVirtualHost(getLocalSecretBindedParameter(rSet, "AMQP_VIRTUAL_HOST", null));
		// Actions that name no session all share the channel "T1" on a connection, and therefore
		// contend for its lock.
		amqpChannelName = getLocalStringBindedParameter(rSet, "AMQP_SESSION_NAME", "T1");
		
		amqpQueueName = getLocalStringBindedParameter(rSet, "AMQP_QUEUE_NAME", null);
		amqpRoutingKey = getLocalStringBindedParameter(rSet, "AMQP_ROUTING_KEY", null);
		amqpExchangeName = getLocalStringBindedParameter(rSet, "AMQP_EXCHANGE_NAME", null);
		amqpCommit = getLocalBooleanBindedParameter(rSet, "AMQP_COMMIT", false);
		encoding = getLocalStringBindedParameter(rSet, "AMQP_CONTENT_ENCODING", null);

	}
	
	//commits only when AMQP_COMMIT is set
	protected void commit() throws IOException{	
		// Boolean.TRUE.equals treats a null amqpCommit as false.
		if(Boolean.TRUE.equals(amqpCommit))
			amqpConnection.commit(amqpChannelName);
	}

	@Override
	public void stopAction(Thread th) {
		super.stopAction(th);
	}


}
