package com.zenriza.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Static settings of the engine (the older form of RuntimeContext).
 */
public class Global {
	public static String VAR_PREFIXE = "";
	public static String HTTP_HOST = "localhost";
	public static String GLOBAL_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	public static int DEFAULT_FETCH_SIZE = 1000;
	public static boolean commandLine = false;
	/** Engine configuration file given with -conf, or null. */
	public static String XML_ENGINE_REPOSITORY = null;

	public static InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}
}
