/*
 * Wraps a JMSConnection as the engine's runtime connection. Closing it optionally commits first,
 * then closes the underlying connection. Close failures are only logged.
 */
package com.zenriza.engine.actionCodes.jms;

import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMSRuntimeConnection implements RuntimeConnection<JMSConnection> {
  private final Logger logger = LogManager.getLogger(getClass());
  private final JMSConnection connection;

  /**
   * A null connection makes this a no-op returning 0. A commit failure is rethrown as
   * EngineExceptionI, but the finally block closes the connection before the exception leaves.
   */
  public int close(boolean commitTrans) throws EngineExceptionI {
    if (connection != null) {
      try {
        if (commitTrans) connection.commit();
      } catch (Exception e) {
        throw new EngineExceptionI(e);
      } finally {
        try {
          this.connection.closeConnection();
        } catch (Exception vx) {
          logger.warn("unexpected", vx);
        }
      }
    }

    return 0;
  }

  public JMSRuntimeConnection(JMSConnection connection) {
    this.connection = connection;
  }

  @Override
  public JMSConnection getUnderlyingConnection() {
    return this.connection;
  }
}
