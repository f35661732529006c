/*
 * Action that performs one administrative AMQP operation on the shared connection, chosen by the
 * AMQP_OPERATION parameter, which defaults to commit. prepare validates the exchange and queue
 * names each operation needs and reads the declare flags or binding headers only for the
 * operations that use them. _execute runs while the inherited execute holds the channel lock and
 * dispatches to the matching AMQPConnection call.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPUtils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AMQPOperationActionCodeI extends AMQPBaseAction {

	/**
	 * The constants are lowercase because prepare lowercases the parameter before calling valueOf.
	 */
	enum Operation  {nothing, rollback, commit, declarequeue, declareexchange, bindqueue, closesession ,opensession, openconnection, closeconnection, unbindqueue, deleteexchange, deletequeue};
	private Operation operation;

	String exchangeDeclareType;
	boolean exchangeDeclareDurable;
	boolean exchangeDeclareAutoDelete;

	boolean queueDeclareDurable;
	boolean queueDeclareAutoDelete;
	boolean queueDeclareExclusive;


	/**
	 * This stays null unless a bind or unbind operation finds header parameters, and null is then
	 * passed on to bindQueue or unBind.
	 */
	Map<String, Object>  headers;

	public AMQPOperationActionCodeI() {
		super("JMSOperationActionCodeI", true);
	}

	@Override
	public void _execute() throws Throwable {
		// The operations run as an if/else chain. For nothing, and for openconnection (which
		// returns at once), the inherited execute has already obtained the connection and locked
		// the channel.
		if (operation== Operation.commit) 
			amqpConnection.commit(amqpChannelName);

		else if (operation==Operation.rollback) 
			amqpConnection.rollback(amqpChannelName);


		else if (operation==Operation.declareexchange) 
			amqpConnection.declareExchange(amqpChannelName,amqpExchangeName,exchangeDeclareType,exchangeDeclareDurable,exchangeDeclareAutoDelete);

		else if (operation==Operation.declarequeue) 
			amqpConnection.declareQueue(amqpChannelName,amqpQueueName,queueDeclareDurable,queueDeclareExclusive,queueDeclareAutoDelete);

		else if (operation==Operation.bindqueue) 
			amqpConnection.bindQueue(amqpChannelName,amqpExchangeName,amqpQueueName,amqpRoutingKey,headers);
		else if (operation==Operation.closesession) 
			amqpConnection.closeChannel(amqpChannelName);

		else if (operation==Operation.opensession) 
			amqpConnection.getChannel(amqpChannelName);

		else if (operation==Operation.openconnection) 
			return ;

		else if (operation==Operation.closeconnection) 
			amqpConnection.close();

		else if (operation==Operation.unbindqueue) 
			amqpConnection.unBind(amqpChannelName,amqpExchangeName,amqpQueueName,amqpRoutingKey,headers);

		else if (operation==Operation.deletequeue) 
			amqpConnection.deleteQueue(amqpChannelName,amqpQueueName);

		else if (operation==Operation.deleteexchange) 
			amqpConnection.deleteExchange(amqpChannelName,amqpExchangeName);

	}
	
	

	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		super.prepare(rSet);
		// Because the value is lowercased, "DeclareQueue" is accepted. An unknown name makes
		// valueOf throw IllegalArgumentException rather than EngineExceptionI.
		operation = Operation.valueOf(
				getLocalStringBindedParameter(rSet, "AMQP_OPERATION","commit").toLowerCase());
		
		if(operation==Operation.deleteexchange || operation==Operation.declareexchange) 
			AMQPUtils._assert(amqpExchangeName!=null, Messages.getString("AMQP.ERROR_003"));
		
		if(operation==Operation.unbindqueue || operation==Operation.bindqueue
				|| operation==Operation.declarequeue) 
			AMQPUtils._assert(amqpQueueName!=null, Messages.getString("AMQP.ERROR_004"));
		
		if(operation==Operation.unbindqueue || operation==Operation.bindqueue) 
			AMQPUtils._assert(amqpExchangeName!=null , Messages.getString("AMQP.ERROR_003"));
		
		if(operation==Operation.declareexchange) {
			// The exchange type defaults to "direct" and is lowercased, like the operation name.
			exchangeDeclareType = getLocalStringBindedParameter(rSet, "AMQP_EXCHANGE_TYPE","direct").toLowerCase();
			exchangeDeclareDurable = getLocalBooleanBindedParameter(rSet, "AMQP_EXCHANGE_DURABLE", false);
			exchangeDeclareAutoDelete = getLocalBooleanBindedParameter(rSet, "AMQP_EXCHANGE_AUTO_DELETE", false);
		}
		
		if(operation==Operation.declarequeue) {
			queueDeclareDurable = getLocalBooleanBindedParameter(rSet, "AMQP_QUEUE_DURABLE", false);
			queueDeclareExclusive = getLocalBooleanBindedParameter(rSet, "AMQP_QUEUE_EXCLUSIVE", false);
			queueDeclareAutoDelete = getLocalBooleanBindedParameter(rSet, "AMQP_QUEUE_AUTO_DELETE", false);
		}
		
		if(operation==Operation.bindqueue || operation == Operation.unbindqueue) {
			try {
				// Each parameter matching the pattern becomes a header named after the prefix; for
				// example, AMQP_HEADER_x_match = "all" gives the header "x_match" -> "all". A
				// non-String value fails with ERROR_006.
				Map<String, Object> headers = getAllBindedParameter(rSet, "AMQP_HEADER_[A-Za-z0-9_]+");
				if(headers.size()>0) {
					this.headers= new HashMap<>();
					for (String key : headers.keySet()) {
						Object o =  headers.get(key);
						if(!(o instanceof String))
							throw new EngineExceptionI(String.format(Messages.getString("AMQP.ERROR_006"),o == null ? "null" : o.getClass().getName()));
						this.headers.put(key.substring("AMQP_HEADER_".length()), o);
					}
				}
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
	}

}
