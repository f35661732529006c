/*
 * Polls the file system until a target number of matching files has appeared or a timeout expires.
 * The file sets are scanned on each poll. Each path not seen before raises the running count,
 * publishes it as NB_FILES and, when the action has a bind, is written at once through a prepared
 * statement bound to the target. After polling, the collected files are handled in discovery order
 * and, for an RDBMS-linked action, inserted into the file table. The count starts from the
 * constructor value, so numbering continues across executions. setDir must run before
 * appendIncludes or appendExcludes.
 */
package com.zenriza.engine.action.ant;

import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.Resources;

/**
 * Perform some file waiting.
 *
 */
public class AntWaitFiles extends MatchingTask {
    /** The file sets selecting the files */
    protected List<FileSet> filesets = new ArrayList<FileSet>();

    /** Single file to wait for */
    protected File file = null;

    /** Directory to wait in */
    protected File dir = null;

    /**
     * Created by initFileSet, which setDir calls on first use; appendIncludes and appendExcludes
     * need it to exist.
     */
    private FileSet localFileSet = null;

    private AntActionCodeTypeI actionCode = null;
    private IPreparedStatementToResultSet jpstrs = null;

    /**
     * Milliseconds measured from the start of execute; -1 waits with no time limit.
     */
    private long timeOut;
    /**
     * Milliseconds slept between two polls.
     */
    private long pollint;

    /**
     * Number of new files to wait for in one execute; -1 waits for files until the timeout.
     */
    private int expectedFileNumber;
    /**
     * Running count of files, also used as each new file's number and its key in the sorted map.
     */
    private int handledFileNumber = 0;
    private Boolean casesensitive;
    private boolean defaultExcludes;

    private boolean isRdbmsLinked;

    /**
     * @return the handledFileNumber
     */
    public int getHandledFileNumber() {
        return handledFileNumber;
    }

    /**
     * Registers the new file set in filesets, so every poll of execute scans it.
     */
    public void initFileSet() {
        localFileSet = new FileSet();
        localFileSet.setDefaultexcludes(defaultExcludes);
        localFileSet.setCaseSensitive(casesensitive);
        addFileset(localFileSet);
    }

    /**
     * Add the set of files describing the files to proceed
     * 
     * @param set
     *            file set describing the files to proceed
     */
    public void addFileset(FileSet set) {
        filesets.add(set);
    }

    /**
     * constructor
     * 
     * @param casesensitive
     * @param defaultExcludes
     * @param isRdbmsLinked
     * @param actionCode
     *            parent task.
     */
    public AntWaitFiles(boolean casesensitive, boolean defaultExcludes, boolean isRdbmsLinked,
                        AntActionCodeTypeI actionCode, int expectedFileNumber, int handledFileNumber, long pollint, long timeOut) {
        super();
        this.casesensitive = casesensitive;
        this.defaultExcludes = defaultExcludes;
        this.isRdbmsLinked = isRdbmsLinked;

        this.actionCode = actionCode;

        this.expectedFileNumber = expectedFileNumber;
        this.handledFileNumber = handledFileNumber;

        this.pollint = pollint;
        this.timeOut = timeOut;
    }

    /***
     * Set the <code>file</code> attribute.
     * 
     * @param file
     *            file to wait for
     */
    public void setFile(File file) {
        this.file = file;
    }

    /***
     * Set the directory to be checked.
     * 
     * @param dir
     *            Directory to be checked
     */
    public void setDir(File dir) {
        // After this call filesets is non-empty, which is what lets execute pass its check for
        // something to wait on.
        if (localFileSet == null) {
            initFileSet();
        }
        localFileSet.setDir(dir);
    }

    public void setAntProject(Project p) {
        setProject(p);
    }

    public void appendIncludes(String[] lstIncludes) {
        localFileSet.appendIncludes(lstIncludes);
    }

    public void appendExcludes(String[] lstExcludes) {
        localFileSet.appendExcludes(lstExcludes);
    }

    /**
     * Publish the variable <code>NB_FILES</code> corresponding to the number of
     * currently processed or downloaded files for access by rolling target
     */
    private void publicNumVar() {
        // Published as a string with type "Integer" so the value can be read while polling
        // continues.
        actionCode.publishVariable("NB_FILES", String.valueOf(handledFileNumber), "Integer", false);
    }

    /**
     * fileNameSet holds absolute paths already counted. toRemove holds paths not seen again in the
     * current poll. A path missing for a whole poll is dropped at the next poll and counts as new
     * if it reappears.
     */
    Set<String> fileNameSet = new HashSet<String>();
    Set<String> toRemove = new HashSet<String>();

