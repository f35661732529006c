package com.zenriza.engine.action.ant.taskdefs;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FilterChain;
import org.apache.tools.ant.types.FilterSetCollection;
import org.apache.tools.ant.util.FileUtils;

/**
 * The Ant move task that counts the files (or whole directories) it moves and reports each one to a
 * listener, whether Ant renames it or falls back to a copy.
 */
public class Move extends org.apache.tools.ant.taskdefs.Move {

	/** Called after each file or directory moved, with its number. */
	public interface Listener {
		void moveFile(int numFile, File from, File to);
	}

	private Listener listener;
	private int numFile;

	public Move() {
		super();
		fileUtils = new CountingFileUtils();
	}

	public void setMoveListener(Listener listener) {
		this.listener = listener;
	}

	public int getNumFile() {
		return numFile;
	}

	public void setNumFile(int numFile) {
		this.numFile = numFile;
	}

	private void moved(File from, File to) {
		numFile++;
		if (listener != null) {
			listener.moveFile(numFile, from, to);
		}
	}

	@Override
	protected boolean renameFile(File sourceFile, File destFile, boolean filtering, boolean overwrite)
			throws IOException, BuildException {
		boolean renamed = super.renameFile(sourceFile, destFile, filtering, overwrite);
		if (renamed) {
			moved(sourceFile, destFile);
		}
		return renamed;
	}

	/** The copy used when a rename is not possible. */
	class CountingFileUtils extends FileUtils {
		@Override
		public void copyFile(File sourceFile, File destFile, FilterSetCollection filters,
				Vector<FilterChain> filterChains, boolean overwrite, boolean preserveLastModified, boolean append,
				String inputEncoding, String outputEncoding, Project project, boolean force) throws IOException {
			super.copyFile(sourceFile, destFile, filters, filterChains, overwrite, preserveLastModified, append,
					inputEncoding, outputEncoding, project, force);
			moved(sourceFile, destFile);
		}
	}
}
