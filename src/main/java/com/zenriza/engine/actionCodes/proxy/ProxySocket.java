/*
 * Socket that reaches its endpoint through a JSch Proxy: connect hands the target host and port to
 * the proxy, which calls back into the inner factory to connect this same socket directly to the
 * proxy server, then runs its handshake over this socket's streams.
 */
package com.zenriza.engine.actionCodes.proxy;

import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ProxySocket extends _Socket {
	Proxy proxy;

	/**
	 * _Socket ignores the host and port, so this socket starts unconnected.
	 */
	ProxySocket(Proxy proxy, String host, int port) throws UnknownHostException, IOException {
		super(host, port);
		this.proxy = proxy;
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		try {
			// -1 marks the inner factory's direct connect to the proxy server; the 0 passed on
			// means no timeout.
			if (timeout == -1) {
				super.connect(endpoint, 0);
			} else {
				proxy.connect(socketFactory, ((InetSocketAddress) endpoint).getHostName(),
						((InetSocketAddress) endpoint).getPort(), timeout);
			}
		} catch (Exception e) {
			// Any failure, including an endpoint that is not an InetSocketAddress, becomes an
			// IOException carrying only the message.
			throw new IOException(e.getMessage());
		}
	}

	public void connect(SocketAddress endpoint) throws IOException {
		try {
			proxy.connect(socketFactory, ((InetSocketAddress) endpoint).getHostName(),
					((InetSocketAddress) endpoint).getPort(), 0);

		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	ProxySocket(Proxy proxy) {
		super();
		this.proxy = proxy;
		this.socketFactory = new _SocketFactory();
	}

	private _SocketFactory socketFactory;

	class _SocketFactory implements SocketFactory {
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			connect(new InetSocketAddress(host, port), -1);
			return ProxySocket.this;
		}

		public InputStream getInputStream(Socket socket) throws IOException {
			return socket.getInputStream();
		}

		public OutputStream getOutputStream(Socket socket) throws IOException {
			return socket.getOutputStream();
		}
	}
}
