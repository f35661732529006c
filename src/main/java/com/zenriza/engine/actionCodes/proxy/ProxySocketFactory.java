package com.zenriza.engine.actionCodes.proxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Creates java.net sockets that go through a proxy of the given type. A null proxy host means a
 * direct connection.
 */
public class ProxySocketFactory extends SocketFactory {

	private String proxyHost = null;
	/**
	 * Both constructors overwrite this value.
	 */
	private int proxyPort = 1080;
	private String userName = null;
	private String password = null;
	private Proxy.Type type;

	public ProxySocketFactory(String pSocksProxyHost, int pSocksProxyPort, Proxy.Type type) {
		this.proxyHost = pSocksProxyHost;
		this.proxyPort = pSocksProxyPort;
		this.type=type;
	}

	public ProxySocketFactory(String pSocksProxyHost, int pSocksProxyPort, String pSocksUserName, String pSocksPassword, Proxy.Type type) {
		this.proxyHost = pSocksProxyHost;
		this.proxyPort = pSocksProxyPort;
		this.userName = pSocksUserName;
		this.password = pSocksPassword;
		this.type=type;
		// Installed only when both values are non-null. Authenticator.setDefault is JVM-wide, so
		// these credentials answer every authentication request in the process, and a later
		// instance replaces them.
		if (userName != null && password != null) {
			class MyAuthenticator extends Authenticator {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {

					return new PasswordAuthentication(userName, password.toCharArray());
				}
			}

			Authenticator.setDefault(new MyAuthenticator());
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returned unconnected, so the caller connects it.
		if(proxyHost == null)
			return new Socket();
		return new Socket(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
	}

	/**
	 * Creates a new socket with the specified proxy as underlying socket
	 * 
	 * @param host
	 *            remote host to connect to
	 * @param port
	 *            remote port to connect to
	 * 
	 * @return Socket tunneled through the host
	 * @exception IOException
	 *                if creating socket fails
	 * @exception UnknownHostException
	 *                If creating socket fails
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if(proxyHost == null)
			return new Socket(host,port);
		Socket socket = new Socket(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
		// Without a timeout this blocks until the operating system gives up.
		socket.connect(new InetSocketAddress(host, port));
		return socket;

		
	}

	/**
	 * Creates a new socket with the specified proxy as underlying socket
	 * 
	 * @param address
	 *            remote host to connect to
	 * @param port
	 *            remote port to connect to
	 * 
	 * @return Socket tunneled through the host
	 * @exception IOException
	 *                if creating socket fails
	 */
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		if(proxyHost == null)
			return new Socket(address,port);
		
		Socket socket = new Socket(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort)
			throws IOException {
		if(proxyHost == null)
			return new Socket(host,port,localAddr,localPort);
		Socket socket = new Socket(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
		// Binds before connecting, so the connection to the proxy leaves from the given local
		// address and port.
		socket.bind(new InetSocketAddress(localAddr, localPort));
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int
			localPort) throws IOException {
		if(proxyHost == null)
			return new Socket(address,port,localAddr,localPort);
		Socket socket = new Socket(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
		socket.bind(new InetSocketAddress(localAddr, localPort));
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}

	/**
	 * Server sockets never go through the proxy.
	 */
	public ServerSocket createServerSocket(int port)
			throws IOException {
		return new ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port , int backlog)
			throws IOException {
		return new ServerSocket(port,backlog);
	}

	public ServerSocket createServerSocket(int port , int backlog, InetAddress bindAddr)
			throws IOException {
		return new ServerSocket(port,backlog, bindAddr);
	}

}
