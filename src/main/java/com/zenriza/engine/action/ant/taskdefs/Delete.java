/*
 * Extends the Ant delete task so that each file or directory it removes is counted and reported to
 * a listener with the attributes it had before. Because a deleted file can no longer be read,
 * execute first records a Snapshot of everything the task may delete, taken from the single file,
 * the directory and the file sets. It then runs the Ant delete and, even when that fails, reports
 * each recorded entry that no longer exists. numFile keeps counting across runs unless reset with
 * setNumFile.
 */
package com.zenriza.engine.action.ant.taskdefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * The Ant delete task that counts the files it deletes and reports each one, with the attributes it
 * had before, to a listener.
 */
public class Delete extends org.apache.tools.ant.taskdefs.Delete {

	/** Called for each file or directory deleted, with its number. */
	public interface Listener {
		/**
		 * fromDir is the canonical parent path; the other values come from the Snapshot taken
		 * before the delete.
		 */
		void deleteFile(int num, String fromDir, String fromFile, long fileLength, long lastModified,
				boolean canExecute, boolean canRead, boolean canWrite, boolean isHidden, boolean isDirectory);
	}

	private Listener listener;
	private int numFile;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public int getNumFile() {
		return numFile;
	}

	public void setNumFile(int numFile) {
		this.numFile = numFile;
	}

	/** What a file was before the delete. */
	private static final class Snapshot {
		/**
		 * Attributes are read in the constructor, so they describe the file at the time of the
		 * snapshot, before super.execute runs.
		 */
		final File file;
		final long length, lastModified;
		final boolean canExecute, canRead, canWrite, isHidden, isDirectory;

		Snapshot(File f) {
			file = f;
			length = f.length();
			lastModified = f.lastModified();
			canExecute = f.canExecute();
			canRead = f.canRead();
			canWrite = f.canWrite();
			isHidden = f.isHidden();
			isDirectory = f.isDirectory();
		}
	}

	/** Notes the files the task is about to delete, runs it, then reports those that are gone. */
	@Override
	public void execute() throws BuildException {
		List<Snapshot> before = new ArrayList<Snapshot>();
		if (file != null && file.exists()) {
			before.add(new Snapshot(file));
		}
		// Copied so the implicit set added below does not change the task's own list of file sets.
		List<FileSet> sets = new ArrayList<FileSet>(filesets);
		if (dir != null && dir.isDirectory()) {
			// With include or exclude patterns the directory acts as a file set and only its
			// matches are noted; the clone keeps setDir from altering the task's implicit set.
			if (usedMatchingTask) {
				FileSet implicit = (FileSet) getImplicitFileSet().clone();
				implicit.setDir(dir);
				sets.add(implicit);
			} else {
				// Without patterns the whole tree, directory itself included, may go, so each
				// entry is noted recursively.
				snapshotTree(dir, before);
			}
		}
		for (FileSet fs : sets) {
			File d = fs.getDir(getProject());
			if (d == null || !d.isDirectory()) {
				continue;
			}
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			for (String name : ds.getIncludedFiles()) {
				before.add(new Snapshot(new File(d, name)));
			}
			// Empty directories are deleted only with includeEmpty, so only then are directories
			// noted.
			if (includeEmpty) {
				for (String name : ds.getIncludedDirectories()) {
					before.add(new Snapshot(new File(d, name)));
				}
			}
		}
		try {
			super.execute();
		} finally {
			// In finally so that files deleted before a failure are still counted; entries still
			// present, such as those the delete skipped, are not reported.
			for (Snapshot s : before) {
				if (!s.file.exists()) {
					numFile++;
					if (listener != null) {
						listener.deleteFile(numFile, parentOf(s.file), s.file.getName(), s.length, s.lastModified,
								s.canExecute, s.canRead, s.canWrite, s.isHidden, s.isDirectory);
					}
				}
			}
		}
	}

	private static void snapshotTree(File f, List<Snapshot> into) {
		into.add(new Snapshot(f));
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				snapshotTree(c, into);
			}
		}
	}

	private static String parentOf(File f) {
		File p = f.getAbsoluteFile().getParentFile();
		try {
			// The absolute form is used when the canonical path cannot be built; a file with no
			// parent reports an empty directory.
			return p == null ? "" : p.getCanonicalPath();
		} catch (IOException e) {
			return p.getAbsolutePath();
		}
	}
}
