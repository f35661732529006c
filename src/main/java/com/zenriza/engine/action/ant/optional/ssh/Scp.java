/*
 * Extends the Ant scp task so that the direction of a transfer is chosen from the attributes it
 * was given, and the session is opened through the shared SSHSessionSettings with timeout, proxy
 * and extra JSch properties. Each setter passes its value on to the Ant task and also keeps its
 * own copy, which execute reads to pick download or upload. Both directions parse the remote URI,
 * open one session, run one or more transfer messages and always disconnect. Connection settings
 * must be set before execute, because the session is opened only there.
 */
package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.optional.ssh.AbstractSshMessage;
import org.apache.tools.ant.taskdefs.optional.ssh.Directory;
import org.apache.tools.ant.types.FileSet;

/**
 * The Ant scp task with a timeout, a proxy and extra connection properties, counting the files it
 * moves and keeping the names of the files it downloads.
 */
public class Scp extends org.apache.tools.ant.taskdefs.optional.ssh.Scp {

	/**
	 * Connection settings filled by the setters below and read once, when openSession runs inside
	 * download or upload.
	 */
	private final SSHSessionSettings settings = new SSHSessionSettings();
	/**
	 * Handed to every transfer message built in download and upload, and returned as the same
	 * object by getNbFiles.
	 */
	private final AtomicInteger nbFiles = new AtomicInteger();
	private final List<String> downloadedFileNameList = new ArrayList<String>();
	/**
	 * Sets added with addFileset, turned into directory trees in upload; an empty list with no
	 * local file makes upload unavailable.
	 */
	private final List<FileSet> fileSets = new ArrayList<FileSet>();
	private String localFile = null;
	private String remoteFile = null;
	private String localTodir = null;
	private String remoteTodir = null;
	/**
	 * Selects the SFTP message classes instead of the scp ones in both directions.
	 */
	private boolean sftp = false;
	private boolean preserveFileDate = false;

	/** Connect and read timeout in milliseconds. */
	public void setTimeout(long timeout) {
		settings.timeout = timeout;
	}

	public void setProxyHost(String proxyHost) {
		settings.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		settings.proxyPort = proxyPort;
	}

	/** 5 = SOCKS5, 4 = SOCKS4, 1 = HTTP. */
	public void setProxyProtocol(int proxyProtocol) {
		settings.proxyProtocol = proxyProtocol;
	}

	public void setProxyUser(String proxyUser) {
		settings.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		settings.proxyPassword = proxyPassword;
	}

	public void setAdditionalConnectionProperties(Properties properties) {
		settings.additionalConnectionProperties = properties;
	}

	public void setPreserveFileDate(boolean preserve) {
		preserveFileDate = preserve;
		// Kept both here, for the transfer messages, and in the Ant task.
		setPreservelastmodified(preserve);
	}

	/** The number of files moved so far. */
	public AtomicInteger getNbFiles() {
		return nbFiles;
	}

	/** The names of the files downloaded so far. */
	public List<String> getDownloadedFileNameList() {
		return downloadedFileNameList;
	}

	@Override
	public void setFile(String file) {
		super.setFile(file);
		localFile = file;
	}

	@Override
	public void setRemoteFile(String file) {
		super.setRemoteFile(file);
		remoteFile = file;
	}

	@Override
	public void setLocalTodir(String dir) {
		super.setLocalTodir(dir);
		localTodir = dir;
	}

	@Override
	public void setRemoteTodir(String dir) {
		super.setRemoteTodir(dir);
		remoteTodir = dir;
	}

	@Override
	public void setSftp(boolean sftp) {
		super.setSftp(sftp);
		this.sftp = sftp;
	}

	@Override
	public void setKnownhosts(String knownHosts) {
		super.setKnownhosts(knownHosts);
		settings.knownHosts = knownHosts;
	}

	@Override
	public void addFileset(FileSet set) {
		super.addFileset(set);
		fileSets.add(set);
	}

	@Override
	protected Session openSession() throws JSchException {
		// Replaces the Ant session opening so that the proxy, timeout and extra properties apply.
		return settings.open(getUserInfo(), getHost(), getPort());
	}

	/**
	 * Downloads the remote file into the local folder, or uploads the local file and the file sets
	 * into the remote folder.
	 */
	@Override
	public void execute() throws BuildException {
		// Download wins when both attribute pairs are set; with neither pair complete, the task
		// fails before any connection is made.
		if (remoteFile != null && localTodir != null) {
			download();
		} else if (remoteTodir != null && (localFile != null || !fileSets.isEmpty())) {
			upload();
		} else {
			throw new BuildException("A remote file and a local folder, or a local file or file set and a remote folder are needed.");
		}
	}

