package com.zenriza.engine.actionCodes.proxy;

import com.stambia.ftp.SSLSessionReuseFTPSClient;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSSocketFactory;
import org.apache.commons.net.util.SSLContextUtils;

/**
 * FTPS client (protocol e.g. TLS or SSL, implicit or explicit) whose connections go through the proxy
 * factory it is given, as MyFtpClient's do. The factories FTPSClient sets itself (PROT, disconnect) do not
 * replace it: with PROT P, TLS is put on top of the tunnelled data connection.
 */
public class MyFtpsClient extends SSLSessionReuseFTPSClient {

	private final String protocol;

	/** The caller's (proxy) socket factory, or null. */
	private SocketFactory proxyFactory;

	/** True after PROT P: data connections are encrypted. */
	private boolean privateData;

	private SSLContext dataContext;

	private KeyManager keyManager;

	public MyFtpsClient(String protocol, boolean implicit) throws NoSuchAlgorithmException {
		super(protocol, implicit);
		this.protocol = protocol;
	}

	@Override
	public void setSocketFactory(SocketFactory factory) {
		if (factory == null || factory instanceof FTPSSocketFactory) {
			privateData = factory != null;
		} else {
			proxyFactory = MyFtpClient.throughProxy(factory);
		}
		super.setSocketFactory(proxyFactory != null ? proxyFactory : factory);
	}

	@Override
	public void setKeyManager(KeyManager keyManager) {
		this.keyManager = keyManager;
		super.setKeyManager(keyManager);
	}

	@Override
	protected Socket _openDataConnection_(String command, String arg) throws IOException {
		Socket socket = super._openDataConnection_(command, arg);
		if (socket == null || socket instanceof SSLSocket || !privateData || proxyFactory == null) {
			return socket;
		}
		if (dataContext == null) {
			dataContext = SSLContextUtils.createSSLContext(protocol, keyManager, getTrustManager());
		}
		SSLSocket ssl = (SSLSocket) dataContext.getSocketFactory().createSocket(socket, getPassiveHost(), getPassivePort(), true);
		ssl.setUseClientMode(true);
		ssl.setEnableSessionCreation(getEnableSessionCreation());
		_prepareDataSocket_(ssl);
		ssl.startHandshake();
		return ssl;
	}
}
