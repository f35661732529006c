package com.zenriza.engine.actionCodes.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP client whose control and data connections both go through a JCraftProxyFactory's proxy: the client
 * makes unconnected sockets and connects them itself, so each one is a ProxySocket over that proxy.
 */
public class MyFtpClient extends FTPClient {

	public MyFtpClient() {
		super();
	}

	@Override
	public void setSocketFactory(SocketFactory factory) {
		super.setSocketFactory(throughProxy(factory));
	}

	/**
	 * The factory, or for a JCraftProxyFactory one whose unconnected sockets connect through its proxy.
	 */
	static SocketFactory throughProxy(final SocketFactory factory) {
		if (!(factory instanceof JCraftProxyFactory)) {
			return factory;
		}
		final JCraftProxyFactory jf = (JCraftProxyFactory) factory;
		return new SocketFactory() {

			@Override
			public Socket createSocket() {
				return new ProxySocket(jf.getProxy());
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return jf.createSocket(host, port);
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return jf.createSocket(host, port);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
				return jf.createSocket(host, port, localHost, localPort);
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
				return jf.createSocket(address, port, localAddress, localPort);
			}
		};
	}
}
