/*
 * Holds the engine settings given to action code as public, non-final fields that any holder can
 * change. Fields set from Global copy its value once, when the instance is built, so a later
 * change to Global does not reach an existing instance.
 */
package com.zenriza.engine.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.zenriza.engine.Global;

/**
 * Settings of the running engine, handed to every action code.
 */
public class RuntimeContext {
	public String VAR_PREFIXE = Global.VAR_PREFIXE;
	public String VARIABLE_PATH_SUFFIXE = "/";
	public String GLOBAL_DATE_FORMAT = Global.GLOBAL_DATE_FORMAT;
	public String GLOBAL_MAX_DATE = "9999/12/31 23:59:59.999";
	public int DEFAULT_FETCH_SIZE = Global.DEFAULT_FETCH_SIZE;
	public int DEFAULT_BATCH_SIZE = 1000;
	public int LOG_LEVEL1 = 1;
	public int LOG_LEVEL3 = 3;
	public String LOG_INFO = "INFO";
	public String LOG_DEBUG = "DEBUG";
	public String LOG_ERROR = "ERROR";
	public String comIndyEngineActionCodes = "com.zenriza.engine.actionCodes";
	public String TEMPORARY_FOLDER = System.getProperty("java.io.tmpdir");
	public String DELIVERY_FOLDER = "build/deliveries";
	public String DELIVERY_EXTENSION = "deliv";
	public String XML_ENGINE_REPOSITORY = Global.XML_ENGINE_REPOSITORY;
	public String HTTP_HOST = Global.HTTP_HOST;
	public int HTTP_PORT = 42000;
	public boolean commandLine = Global.commandLine;

	/**
	 * Asks Global on every call; nothing is cached here, so an UnknownHostException from Global
	 * reaches each caller.
	 */
	public InetAddress getLocalHost() throws UnknownHostException {
		return Global.getLocalHost();
	}
}
