package com.zenriza.engine.launcher;

import java.util.Arrays;

/**
 * Starts a program: {@code MainLauncher -mainclass CLASS ARGS...} calls CLASS's main with ARGS.
 */
public class MainLauncher {

	public static void main(String[] args) throws Throwable {
		if (args.length < 2 || !args[0].equals("-mainclass")) {
			System.err.println("Usage: MainLauncher -mainclass CLASS [ARGS...]");
			System.exit(2);
		}
		try {
			Class.forName(args[1]).getMethod("main", String[].class)
					.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
