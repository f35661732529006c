package com.semarchy.xdi.engine.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.core.common.LocalSession;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;

/**
 * STAND-IN for the client of a remote engine server, which this project does not rebuild. It
 * accepts only a host of this machine and serves the same API from one engine inside this JVM
 * (shared by every call, whatever the port); the credentials are not checked.
 */
public class EngineFactory {

	private static final EngineServerI ENGINE = new EngineServerI();

	public static LocalSession getEngine(String host, int port, Map<String, String> credentials) throws Exception {
		InetAddress address = InetAddress.getByName(host);
		if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
				&& NetworkInterface.getByInetAddress(address) == null) {
			throw new UnsupportedOperationException("Remote engines are not available: " + host + ":" + port
					+ " is not this machine");
		}
		return new LocalSession(new EngineServerAPI_V1_2_temp(ENGINE, true));
	}
}
