package com.stambia.ftp.exceptions;

/**
 * A command of an ftp client script failed (the server refused it or the transfer did not end well).
 */
public class FtpCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public FtpCommandException(String message) {
		super(message);
	}

	public FtpCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