    /**
     * Run the 'wait' operation
     * 
     * @exception BuildException
     *                In case of error
     */
    public void execute() throws BuildException {
        // tree map to make sorting
        TreeMap<Integer, File> fileMap = new TreeMap<Integer, File>();

        // Publishes the starting count before any scan, so NB_FILES is set even if nothing
        // arrives.
        publicNumVar();

        // Sanity checks
        if ((file == null) && (dir == null) && (filesets.isEmpty())) {
            throw new BuildException(Messages.getString("AntWaitFiles.0") + //$NON-NLS-1$
                    Messages.getString("AntWaitFiles.1") + //$NON-NLS-1$
                    Messages.getString("AntWaitFiles.2")); //$NON-NLS-1$
        }

        int previousHandledFileNumber = handledFileNumber;

        final long debTime = new Date().getTime();

        int targetFileNumber;
        // For example, an expected 3 with 2 files counted before gives a target of 5.
        if (expectedFileNumber == -1) {
            targetFileNumber = Integer.MAX_VALUE;
        } else {
            // the files of this call come on top of those counted before
            targetFileNumber = expectedFileNumber + previousHandledFileNumber;
        }

        boolean flow = false;
        do {
            // forget the names not seen again during the previous poll
            fileNameSet.removeAll(toRemove);
            toRemove.addAll(fileNameSet);

            // collect single file
            if (file != null && file.exists() && !file.isDirectory()) {
                flow = addFile(fileMap, file);
            }

            /*
             * Build a Resources including all files to wait from the filesets.
             */

            // declare resources
            Resources resourcesToWait = new Resources();
            resourcesToWait.setProject(getProject());

            // declare filesets directories
            Resources filesetDirs = new Resources();
            filesetDirs.setProject(getProject());

            FileSet implicit = null;
            for (FileSet fs : filesets) {
                if (fs.getProject() == null) {
                    log(Messages.getString("AntWaitFiles.3") + //$NON-NLS-1$
                            Messages.getString("AntWaitFiles.4"), //$NON-NLS-1$
                            Project.MSG_VERBOSE);
                    // A file set without a project is cloned, and only the clone is given the
                    // task's project; the registered one is left as it was.
                    fs = (FileSet) fs.clone();
                    fs.setProject(getProject());
                }

                // checks dir value
                File fsDir = fs.getDir();
                // A missing or non-directory base fails the whole wait rather than waiting for the
                // directory to appear.
                if (fsDir == null) {
                    throw new BuildException(Messages.getString("AntWaitFiles.5")); //$NON-NLS-1$
                }
                if (!fsDir.isDirectory()) {
                    throw new BuildException(Messages.getString("AntWaitFiles.6")); //$NON-NLS-1$
                }
                resourcesToWait.add(fs);
            }
            resourcesToWait.add(filesetDirs);

            Iterator<Resource> iter = null;

            try {

                iter = resourcesToWait.iterator();

                // Scanning stops once the target is reached, so further matching files in the same
                // poll are not counted.
                while (iter.hasNext() && handledFileNumber < targetFileNumber) {
                    // Resources coming from file sets are file resources, which is what makes this
                    // cast hold.
                    FileResource r = (FileResource) iter.next();
                    r.setProject(null);

                    // Only existing files and empty directories are taken
                    if (r.isFilesystemOnly() && r.isExists()
                            && (!r.isDirectory() || (r.getFile().list().length == 0))) {

                        // Skip the single file, already collected above
                        if ((file != null) && file.equals(r.getFile())) {
                            continue;
                        }

                        flow = addFile(fileMap, r.getFile());
                    }
                }
            } catch (Exception e) {
                // Any scan error, including one from addFile or handleFlowFile, ends the wait as a
                // BuildException.
                throw new BuildException(e);
            } finally {
                // Clean up implicit fileset
                if (implicit != null) {
                    filesets.remove(implicit);
                }
                // Detach the remaining resources from the project
                if (iter != null) {
                    // Drains the resources left unread when the target stopped the scan, detaching
                    // each from the project.
                    while (iter.hasNext()) {
                        FileResource r = (FileResource) iter.next();
                        r.setProject(null);
                    }
                }
            }

            // do some sleep
            if (handledFileNumber < targetFileNumber) {
                try {
                    Thread.sleep(pollint);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, publishes the reason as the return message, and
                    // aborts the wait.
                    Thread.currentThread().interrupt();
                    actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),
                            Messages.getString("AntWaitFiles.7") + e.getMessage(), //$NON-NLS-1$
                            Messages.getString("AntWaitFiles.8"), false); //$NON-NLS-1$
                    throw new BuildException(actionCode.getClass().getName() + Messages.getString("AntWaitFiles.9"), e); //$NON-NLS-1$
                }
            }

        } while ((handledFileNumber < targetFileNumber) // loop while the
                                                          // expected number of
                                                          // files is not reached
                && (new Date().getTime() < (timeOut == -1 ? Long.MAX_VALUE : debTime + timeOut))); // and
                                                                                                   // the
                                                                                                   // timeout,
                                                                                                   // if
                                                                                                   // set,
                                                                                                   // has
                                                                                                   // not
                                                                                                   // expired

        // Handle files

        Iterator<Integer> it = fileMap.keySet().iterator();

        // Starts from the earlier count, so the first file here gets number previous + 1. That is
        // the same key addFile used, and the TreeMap walks keys in ascending, discovery order.
        int i = previousHandledFileNumber;

        while (it.hasNext()) {
            File currentFile = fileMap.get(it.next());

            i++;

            try {
                File parentFile = currentFile.getParentFile();

                // A file without a parent gets an empty directory string.
                handleFile(i, parentFile != null ? parentFile.getCanonicalPath() : "", //$NON-NLS-1$
                        currentFile.getName(), currentFile);
            } catch (EngineExceptionI e) {
                // The first file that fails publishes the message and stops; files after it are
                // not handled.
                actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),
                        Messages.getString("AntWaitFiles.10") + e.getMessage(), //$NON-NLS-1$
                        Messages.getString("AntWaitFiles.11"), false); //$NON-NLS-1$
                throw new BuildException(actionCode.getClass().getName() + Messages.getString("AntWaitFiles.12"), e); //$NON-NLS-1$
            } catch (IOException e) {
                actionCode.publishVariable(VariableType.CORE_RET_MESS.getName(),
                        Messages.getString("AntWaitFiles.13") + e.getMessage(), //$NON-NLS-1$
                        Messages.getString("AntWaitFiles.14"), false); //$NON-NLS-1$
                throw new BuildException(actionCode.getClass().getName() + Messages.getString("AntWaitFiles.15"), e); //$NON-NLS-1$
            }
        }

        // The map is local to this call, so clearing it drops only this execution's references.
        fileMap.clear();
    }

    private boolean addFile(TreeMap<Integer, File> fileMap, File file) {
        // Marks the path as seen in this poll, whether it is new or not, so the next poll keeps
        // it.
        toRemove.remove(file.getAbsolutePath());
        File parentFile = file.getParentFile();

        try {
            // A new path raises the count, is stored under that number, publishes NB_FILES and is
            // passed to the flow. A known path only reports whether the action has a bind.
            if (!fileNameSet.contains(file.getAbsolutePath())) {
                handledFileNumber++;
                fileMap.put(handledFileNumber, file);
                fileNameSet.add(file.getAbsolutePath());
                publicNumVar();

                return handleFlowFile(parentFile != null ? parentFile.getCanonicalPath() : "", //$NON-NLS-1$
                        file.getName(),
                        file);
            } else {
                if (actionCode.getActionContext().getActionBind() != null) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (IOException e) {
            throw new BuildException(e);
        }

    }

    /**
     * Method called on each handled file.
     *
     * @param num
     *            stating on 1, start as per FIL_NUM
     * @param fromDir
     *            file parent directory, the file wait.
     * @param file
     *            file from wait.
     */
    private void handleFile(int num, String fromDir, String fromFile, File file)
            throws EngineExceptionI {

        if (this.isRdbmsLinked) {
            actionCode.insertFileInTableFile(num, fromDir, fromFile, null, null, "Wait", file, -1L); //$NON-NLS-1$
        }
    }

    private boolean handleFlowFile(String fromDir, String fromFile, File file) throws BuildException {
        try {
            IActionBind aBind = actionCode.getActionContext().getActionBind();
            // Without a bind, nothing is sent to the flow and false is returned.
            if (aBind == null) {
                return false;
            }

            // The prepared statement is created and bound to the target once, on the first flow
            // file. Later files and later executions of this instance reuse it.
            if (jpstrs == null) {
                jpstrs = actionCode.insertFileInTableFilePrepare();
                actionCode.getActionContext().bindWithTarget(
                        ((JdbcPreparedStatementToResultSet) jpstrs).getNotFetchedResultSetBindI());
            }
            // The current running count is used as the file number, the same value addFile used as
            // the map key.
            actionCode.insertFileInTableFile(jpstrs, handledFileNumber, fromDir, fromFile, null, null,
                    "Wait", file, -1L); //$NON-NLS-1$
            return true;
        } catch (SQLException e) {
            throw new BuildException(e);
        } catch (EngineExceptionI e) {
            throw new BuildException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BuildException(e);
        }
    }

    /**
     * Null until at least one file has gone through handleFlowFile with a bind present.
     */
    public IPreparedStatementToResultSet getPreparedStatementToResultSet() {
        return jpstrs;
    }

}
