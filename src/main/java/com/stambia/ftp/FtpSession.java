/*
 * Turns each line of an ftp client script into calls on an already connected FTPClient and returns
 * the text to show for it. executeCommand splits the line with words, checks the argument count,
 * dispatches on the lowercased verb, and builds its result through check and fail from the
 * server's last reply. Transfers resolve local names against localDir, which lcd changes, and
 * report each file and its bytes to the registered listeners. Whether a failure returns text or
 * throws depends on raiseException; dispose clears the listeners and closes the connection.
 */
package com.stambia.ftp;

import com.stambia.ftp.exceptions.FtpCommandException;
import com.stambia.ftp.utils.FtpStatisticListener;
import com.stambia.ftp.utils.FtpStatisticListener.Statistic;
import com.stambia.ftp.utils.IFtpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Runs the commands of an ftp client script on a connected, logged in client: ascii, binary, passive,
 * active, cd, cdup, pwd, lcd, lpwd, ls, dir, mkdir, rmdir, delete (rm), mdelete, rename, get, mget, put,
 * mput, append, size, chmod, site and quote (literal). Any other verb goes to the server as it is, with the
 * rest of the line as its argument. Names with spaces go in double quotes; the m* commands take the
 * wildcards * and ?.
 */
public class FtpSession implements IFtpSession {

	private static final String EOL = System.lineSeparator();

	private final FTPClient ftp;

	private final List<FtpStatisticListener> listeners = new ArrayList<FtpStatisticListener>();

	/**
	 * When true, every failure throws FtpCommandException instead of returning the message as
	 * text.
	 */
	private boolean raiseException;

	/** Local directory of get and put, changed by lcd. */
	private File localDir = new File(System.getProperty("user.dir"));

	public FtpSession(FTPClient ftp) {
		this.ftp = ftp;
	}

	public void addListener(FtpStatisticListener listener) {
		listeners.add(listener);
	}

	public void setRaiseException(boolean raise) {
		raiseException = raise;
	}

