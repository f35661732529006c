/*
 * Receives AMQP messages through an AMQPMessageReceiver. When the action has a bind target, it
 * writes each delivery as one row to a bound prepared statement. The row holds the routing key,
 * the decoded body, envelope and property fields, the message count, and one VARCHAR column per
 * header seen on the first delivery. prepare must run before _execute: it checks that a bind
 * exists, builds the receiver and sets its count, timeout, queue and channel. _execute then hands
 * a listener to the receiver, commits, and in all cases clears the receiver and closes the
 * statement. Every delivery publishes MQ_MESSAGE_RECEIVED through fireStatistic.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPMessageReceiver;
import com.zenriza.engine.actionCodes.amqp.AMQPUtils.AMQPProperty;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.rabbitmq.client.Delivery;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class AMQPReceiveMessageActionCodeI extends AMQPBaseAction {

	public AMQPReceiveMessageActionCodeI() {
		super("JMSReceiveActionCodeI", true);
	}

	/**
	 * Stays null until prepare calls initReceiver; _execute uses it and clears it in its finally
	 * block.
	 */
	protected AMQPMessageReceiver jfs;

	@Override
	public void _execute() throws Throwable {
		// Declared outside the try so the finally block can close it; it stays null when the
		// action has no bind.
		JdbcPreparedStatementToResultSet jpstrs = null;
		try {
			final IActionBind aBind = getActionContext().getActionBind();
			AMQPMessageReceiver.DeliveryListener listener = null;
			if (aBind != null) {
				jpstrs = (JdbcPreparedStatementToResultSet)getActionContext().createBindePreparedStatement();
				// The listener needs an effectively final reference, and jpstrs is assigned twice,
				// so a final copy is captured instead.
				final JdbcPreparedStatementToResultSet jpstrsCopy = jpstrs;
				// Fixed columns 1 to 20 are declared in this order; handle writes them with
				// hardcoded indexes 1 to 20, so reordering these declarations shifts values into
				// the wrong columns.
				int index = 1;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_ROUTING_KEY.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_ROUTING_KEY.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_STRING_CONTENT.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_STRING_CONTENT.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_DELIVERY_TAG.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_DELIVERY_TAG.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_EXCHANGE_NAME.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_EXCHANGE_NAME.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_MESSAGE_ID.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_MESSAGE_ID.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_CORRELATION_ID.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_CORRELATION_ID.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_EXPIRATION.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_EXPIRATION.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_APP_ID.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_APP_ID.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_CLASS_NAME.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_CLASS_NAME.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_CLUSTER_ID.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_CLUSTER_ID.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_CONTENT_ENCODING.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_CONTENT_ENCODING.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_CONTENT_TYPE.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_CONTENT_TYPE.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_REPLY_TO.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_REPLY_TO.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_TYPE.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_TYPE.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_USER_ID.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_USER_ID.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_BODY_SIZE.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_BODY_SIZE.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_TIMESTAMP.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_TIMESTAMP.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_DELIVERY_MODE.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_DELIVERY_MODE.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_PRIORITY.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_PRIORITY.getSqlType());
				index++;
				jpstrs.setColumnName(index, AMQPProperty.AMQP_MESSAGE_NUMBER.name(), false);
				jpstrs.setColumnType(index, AMQPProperty.AMQP_MESSAGE_NUMBER.getSqlType());
				// Here index is 20, the last fixed column, so header columns start at 21; the copy
				// exists because index is not effectively final.
				final int tempIndex = index;
				getActionContext().bindWithTarget(jpstrs.getNotFetchedResultSetBindI());
				listener = new AMQPMessageReceiver.DeliveryListener() {
					// Header columns are defined only once, from the first delivery's headers.
					// Keys that first appear in later deliveries get no column, and keys missing
					// later are written as null.
					boolean first = true;
					Map<Integer, String> headerKey = new HashMap<>();

					@Override
					public void handle(Delivery delivery, int messageCount) {
						try {
							Map<String, Object> headers = delivery.getProperties().getHeaders();
							if (first) {
								// index recalculé
								if (headers != null) {
									// Example: if the first delivery has headers a and b, they
									// become columns 21 and 22, in the key iteration order of the
									// headers map.
									int i = tempIndex;
									for (String key: headers.keySet()) {
										i++;
										headerKey.put(i, key);
										jpstrsCopy.setColumnName(i, key, false);
										jpstrsCopy.setColumnType(i, "VARCHAR");
									}
								}
								first = false;
								// Parameters are cleared only after the first delivery has fixed
								// the column layout.
								jpstrsCopy.clearParameters();
							}
							jpstrsCopy.setString(1, delivery.getEnvelope().getRoutingKey());
							// The body is decoded with the action's encoding if set, otherwise
							// with the message's content encoding, otherwise with the platform
							// default charset.
							if (encoding != null) {
								jpstrsCopy.setString(2, new String(delivery.getBody(), encoding));
							} else {
								String contentEncoding = delivery.getProperties().getContentEncoding();
								if (contentEncoding == null || contentEncoding.isEmpty()) {
									jpstrsCopy.setString(2, new String(delivery.getBody()));
								} else {
									jpstrsCopy.setString(2, new String(delivery.getBody(), contentEncoding));
								}
							}
							jpstrsCopy.setLong(3, delivery.getEnvelope().getDeliveryTag());
							jpstrsCopy.setString(4, delivery.getEnvelope().getExchange());
							jpstrsCopy.setString(5, delivery.getProperties().getMessageId());
							jpstrsCopy.setString(6, delivery.getProperties().getCorrelationId());
							jpstrsCopy.setString(7, delivery.getProperties().getExpiration());
							jpstrsCopy.setString(8, delivery.getProperties().getAppId());
							jpstrsCopy.setString(9, delivery.getProperties().getClassName());
							jpstrsCopy.setString(10, delivery.getProperties().getClusterId());
							jpstrsCopy.setString(11, delivery.getProperties().getContentEncoding());
							jpstrsCopy.setString(12, delivery.getProperties().getContentType());
							jpstrsCopy.setString(13, delivery.getProperties().getReplyTo());
							jpstrsCopy.setString(14, delivery.getProperties().getType());
							jpstrsCopy.setString(15, delivery.getProperties().getUserId());
							// getBodySize is a long, so it is stored with setLong like the
							// delivery tag.
							jpstrsCopy.setLong(16, delivery.getProperties().getBodySize());
							if (delivery.getProperties().getTimestamp() != null) {
								// The timestamp becomes a java.sql.Date with the same
								// milliseconds; it is null when the message has none.
								jpstrsCopy.setDate(17, new Date(delivery.getProperties().getTimestamp().getTime()));
							} else {
								jpstrsCopy.setDate(17, null);
							}
							// Delivery mode and priority are boxed Integers; setNull avoids
							// unboxing null into setInt.
							if (delivery.getProperties().getDeliveryMode() == null) {
								jpstrsCopy.setNull(18, Types.INTEGER);
							} else {
								jpstrsCopy.setInt(18, delivery.getProperties().getDeliveryMode());
							}
							if (delivery.getProperties().getPriority() == null) {
								jpstrsCopy.setNull(19, Types.INTEGER);
							} else {
								jpstrsCopy.setInt(19, delivery.getProperties().getPriority());
							}
							jpstrsCopy.setInt(20, messageCount);
							// Each header value is stored via toString, or as null when this
							// delivery lacks the key or has no headers.
							for (Map.Entry<Integer, String> entry: headerKey.entrySet()) {
								String key = entry.getValue();
								Object value = headers != null ? headers.get(key) : null;
								if (value == null) {
									jpstrsCopy.setString(entry.getKey(), null);
								} else {
									jpstrsCopy.setString(entry.getKey(), value.toString());
								}
							}
							// One executeUpdate per delivery writes one row.
							jpstrsCopy.executeUpdate();
							// update stats
							fireStatistic(messageCount);
						} catch (SQLException | UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
					}
				};
			} else {
				// Without a bind, messages are consumed and only counted; nothing is stored.
				listener = new AMQPMessageReceiver.DeliveryListener() {
					@Override
					public void handle(Delivery delivery, int messageCount) throws IOException {
						// update stats
						fireStatistic(messageCount);
					}
				};
			}

			// commit only runs if receive returns without throwing.
			jfs.receive(amqpConnection, listener);

			commit();

		} finally {
			// Clearing and closing happen even when receive or commit fails.
			jfs.clear();
			if (jpstrs != null) {
				jpstrs.close();
			}
		}
	}

	protected void initReceiver() {
		jfs = new AMQPMessageReceiver();
	}

	/**
	 * Publishes one more than the count passed in, e.g. messageCount 4 publishes 5.
	 */
	protected void fireStatistic(int messageCount) {
		publishVariable("MQ_MESSAGE_RECEIVED", messageCount + 1);
	}

	/**
	 * While true, prepare rejects actions without a bind with AMQP.ERROR_008.
	 */
	boolean needToBeBinded = true;

	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		super.prepare(rSet);
		if (needToBeBinded) {
			boolean bindAction = (getActionContext().getActionBind() != null);
			if (!bindAction) {
				throw new EngineExceptionI(Messages.getString("AMQP.ERROR_008"));
			}
		}

		initReceiver();

		// setting received message number
		jfs.setMessageNumber(getLocalIntegerBindedParameter(rSet, "AMQP_MESSAGE_COUNT", -1));
		jfs.setReceiveTimeout(getLocalIntegerBindedParameter(rSet, "AMQP_RECEIVE_TIMEOUT", 1000));
		// The queue and channel names come from fields of the base action, filled by super.prepare
		// before this point.
		jfs.queueName = amqpQueueName;
		jfs.setChannelName(amqpChannelName);
	}

	boolean askToClose = false;

	@Override
	public void stopAction(Thread th) {
		setStoppingAction(true);
		if (th != null) {
			th.interrupt();
		}
		if (!askToClose) {
			askToClose = true;
		}
	}

}
