/*
 * Runs one sftp script line at a time on a channel that is already connected: executeCommand
 * splits the line with FtpSession.words, checks that the verb has enough arguments, and turns it
 * into one ChannelSftp call. A missing argument, an unknown verb, an SftpException or a number
 * that does not parse goes through fail, so setRaiseException decides whether the caller gets an
 * exception or the message as the answer. Transfers share one progress monitor, which reports
 * counts to the registered listeners. dispose clears the listeners, then disconnects the channel
 * before its session.
 */
package com.stambia.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.stambia.ftp.FtpSession;
import com.stambia.ftp.exceptions.FtpCommandException;
import com.stambia.ftp.utils.FtpStatisticListener;
import com.stambia.ftp.utils.FtpStatisticListener.Statistic;
import com.stambia.ftp.utils.IFtpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs the commands of an sftp client script on a connected sftp channel: cd, lcd, pwd, lpwd, ls,
 * dir, mkdir, rmdir, rm (delete), rename, chmod (octal), chown, chgrp, symlink, get, mget, put and
 * mput. get and put take the wildcards * and ? in their source; names with spaces go in double
 * quotes. ls, dir, pwd and lpwd answer their output; the other commands answer nothing.
 */
public class SFtpSession implements IFtpSession {

	private static final String EOL = System.lineSeparator();

	private final Session session;
	private final ChannelSftp channel;
	private final List<FtpStatisticListener> listeners = new ArrayList<FtpStatisticListener>();
	private boolean raiseException;

	/** Counts each file moved by get or put, and its bytes. */
	private final SftpProgressMonitor monitor = new SftpProgressMonitor() {
		// The monitor is shared by every transfer, and init sets this back to zero, so the bytes
		// of one transfer never add to the next.
		private long bytes;

		public void init(int op, String src, String dest, long max) {
			bytes = 0;
		}

		public boolean count(long count) {
			bytes += count;
			return true;
		}

		// For each end call, every listener gets one FILE_NB of 1 and one BYTE_NB holding the
		// total counted since init.
		public void end() {
			for (FtpStatisticListener l : listeners) {
				l.statisticEvent(Statistic.FILE_NB, 1);
				l.statisticEvent(Statistic.BYTE_NB, bytes);
			}
		}
	};

	public SFtpSession(Session session, ChannelSftp channel) {
		this.session = session;
		this.channel = channel;
	}

	public void addListener(FtpStatisticListener listener) {
		listeners.add(listener);
	}

	public void setRaiseException(boolean raise) {
		raiseException = raise;
	}

	/**
	 * Closes the channel and its session.
	 */
	public void dispose() throws IOException {
		listeners.clear();
		channel.disconnect();
		session.disconnect();
	}

	public String executeCommand(String commandLine) throws IOException, FtpCommandException {
		String line = commandLine.trim();
		List<String> words = FtpSession.words(line);
		if (words.isEmpty()) {
			return "";
		}
		String verb = words.get(0).toLowerCase(Locale.ROOT);
		List<String> args = words.subList(1, words.size());
		// The verb must match whole, so "rename a" needs 2 arguments, has 1 and fails with
		// "missing argument", while "chmodx" needs 0 and then falls to "unknown command".
		int needed = verb.matches("rename|chmod|chown|chgrp|symlink") ? 2
				: verb.matches("cd|lcd|mkdir|rmdir|rm|delete|get|mget|put|mput") ? 1 : 0;
		if (args.size() < needed) {
			return fail(line, "missing argument");
		}
		try {
			switch (verb) {
			case "cd":
				channel.cd(args.get(0));
				return "";
			case "lcd":
				channel.lcd(args.get(0));
				return "";
			case "pwd":
				return channel.pwd() + EOL;
			case "lpwd":
				return channel.lpwd() + EOL;
			case "ls":
			case "dir":
				StringBuilder out = new StringBuilder();
				// Without an argument the remote working folder is listed; "." and ".." are left
				// out, ls answers bare names and dir the long listing.
				for (Object o : channel.ls(args.isEmpty() ? "." : args.get(0))) {
					ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
					if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) {
						out.append(verb.equals("ls") ? e.getFilename() : e.getLongname()).append(EOL);
					}
				}
				return out.toString();
			case "mkdir":
				channel.mkdir(args.get(0));
				return "";
			case "rmdir":
				channel.rmdir(args.get(0));
				return "";
			case "rm":
			case "delete":
				channel.rm(args.get(0));
				return "";
			case "rename":
				channel.rename(args.get(0), args.get(1));
				return "";
			case "chmod":
				// The mode is read in base 8, so "755" gives 493; chown and chgrp read decimal
				// ids, and a bad number is caught below.
				channel.chmod(Integer.parseInt(args.get(0), 8), args.get(1));
				return "";
			case "chown":
				channel.chown(Integer.parseInt(args.get(0)), args.get(1));
				return "";
			case "chgrp":
				channel.chgrp(Integer.parseInt(args.get(0)), args.get(1));
				return "";
			case "symlink":
				channel.symlink(args.get(0), args.get(1));
				return "";
			case "get":
				// Without a destination, get writes into the local working folder and put into the
				// remote working folder; put always overwrites.
				channel.get(args.get(0), args.size() > 1 ? args.get(1) : channel.lpwd(), monitor);
				return "";
			case "put":
				channel.put(args.get(0), args.size() > 1 ? args.get(1) : channel.pwd(), monitor, ChannelSftp.OVERWRITE);
				return "";
			case "mget":
				for (String pattern : args) {
					channel.get(pattern, channel.lpwd(), monitor);
				}
				return "";
			case "mput":
				for (String pattern : args) {
					channel.put(pattern, channel.pwd(), monitor, ChannelSftp.OVERWRITE);
				}
				return "";
			default:
				return fail(line, "unknown command");
			}
		} catch (SftpException | NumberFormatException e) {
			return fail(line, e.getMessage());
		}
	}

	/**
	 * The message is "line : why"; it ends with a line separator only when it is returned rather
	 * than thrown.
	 */
	private String fail(String line, String why) throws FtpCommandException {
		String msg = line + " : " + why;
		if (raiseException) {
			throw new FtpCommandException(msg);
		}
		return msg + EOL;
	}
}