	/**
	 * Logs out and closes the connection, if still open.
	 */
	public void dispose() throws IOException {
		listeners.clear();
		// logout sits in a try so that disconnect still runs when logout throws.
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} finally {
				ftp.disconnect();
			}
		}
	}

	public String executeCommand(String commandLine) throws IOException, FtpCommandException {
		String line = commandLine.trim();
		List<String> words = words(line);
		if (words.isEmpty()) {
			return "";
		}
		String verb = words.get(0).toLowerCase(Locale.ROOT);
		List<String> args = words.subList(1, words.size());
		// rest keeps the remainder exactly as typed, quotes included, for site, quote and literal,
		// while args have their quotes removed.
		String[] verbAndRest = line.split("\\s+", 2);
		String rest = verbAndRest.length > 1 ? verbAndRest[1] : null;
		// Minimum number of words after the verb; e.g. "rename a" has one argument, below two, so
		// it fails with "missing argument" before any server call.
		int needed = verb.equals("rename") || verb.equals("chmod") ? 2
				: verb.matches("cd|lcd|mkdir|rmdir|delete|rm|mdelete|get|mget|put|mput|append|size|site|quote|literal") ? 1 : 0;
		if (args.size() < needed) {
			return fail(line, "missing argument");
		}
		switch (verb) {
		case "ascii":
			return check(line, ftp.setFileType(FTP.ASCII_FILE_TYPE));
		case "binary":
		case "bin":
			return check(line, ftp.setFileType(FTP.BINARY_FILE_TYPE));
		case "passive":
			ftp.enterLocalPassiveMode();
			return "Passive mode on" + EOL;
		case "active":
			ftp.enterLocalActiveMode();
			return "Passive mode off" + EOL;
		case "cd":
			return check(line, ftp.changeWorkingDirectory(args.get(0)));
		case "cdup":
			return check(line, ftp.changeToParentDirectory());
		case "pwd":
			String dir = ftp.printWorkingDirectory();
			// printWorkingDirectory gives null on failure, so the reply text is used as the
			// reason.
			return dir == null ? fail(line, reply()) : dir + EOL;
		case "lcd":
			File d = localFile(args.get(0));
			if (!d.isDirectory()) {
				return fail(line, "no such local directory " + d);
			}
			// Stored in canonical form, so lpwd and later relative names see a resolved path
			// without "..".
			localDir = d.getCanonicalFile();
			return localDir.getPath() + EOL;
		case "lpwd":
			return localDir.getPath() + EOL;
		case "ls":
			String[] names = args.isEmpty() ? ftp.listNames() : ftp.listNames(args.get(0));
			return names == null ? fail(line, reply()) : lines(names);
		case "dir":
			FTPFile[] files = args.isEmpty() ? ftp.listFiles() : ftp.listFiles(args.get(0));
			// Success of the listing is judged from the last reply code, not from the returned
			// array.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				return fail(line, reply());
			}
			List<String> raw = new ArrayList<String>();
			for (FTPFile f : files) {
				raw.add(f.getRawListing());
			}
			return lines(raw.toArray(new String[0]));
		case "mkdir":
			return check(line, ftp.makeDirectory(args.get(0)));
		case "rmdir":
			return check(line, ftp.removeDirectory(args.get(0)));
		case "delete":
		case "rm":
			return check(line, ftp.deleteFile(args.get(0)));
		case "rename":
			return check(line, ftp.rename(args.get(0), args.get(1)));
		case "size":
			return check(line, FTPReply.isPositiveCompletion(ftp.sendCommand("SIZE", args.get(0))));
		case "chmod":
			return check(line, ftp.sendSiteCommand("CHMOD " + args.get(0) + " " + args.get(1)));
		case "site":
			return check(line, ftp.sendSiteCommand(rest));
		case "quote":
		case "literal":
			return raw(line, rest);
		case "get":
			return get(line, args.get(0), args.size() > 1 ? args.get(1) : null);
		case "put":
		case "append":
			// Without a second argument the remote name is the local file's name without its
			// directories.
			return put(line, localFile(args.get(0)), args.size() > 1 ? args.get(1) : new File(args.get(0)).getName(),
					verb.equals("append"));
		case "mget":
		case "mdelete":
			StringBuilder mout = new StringBuilder();
			for (String pattern : args) {
				int slash = pattern.lastIndexOf('/');
				String prefix = slash < 0 ? "" : pattern.substring(0, slash + 1);
				PathMatcher m = matcher(pattern.substring(slash + 1));
				for (FTPFile f : slash < 0 ? ftp.listFiles() : ftp.listFiles(prefix)) {
					if (f.isFile() && m.matches(Paths.get(f.getName()))) {
						mout.append(verb.equals("mget") ? get(line, prefix + f.getName(), f.getName())
								: check(line, ftp.deleteFile(prefix + f.getName())));
					}
				}
			}
			return mout.toString();
		case "mput":
			StringBuilder pout = new StringBuilder();
			for (String pattern : args) {
				File p = localFile(pattern);
				PathMatcher m = matcher(p.getName());
				// The glob applies only to the last name part; its local parent directory is
				// listed, and a null listing yields no transfers and empty output.
				File[] local = p.getParentFile().listFiles();
				for (File f : local == null ? new File[0] : local) {
					if (f.isFile() && m.matches(Paths.get(f.getName()))) {
						pout.append(put(line, f, f.getName(), false));
					}
				}
			}
			return pout.toString();
		default:
			// Any verb not handled above goes to the server with the whole line.
			return raw(line, line);
		}
	}

	/** Sends a command as typed: its first word is the verb. */
	private String raw(String line, String command) throws IOException, FtpCommandException {
		String[] c = command.split("\\s+", 2);
		// Reply codes below 400 (1xx to 3xx) count as success.
		int code = c.length < 2 ? ftp.sendCommand(c[0]) : ftp.sendCommand(c[0], c[1]);
		return check(line, code < 400);
	}

	private String get(String line, String remote, String local) throws IOException, FtpCommandException {
		// Without a local name the last part of the remote path is used, so "get /pub/a.txt"
		// writes a.txt in localDir.
		File file = localFile(local != null ? local : new File(remote).getName());
		boolean ok;
		try (OutputStream out = new FileOutputStream(file)) {
			ok = ftp.retrieveFile(remote, out);
		}
		if (!ok) {
			// The output file already exists once the stream is opened, so after a failed
			// retrieval it is removed rather than left empty or partial.
			file.delete();
		} else {
			count(file.length());
		}
		return check(line, ok);
	}

	private String put(String line, File file, String remote, boolean append) throws IOException, FtpCommandException {
		boolean ok;
		try (InputStream in = new FileInputStream(file)) {
			ok = append ? ftp.appendFile(remote, in) : ftp.storeFile(remote, in);
		}
		if (ok) {
			count(file.length());
		}
		return check(line, ok);
	}

	private void count(long bytes) {
		// Per transferred file each listener gets one FILE_NB event of 1 and one BYTE_NB event of
		// the local file's length.
		for (FtpStatisticListener l : listeners) {
			l.statisticEvent(Statistic.FILE_NB, 1);
			l.statisticEvent(Statistic.BYTE_NB, bytes);
		}
	}

	/** The server's last reply when ok, else the failure. */
	private String check(String line, boolean ok) throws FtpCommandException {
		return ok ? reply() + EOL : fail(line, reply());
	}

	private String fail(String line, String why) throws FtpCommandException {
		String msg = line + " : " + why;
		if (raiseException) {
			throw new FtpCommandException(msg);
		}
		return msg + EOL;
	}

	private String reply() {
		String r = ftp.getReplyString();
		// Multi-line replies are converted from CRLF to the platform line separator, matching the
		// rest of the output.
		return r == null ? "" : r.trim().replace("\r\n", EOL);
	}

	private File localFile(String name) {
		File f = new File(name);
		// Absolute paths are kept; relative ones resolve against localDir, not the process's
		// working directory.
		return f.isAbsolute() ? f : new File(localDir, name);
	}

	private static PathMatcher matcher(String glob) {
		return FileSystems.getDefault().getPathMatcher("glob:" + glob);
	}

	private static String lines(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append(v).append(EOL);
		}
		return sb.toString();
	}

	/** The words of a line; double quotes keep spaces in a word. */
	public static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			// A quote toggles quoting and also starts a word, so "" gives an empty word; the quote
			// marks are dropped, e.g. put "my file.txt" x gives put, my file.txt and x. An
			// unclosed quote keeps the rest of the line in one word.
			if (c == '"') {
				quoted = !quoted;
				if (w == null) {
					w = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (w != null) {
					words.add(w.toString());
					w = null;
				}
			} else {
				if (w == null) {
					w = new StringBuilder();
				}
				w.append(c);
			}
		}
		// Adds the last word, since the line need not end in whitespace.
		if (w != null) {
			words.add(w.toString());
		}
		return words;
	}
}
