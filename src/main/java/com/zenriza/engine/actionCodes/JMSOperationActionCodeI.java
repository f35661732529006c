/*
 * Runs one session control operation, chosen by JMS_OPERATION, against the named session on the
 * shared JMS connection: commit, rollback, close, recover, acknowledge, open, or nothing.
 */
package com.zenriza.engine.actionCodes;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.jms.JMSException;

import java.sql.ResultSet;

import javax.naming.NamingException;

public class JMSOperationActionCodeI extends JMSBaseAction{

	enum Operation {
		nothing,  rollback, commit, opensession, closesession, acknowledgelastmessage, recoversession;
	};

	private Operation operation;

	public JMSOperationActionCodeI() {
		super("JMSOperationActionCodeI", true);
	}



	@Override
	public void doExecute() throws Throwable {
		try {
			setConnection();
			// The session is set before every operation, including closesession; opensession
			// creates it itself and fails when it already exists.
			if (operation != Operation.opensession) {
				setSession();
			}

			// With nothing, the connection and session are still set up but no branch runs.
			if ( operation == Operation.commit ) {
				jmsConnection.commitSession(jmsSessionName);
			}
			else if (operation == Operation.rollback ) {
				jmsConnection.rollbackSession(jmsSessionName);
			}
			else if ( operation == Operation.closesession )  {
				jmsConnection.closeSession(jmsSessionName);
			}
			else if ( operation == Operation.recoversession )  {
				jmsConnection.recoverSession(jmsSessionName);
			}
			else if ( operation == Operation.acknowledgelastmessage )  {
				jmsConnection.acknowledgeSession(jmsSessionName);
			}
			else if ( operation == Operation.opensession )  {
				jmsConnection.createSession(jmsSessionName, acknowLedgePolicy);
			}
		} catch (JMSException e) {
			throw new EngineExceptionI(e);
		} catch (NamingException e) {
			throw new EngineExceptionI(e);
		}
	}

	@Override
	public void prepare(ResultSet rSet)
			throws EngineExceptionI {
		super.prepare(rSet);
		// Defaults to commit. The value is lower-cased first, so "COMMIT" and "Commit" both map to
		// commit, while a name outside the enum makes valueOf throw IllegalArgumentException.
		operation = Operation.valueOf(this.getLocalStringBindedParameter(rSet, "JMS_OPERATION", "commit").toLowerCase()); //$NON-NLS-1$
	}
}
