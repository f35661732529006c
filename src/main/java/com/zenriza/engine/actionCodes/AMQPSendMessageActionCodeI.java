/*
 * Sends the action's text code as one AMQP message body through an AMQPMessageSender; when a
 * result set is given, bound values are substituted into the text first. prepare resolves the text
 * in initSender, then sets confirmation, channel, message properties and AMQP_HEADER_ headers on
 * the sender. _execute checks the target combination, sets queue, routing key and exchange, sends,
 * and publishes the running MQ_MESSAGE_SENT count. Subclasses replace the body source by
 * overriding initSender and send.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPMessageSender;
import com.zenriza.engine.actionCodes.amqp.AMQPUtils.AMQPProperty;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Action d'envoi d'un message AMQP
 */
public class AMQPSendMessageActionCodeI extends AMQPBaseAction {

	/**
	 * Created by initSender during prepare, so prepare must run before _execute.
	 */
	protected AMQPMessageSender jfs;

	public AMQPSendMessageActionCodeI() {
		super("AMQPSendActionCodeI", true);
	}

	/**
	 * Counts executions on this instance; it is incremented before being published, so the first
	 * send publishes 1.
	 */
	long messageNumber = 0l;

	String strFinalActionCode;

	@Override
	public void _execute() throws Throwable {
		// A queue name cannot be combined with an exchange name or a routing key, while an
		// exchange with a routing key is accepted.
		if (amqpExchangeName != null && amqpQueueName != null) {
			throw new RuntimeException(Messages.getString("AMQP.ERROR_011"));
		}
		if (amqpRoutingKey != null && amqpQueueName != null) {
			throw new RuntimeException(Messages.getString("AMQP.ERROR_012"));
		}
		jfs.setQueueName(amqpQueueName);
		jfs.setRoutingKey(amqpRoutingKey);
		jfs.setExchangeName(amqpExchangeName);
		send();
		publishVariable("MQ_MESSAGE_SENT", ++messageNumber);
	}

	protected void initSender(ResultSet rSet) throws EngineExceptionI {
		jfs = new AMQPMessageSender();

		if (rSet != null) {
			// The resolved text becomes the message body; null or empty text fails with
			// AMQP.ERROR_013.
			strFinalActionCode = getFinalBindedCode(rSet, actionTxtCode);
		} else {
			strFinalActionCode = actionTxtCode;
		}
		if (strFinalActionCode == null || strFinalActionCode.isEmpty()) {
			throw new EngineExceptionI(Messages.getString("AMQP.ERROR_013"));
		}
		jfs = new AMQPMessageSender();
	}

	protected void send() throws UnsupportedEncodingException, IOException, TimeoutException, InterruptedException {
		// The same encoding is also set as the content-encoding property in prepare; without it
		// the platform default charset is used.
		if (encoding != null) {
			jfs.send(amqpConnection, strFinalActionCode.getBytes(encoding));
		} else {
			jfs.send(amqpConnection, strFinalActionCode.getBytes());
		}
		commit();
	}

	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		super.prepare(rSet);
		// prepare
		initSender(rSet);
		// Waiting for broker confirmation is off unless AMQP_WAIT_CONFIRMATION is bound.
		jfs.setConfirms(getLocalBooleanBindedParameter(//
				rSet, //
				"AMQP_WAIT_CONFIRMATION", //
				false));
		jfs.setChannelName(amqpChannelName);
		jfs.setAppId(getLocalStringBindedParameter(rSet, AMQPProperty.AMQP_APP_ID.name(), null));
		jfs.setContentEncoding(encoding);
		jfs.setContentType(getLocalStringBindedParameter(rSet, AMQPProperty.AMQP_CONTENT_TYPE.name(), null));
		jfs.setExpirationPeriod(getLocalStringBindedParameter(rSet, AMQPProperty.AMQP_EXPIRATION.name(), null));
		jfs.setMessageId(getLocalStringBindedParameter(rSet, AMQPProperty.AMQP_MESSAGE_ID.name(), null));
		jfs.setReplyTo(getLocalStringBindedParameter(rSet, AMQPProperty.AMQP_REPLY_TO.name(), null));
		jfs.setPriority(getLocalIntegerBindedParameter(rSet, AMQPProperty.AMQP_PRIORITY.name(), null));
		// header
		try {
			// Every bound parameter matching the pattern becomes a header with the prefix
			// stripped, e.g. AMQP_HEADER_TENANT becomes TENANT. Non-String values fail with
			// AMQP.ERROR_006, which names the value's class or null.
			Map<String, Object> headers = getAllBindedParameter(rSet, "AMQP_HEADER_[A-Za-z0-9_]+");
			for (String key: headers.keySet()) {
				Object o = headers.get(key);
				if (o instanceof String) {
					jfs.setHeader(key.substring("AMQP_HEADER_".length()), o);
				} else {
					throw new EngineExceptionI(
							String.format(Messages.getString("AMQP.ERROR_006"), o == null ? "null" : o.getClass().getName()));
				}
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	boolean askToClose = false;

	@Override
	public void stopAction(Thread th) {
		super.stopAction(th);
		if (!askToClose) {
			askToClose = true;
		}
	}
}
