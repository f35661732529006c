package com.zenriza.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.impl.Session;

/**
 * Runs a delivery file to its end and prints the session log on standard output. Exits 0 when the
 * session succeeded, 2 when it failed.<br>
 * Usage: {@code StartDelivery (-file PATH | -name NAME) [-sessionName N] [-sessionId ID] [-parentSessionId ID]
 * [-launchMode M] [-conf FILE] [-configuration C] [-repository R] [-logLevel L] [-parentLogLevel L]
 * [-var NAME VALUE]...}
 */
public class StartDelivery {

	public static void main(String[] args) {
		System.exit(run(args) ? 0 : 2);
	}

	/** Runs the delivery that the arguments name; true when the session succeeded. */
	public static boolean run(String[] args) {
		Global.commandLine = true;
		Map<String, String> options = new LinkedHashMap<String, String>();
		Map<String, String> variables = new LinkedHashMap<String, String>();
		File marker = null;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-var")) {
					variables.put(args[i + 1], args[i + 2]);
					i += 2;
				} else if (args[i].startsWith("-") && i + 1 < args.length) {
					options.put(args[i].substring(1), args[++i]);
				} else {
					throw new IllegalArgumentException("Unknown argument: " + args[i]);
				}
			}
			if (options.containsKey("conf")) {
				Global.XML_ENGINE_REPOSITORY = options.get("conf");
			}
			RuntimeContext rc = new RuntimeContext();
			String path = options.containsKey("file") ? options.get("file")
					: options.containsKey("name") ? rc.DELIVERY_FOLDER + "/" + options.get("name") + "." + rc.DELIVERY_EXTENSION
							: null;
			if (path == null) {
				throw new IllegalArgumentException("Give the delivery with -file PATH or -name NAME");
			}
			Session session;
			try (InputStream in = new FileInputStream(path)) {
				session = new Session(in, options.get("sessionName"), options.get("sessionId"), variables, System.out);
			}
			if (options.containsKey("configuration")) {
				session.getContext().setConfiguration(options.get("configuration"));
			}
			if (options.containsKey("logLevel")) {
				session.getContext().setLogLevel(Integer.parseInt(options.get("logLevel")));
			}
			// The marker tells a parent that the session did not reach its end.
			marker = new File("sessions", session.getContext().getSessionID() + ".session");
			marker.getParentFile().mkdirs();
			marker.createNewFile();
			boolean ok = session.run();
			if (!ok) {
				// A parent that started this session as a process reads the failure on the error output.
				String cause = session.getFailureCause();
				IVariable mess = cause == null ? null
						: session.getContext().getVariable(rc.VAR_PREFIXE + cause + "/" + VariableType.CORE_RET_MESS.getName());
				System.err.println("Session " + session.getContext().getSessionName() + " failed"
						+ (cause == null ? "" : " in " + cause + " : " + (mess == null ? "" : mess.getValue())));
			}
			return ok;
		} catch (Exception e) {
			System.err.println("StartDelivery : " + e);
			return false;
		} finally {
			if (marker != null) {
				marker.delete();
			}
		}
	}
}
