package com.zenriza.engine.action.ant.taskdefs;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FilterChain;
import org.apache.tools.ant.types.FilterSetCollection;
import org.apache.tools.ant.util.FileUtils;

/**
 * The Ant copy task that counts the files it copies and reports each one to a listener.
 */
public class Copy extends org.apache.tools.ant.taskdefs.Copy {

	/** Called after each file copied, with its number. */
	public interface Listener {
		void copyFile(int num, String fromFile, String toFile) throws IOException;
	}

	private Listener listener;
	private int numFile;

	public Copy() {
		super();
		fileUtils = new CountingFileUtils();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public int getNumFile() {
		return numFile;
	}

	public void setNumFile(int numFile) {
		this.numFile = numFile;
	}

	/** The file utilities of the task: each file copied is counted, then reported. */
	class CountingFileUtils extends FileUtils {
		@Override
		public void copyFile(File sourceFile, File destFile, FilterSetCollection filters,
				Vector<FilterChain> filterChains, boolean overwrite, boolean preserveLastModified, boolean append,
				String inputEncoding, String outputEncoding, Project project, boolean force) throws IOException {
			super.copyFile(sourceFile, destFile, filters, filterChains, overwrite, preserveLastModified, append,
					inputEncoding, outputEncoding, project, force);
			numFile++;
			if (listener != null) {
				listener.copyFile(numFile, sourceFile.getPath(), destFile.getPath());
			}
		}
	}
}
