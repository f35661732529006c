package com.zenriza.engine.actionCodes.proxy;

import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.apache.logging.log4j.Logger;

/**
 * SocketFactory that routes every connection through one JSch Proxy, chosen by the type constants
 * below.
 */
public class JCraftProxyFactory extends SocketFactory {

	public final static int SOCKS5 = 0;
	public final static int SOCKS4 = 1;
	public final static int HTTP = 2;
	public final static int SOCKS = 3;
	public final static int DISABLE = -1;

	Proxy proxy;
	private String proxyHost = null;
	private Integer proxyPort = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	private int timeout = 0;

	private Logger logger;

	/**
	 * The proxy is built once here, so the type, host and port cannot change after construction.
	 */
	public JCraftProxyFactory(int type, String pSocksProxyHost) {
		this.proxyHost = pSocksProxyHost;
		init(type);
	}

	public JCraftProxyFactory(int type, String pSocksProxyHost,
			Integer pSocksProxyPort) {
		this.proxyHost = pSocksProxyHost;
		this.proxyPort = pSocksProxyPort;
		init(type);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Reads the fields, so each constructor assigns them before calling this. Types other than
	 * SOCKS5, SOCKS4 and HTTP leave proxy null.
	 */
	private void init(int type) {
		switch (type) {
		case SOCKS5:
			// Without a port, the single-argument JSch constructor falls back to its own default
			// port for that protocol.
			if (proxyPort != null) {
				proxy = new ProxySOCKS5(proxyHost, proxyPort);
			} else {
				proxy = new ProxySOCKS5(proxyHost);

			}
			// Credentials are only set through the five-argument constructor. A null password is
			// passed on as is.
			if (proxyUser != null)
				((ProxySOCKS5) proxy).setUserPasswd(proxyUser, proxyPassword);
			break;
		case SOCKS4:
			if (proxyPort != null) {
				proxy = new ProxySOCKS4(proxyHost, proxyPort);
			} else {
				proxy = new ProxySOCKS4(proxyHost);

			}
			if (proxyUser != null)
				((ProxySOCKS4) proxy).setUserPasswd(proxyUser, proxyPassword);
			break;
		case HTTP:
			if (proxyPort != null) {
				proxy = new ProxyHTTP(proxyHost, proxyPort);
			} else {
				proxy = new ProxyHTTP(proxyHost);

			}
			if (proxyUser != null)
				((ProxyHTTP) proxy).setUserPasswd(proxyUser, proxyPassword);
			break;

		}
	}

	public Socket createSocket() throws IOException {
		// Unconnected: its connect goes through the proxy.
		return new ProxySocket(proxy);
	}

	public JCraftProxyFactory(int type, String pSocksProxyHost,
			Integer pSocksProxyPort, String pSocksUserName,
			String pSocksPassword) {
		this.proxyHost = pSocksProxyHost;
		this.proxyPort = pSocksProxyPort;
		this.proxyUser = pSocksUserName;
		this.proxyPassword = pSocksPassword;
		init(type);

	}

	/**
	 * Creates a new socket with the specified proxy as underlying socket
	 * 
	 * @param host remote host to connect to
	 * @param port remote port to connect to
	 * 
	 * @return Socket tunneled through the host
	 * @exception IOException if creating socket fails
	 * @exception UnknownHostException If creating socket fails
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {

		try {
			// setLogger must be called before any createSocket call.
			logger.debug("createSocket proxyHost: " + proxyHost
					+ " proxyPort: " + proxyPort + " userName: " + proxyUser
					+ " password: ****");
			// A null factory lets JSch open its own plain socket to the proxy. The timeout is 0
			// unless setTimeout was called.
			proxy.connect(null, host, port, timeout);
			logger.debug("socket created: " + proxyHost + " proxyPort: "
					+ proxyPort + " userName: " + proxyUser + " password: ****");
		} catch (Exception e) {
			logger.error(Messages.getString("JCraftProxyFactory.0"), e);
			// Any failure, runtime ones included, reaches the caller as an IOException that keeps
			// the cause.
			throw (new IOException(e));
		}
		// Every call reuses the same proxy instance and returns the socket from its latest
		// connect.
		return proxy.getSocket();
	}

	/**
	 * Creates a new socket with the specified proxy as underlying socket
	 * 
	 * @param host remote host to connect to
	 * @param port remote port to connect to
	 * 
	 * @return Socket tunneled through the host
	 * @exception IOException if creating socket fails
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// JSch only takes a host name, so the address is turned back into one, which may need a
		// reverse lookup.
		return createSocket(host.getCanonicalHostName(), port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		// Bound before it connects, since a connected socket can no longer be bound.
		Socket socket = createSocket();
		try {
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(InetSocketAddress.createUnresolved(host, port), timeout);
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
			int localPort) throws IOException {
		Socket socket = createSocket();
		try {
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(InetSocketAddress.createUnresolved(address.getCanonicalHostName(), port), timeout);
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Proxy getProxy() {
		return proxy;
	}


}
