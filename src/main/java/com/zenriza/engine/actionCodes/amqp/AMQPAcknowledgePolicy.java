/*
 * Declares two acknowledgement policies, transacted and auto, with no attached behaviour.
 */
package com.zenriza.engine.actionCodes.amqp;

public enum AMQPAcknowledgePolicy {
	transacted, auto;
}
