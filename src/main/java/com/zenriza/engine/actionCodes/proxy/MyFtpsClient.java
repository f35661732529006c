package com.zenriza.engine.actionCodes.proxy;

import com.stambia.ftp.SSLSessionReuseFTPSClient;

import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;

/**
 * FTPS client (protocol e.g. TLS or SSL, implicit or explicit) whose connections go through a
 * JCraftProxyFactory's proxy, as MyFtpClient's do.
 */
public class MyFtpsClient extends SSLSessionReuseFTPSClient {

	public MyFtpsClient(String protocol, boolean implicit) throws NoSuchAlgorithmException {
		super(protocol, implicit);
	}

	@Override
	public void setSocketFactory(SocketFactory factory) {
		super.setSocketFactory(MyFtpClient.throughProxy(factory));
	}
}
