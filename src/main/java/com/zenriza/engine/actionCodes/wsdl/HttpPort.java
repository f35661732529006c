/*
 * Port data extended with an HTTP verb and the mainAdress string.
 */
package com.zenriza.engine.actionCodes.wsdl;

public class HttpPort extends Port {
	public HttpOperation.HttpVerb verb;
	public String mainAdress;
}