	private void download() {
		// Also sets user, password and host on the task, which openSession then reads, so parsing
		// must come before opening the session.
		String path = parseUri(remoteFile);
		File toDir = getProject().resolveFile(localTodir);
		Session session = null;
		try {
			session = openSession();
			AbstractSshMessage message;
			if (sftp) {
				// A remote file name ending with '*' is passed on as the flag that it names
				// several files.
				message = new ScpFromMessageBySftpWithStat(getVerbose(), session, path, toDir, remoteFile.endsWith("*"),
						preserveFileDate, nbFiles, downloadedFileNameList);
			} else {
				message = new ScpFromMessageWithStat(getVerbose(), session, path, toDir, remoteFile.endsWith("*"),
						preserveFileDate, nbFiles, downloadedFileNameList);
			}
			log("Receiving file: " + path);
			// Sends the messages' log lines to this task's log.
			message.setLogListener(this);
			message.execute();
		} catch (JSchException | IOException e) {
			throw new BuildException(e.getMessage(), e);
		} finally {
			if (session != null) {
				// Runs on success and on failure, so no session is left open; session stays null
				// when openSession itself failed.
				session.disconnect();
			}
		}
	}

	private void upload() {
		// Parsed before the file sets are scanned and the session opened, so a bad URI fails
		// without connecting.
		String path = parseUri(remoteTodir);
		List<Directory> directories = new ArrayList<Directory>();
		for (FileSet set : fileSets) {
			Directory directory = createDirectory(set);
			// Sets that include no file give null and are left out, so an upload of empty sets
			// sends no directory message.
			if (directory != null) {
				directories.add(directory);
			}
		}
		Session session = null;
		try {
			session = openSession();
			List<AbstractSshMessage> messages = new ArrayList<AbstractSshMessage>();
			if (localFile != null) {
				File file = getProject().resolveFile(localFile);
				// The single local file goes first, then all file set trees in one message; both
				// use the same session and remote path.
				messages.add(sftp ? new ScpToMessageBySftpWithStat(getVerbose(), session, file, path, preserveFileDate, nbFiles)
						: new ScpToMessageWithStat(getVerbose(), session, file, path, preserveFileDate, nbFiles));
			}
			if (!directories.isEmpty()) {
				messages.add(sftp ? new ScpToMessageBySftpWithStat(getVerbose(), session, directories, path, preserveFileDate, nbFiles)
						: new ScpToMessageWithStat(getVerbose(), session, directories, path, preserveFileDate, nbFiles));
			}
			for (AbstractSshMessage message : messages) {
				message.setLogListener(this);
				message.execute();
			}
		} catch (JSchException | IOException e) {
			throw new BuildException(e.getMessage(), e);
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * Reads user[:password]@host:path, sets the user, password and host, and gives the path. The
	 * password may hold '@' and ':', so the host starts after the last '@' before the last ':'.
	 */
	private String parseUri(String uri) {
		// The '@' is searched backwards from the last ':' so the password may hold '@'. Example:
		// bob:p@ss@host:/data/x gives user bob, password p@ss, host host and path /data/x.
		int at = uri.lastIndexOf('@', uri.lastIndexOf(':'));
		int colon = uri.indexOf(':');
		if (at < 0) {
			throw new BuildException("No user name in " + uri);
		}
		// The first ':' splits user from password only when it comes before the host's '@';
		// otherwise the whole text before '@' is the user name and no password is set.
		if (colon > -1 && colon < at) {
			setUsername(uri.substring(0, colon));
			setPassword(uri.substring(colon + 1, at));
		} else {
			setUsername(uri.substring(0, at));
		}
		int pathStart = uri.indexOf(':', at + 1);
		if (pathStart < 0) {
			throw new BuildException("No remote path after the host " + uri.substring(at + 1));
		}
		setHost(uri.substring(at + 1, pathStart));
		String path = uri.substring(pathStart + 1);
		// An empty path, as in bob@host:, becomes "." for the remote login directory.
		return path.isEmpty() ? "." : path;
	}

	/** The included files of the set as a tree of directories, or null when none is included. */
	private Directory createDirectory(FileSet set) {
		// Included files are relative to the set's base directory, which becomes the root of the
		// tree.
		DirectoryScanner scanner = set.getDirectoryScanner(getProject());
		String[] files = scanner.getIncludedFiles();
		if (files.length == 0) {
			return null;
		}
		Directory root = new Directory(scanner.getBasedir());
		for (String file : files) {
			String[] parts = Directory.getPath(file);
			Directory current = root;
			// Walks every path element but the last, reusing a child already created by an earlier
			// file so that shared parents appear once. Example: a/b/c.txt and a/d.txt create a and
			// b once and put d.txt under a.
			for (int i = 0; i < parts.length - 1; i++) {
				File dir = new File(current.getDirectory(), parts[i]);
				Directory child = current.getChild(dir);
				if (child == null) {
					child = new Directory(dir, current);
					current.addDirectory(child);
				}
				current = child;
			}
			// The last path element is the file itself, added to the deepest directory reached.
			current.addFile(new File(current.getDirectory(), parts[parts.length - 1]));
		}
		return root;
	}
}
