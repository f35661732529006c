package com.zenriza.engine.common.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a child process's error and standard output in two threads, so it never blocks on a full
 * pipe, and copies them to the streams given (each up to a limit of bytes, -1 for none).
 */
public final class ProcessWrapper {

	private final Process process;
	private String errorReaderThreadName = "processError";
	private String inputReaderThreadName = "processInput";
	private OutputStream errorOutputStream;
	private int errorLimit = -1;
	private OutputStream inputOutputStream;
	private int inputLimit = -1;
	private Thread errorReader;
	private Thread inputReader;

	private ProcessWrapper(Process process) {
		this.process = process;
	}

	public static ProcessWrapper wrap(Process p) {
		return new ProcessWrapper(p);
	}

	public void setErrorReaderThreadName(String name) {
		this.errorReaderThreadName = name;
	}

	/** The reader of the child's standard output. */
	public void setInputReaderThreadName(String name) {
		this.inputReaderThreadName = name;
	}

	public void setErrorOutputStream(OutputStream os, int limit) {
		this.errorOutputStream = os;
		this.errorLimit = limit;
	}

	public void setInputOutputStream(OutputStream os, int limit) {
		this.inputOutputStream = os;
		this.inputLimit = limit;
	}

	public void startReaderThreads() {
		errorReader = pump(process.getErrorStream(), errorOutputStream, errorLimit, errorReaderThreadName);
		inputReader = pump(process.getInputStream(), inputOutputStream, inputLimit, inputReaderThreadName);
	}

	/** Waits for the process to end, then for its output to be read. */
	public void waitForAndEndThreads() throws InterruptedException {
		process.waitFor();
		if (errorReader != null) {
			errorReader.join();
		}
		if (inputReader != null) {
			inputReader.join();
		}
	}

	public boolean isProcessAlive() {
		return process.isAlive();
	}

	public int exitValue() {
		return process.exitValue();
	}

	/** Copies in to os (never closed) up to limit bytes, and reads the rest away. */
	private static Thread pump(InputStream in, OutputStream os, int limit, String name) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			long written = 0;
			try {
				for (int n; (n = in.read(buf)) >= 0;) {
					int len = limit < 0 ? n : (int) Math.max(0, Math.min(n, limit - written));
					if (os != null && len > 0) {
						synchronized (os) {
							os.write(buf, 0, len);
							os.flush();
						}
						written += len;
					}
				}
			} catch (IOException e) {
				// the process ended or its stream was closed
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
