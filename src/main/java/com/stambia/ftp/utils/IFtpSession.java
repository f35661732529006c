package com.stambia.ftp.utils;

import com.stambia.ftp.exceptions.FtpCommandException;

import java.io.IOException;

/**
 * A session that runs the commands of an ftp client script, one line at a time.
 */
public interface IFtpSession {

	/**
	 * Runs one command line and returns what it answered, ending with a line separator ("" for a blank
	 * line).
	 */
	String executeCommand(String commandLine) throws IOException, FtpCommandException;

	void addListener(FtpStatisticListener listener);

	/**
	 * When true, a failed command throws FtpCommandException; otherwise its answer is returned.
	 */
	void setRaiseException(boolean raise);

	/**
	 * Ends the session and closes its connection.
	 */
	void dispose() throws IOException;
}
