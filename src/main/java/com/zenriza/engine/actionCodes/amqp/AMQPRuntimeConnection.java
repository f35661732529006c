/*
 * Wraps an AMQPConnection for the engine's runtime connection interface, committing it when asked
 * and closing it on close.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMQPRuntimeConnection implements RuntimeConnection<AMQPConnection> {

	private final Logger logger = LogManager.getLogger(this.getClass());

	public int close(final boolean commitTrans)throws EngineExceptionI {
		if (this.connection!=null) {
			try {
				// A commit failure is rethrown as EngineExceptionI, but the finally block still
				// closes the connection first. A close failure is only logged, close returns 0
				// either way, and a null connection makes close do nothing.
				if (commitTrans) this.connection.commit();
			} catch (final Exception e){
				throw new EngineExceptionI(e);
			} finally {
				try {
					this.connection.close();
				} catch (final Exception e){
					this.logger.warn("unexpected",e);
				}
			}
		}

		return 0;
	}

	private final AMQPConnection connection;

	public AMQPRuntimeConnection(final AMQPConnection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public AMQPConnection getUnderlyingConnection() {
		return this.connection;
	}

}
