/*
 * Runs an external command as a child process and keeps its standard output and error in memory.
 * waitForProcess starts the process, drains both streams on daemon threads, waits for exit under
 * an optional kill timer and then joins the readers. Only after it returns do getExitValue and the
 * output getters give complete results, cut to a byte limit and decoded with the given charset.
 */
package com.zenriza.engine.actionCodes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class OSCommandWrapper {
	private Charset charset;
	private Process process;
	private String[] cmd;
	private File workingDir;
	// Both outputs are read while the process runs, so a full pipe never blocks it.
	private final ByteArrayOutputStream standardOutput = new ByteArrayOutputStream();
	private final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();

	public static OSCommandWrapper build(Charset charset, String command, File workingDir) {
		// The single string becomes a one-element argument array, so it runs as one program name
		// and is never split on spaces.
		return new OSCommandWrapper(charset, new String[] { command }, workingDir);
	}

	public static OSCommandWrapper build(Charset charset, String[] command, File workingDir) {
		return new OSCommandWrapper(charset, command, workingDir);
	}

	private Logger logger = LogManager.getLogger(OSCommandWrapper.class);
	/**
	 * Stays -1 until waitForProcess sees the process exit.
	 */
	private int exitCode = -1;

	private class Task extends TimerTask {
		/**
		 * True only when the timer fired while the process was still running; waitForProcess uses
		 * it to tell a timeout from a normal or externally forced exit.
		 */
		volatile boolean interrupted = false;

		@Override
		public void run() {
			// Set before the kill, so the waiting thread sees it once waitFor returns.
			interrupted = (process != null) && process.isAlive();
			interrupt();
		}
	}

	private OSCommandWrapper(Charset charset, String[] cmd, File workingDir) {
		this.charset = charset;
		this.cmd = cmd;
		this.workingDir = workingDir;
	}

	public void waitForProcess(long timeout)
			throws TimeoutException, InterruptedException, IllegalArgumentException, IOException {

		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(workingDir);
		builder.command(cmd);

		process = builder.start();
		Thread outReader = drain(process.getInputStream(), standardOutput);
		Thread errReader = drain(process.getErrorStream(), errorOutput);
		Task task = null;
		Timer timer = null;
		// A timeout of zero or less schedules no timer, so the wait has no bound.
		if (0 < timeout) {

			// A daemon timer thread does not keep the JVM alive, and the finally below cancels it
			// whether waitFor returns or is interrupted.
			timer = new Timer("Timer", true);
			task = new Task();
			timer.schedule(task, timeout);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Created process for {}", (Object[]) cmd);
		}
		try {
			this.exitCode = process.waitFor();
		} finally {
			if (timer != null) {
				timer.cancel();
			}
		}
		// A timeout throws before the readers are joined, so output may be partial then.
		if ((task != null) && (task.interrupted)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Process interrupted");
			}
			throw new TimeoutException(String.format("Specified timeout %s exceeded", new Object[] { timeout }));
		}
		// Joining after exit makes both buffers hold the full output before any getter copies
		// them.
		outReader.join();
		errReader.join();
	}

	public int getExitValue() {
		return this.exitCode;
	}

	public String getErrorOutput(int limit) throws IOException {
		return readStream(limit, new ByteArrayInputStream(errorOutput.toByteArray()));
	}

	public String getStandardOutput(int limit) throws IOException {
		return readStream(limit, new ByteArrayInputStream(standardOutput.toByteArray()));
	}

	/**
	 * Returns false when the process was never started or has already exited.
	 */
	public boolean interrupt() {
		if ((this.process != null) && (this.process.isAlive())) {
			if (logger.isDebugEnabled()) {
				logger.debug("interruping");
			}
			this.process.destroyForcibly();
			return true;
		}
		return false;
	}

	private static Thread drain(InputStream is, ByteArrayOutputStream bos) {
		Thread reader = new Thread(() -> {
			try {
				is.transferTo(bos);
			} catch (IOException e) {
				// the process was killed: keep what was read
			}
		});
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	private String readStream(int limit, InputStream is) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(is);) {

			// Reads in 2048-byte chunks, and a limit of -1 means no cut. Example: with a limit of
			// 3000, the first chunk (2048) is kept whole; the second brings the total to 4096, so
			// keep = 2048 - 1096 = 952 and exactly 3000 bytes remain.
			byte[] buffer = new byte[2048];
			int read = is.read(buffer);
			int curSz = 0;
			while (read != -1) {
				curSz += read;
				if ((limit != -1) && (curSz > limit)) {
					// keep only the part of the last chunk that fits in the limit
					int keep = read - (curSz - limit);
					if (keep > 0) {
						bos.write(buffer, 0, keep);
					}
					read = -1;
				} else {
					bos.write(buffer, 0, read);
					read = is.read(buffer);
				}
			}
			return bos.toString(this.charset);
		}
	}
}
