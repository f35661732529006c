/*
 * SOAP port data; SoapOperation.invoke builds its request URL from address.
 */
package com.zenriza.engine.actionCodes.wsdl;

public class SoapPort extends Port {
    public String address;
    public String transportURI;
    public SoapOperation.SoapStyle style;
}
