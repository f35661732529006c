/*
 * Holds the settings AMQPConnection applies to its ConnectionFactory: login, password and virtual
 * host as secret values, plus connection and handshake timeouts. Subclasses supply the broker
 * addresses through getAddresses, which receives the secret context so addresses can come from
 * secrets.
 */
package com.zenriza.engine.actionCodes.amqp;

import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretValue;
import com.rabbitmq.client.Address;

/*
 * Set of properties needed to connect to an AMQP server
 */
public abstract class AMQPConnectionProperties {
	
	/**
	 * Login, password and virtual host must be set before connect, because AMQPConnection calls
	 * isNull() on each of them.
	 */
	private ISecretValue amqpLogin;
	private ISecretValue amqpPassword;

	private ISecretValue virtualHost;
	/**
	 * A null timeout means unset; AMQPConnection then skips it.
	 */
	private Integer connectionTimeout;
	private Integer handShakeTimeout;
	
	public ISecretValue getVirtualHost() {
		return virtualHost;
	}
	public void setVirtualHost(ISecretValue virtualHost) {
		this.virtualHost = virtualHost;
	}
	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public Integer getHandShakeTimeout() {
		return handShakeTimeout;
	}
	public void setHandShakeTimeout(Integer handShakeTimeout) {
		this.handShakeTimeout = handShakeTimeout;
	}
	public abstract Address[] getAddresses(ISecretContext context) throws Exception ;
	
	public void setAmqpPassword(ISecretValue amqpPassword) {
		this.amqpPassword = amqpPassword;
	}

	public void setAmqpLogin(ISecretValue amqpLogin) {
		this.amqpLogin = amqpLogin;
	}
	/**
	 * Returns the value given to setAmqpLogin.
	 */
	public ISecretValue getJmsLogin() {
		return amqpLogin;
	}
	public ISecretValue getJmsPassword() {
		return amqpPassword;
	}
}
