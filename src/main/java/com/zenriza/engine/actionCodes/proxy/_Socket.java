/*
 * Unconnected Socket base whose connectSuper calls Socket's own connect, skipping any subclass
 * override.
 */
package com.zenriza.engine.actionCodes.proxy;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

class _Socket extends Socket {
	public _Socket(String host, int port) {}
	public _Socket() {}
	public void connectSuper(SocketAddress endpoint) throws IOException {
		super.connect(endpoint);
	}
}
