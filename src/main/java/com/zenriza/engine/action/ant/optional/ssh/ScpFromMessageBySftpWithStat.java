/*
 * Downloads over SFTP through Ant's ScpFromMessageBySftp while collecting statistics into objects
 * the caller owns. Each time the parent reports transfer stats, the shared counter gains one. Each
 * message routed to log is searched for a "Receiving: " token, and any name found is appended to
 * the shared list. The caller reads both after the transfer ends.
 */
package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tools.ant.taskdefs.optional.ssh.ScpFromMessageBySftp;

public class ScpFromMessageBySftpWithStat extends ScpFromMessageBySftp {

    protected Logger logger = LogManager.getLogger(this.getClass());

    /**
     * This is the caller's counter, not a copy, so increments are visible to whoever passed it in.
     */
    private AtomicInteger nbFiles;

    /**
     * The constructor replaces this empty list with the caller's list, so names land there.
     */
    private List<String> fileNameList = new ArrayList<String>();

    public ScpFromMessageBySftpWithStat(boolean verbose, Session session,
            String aRemoteFile, File aLocalFile, boolean recursive,
            boolean preserveLastModified, AtomicInteger nbFiles, List<String> fileNameList) {
        super(verbose, session, aRemoteFile, aLocalFile, recursive,
                preserveLastModified);
        this.nbFiles = nbFiles;
        this.fileNameList = fileNameList;
    }

    protected void logStats(long timeStarted, long timeEnded, long totalLength) {
        super.logStats(timeStarted, timeEnded, totalLength);
        // The increment runs after the parent's stats call, so an exception thrown there leaves
        // the count unchanged.
        nbFiles.incrementAndGet();
    }

    /**
     * Does not call super.log, so raw messages reach only the debug logger below.
     */
    protected void log(String message) {
        logger.debug("SCP raw message:{}", message);
        String fileName = SSHUtils.extractDownloadedFileNameFromScpRawMessage(message);
        // A null message, or one with no "Receiving: " token, adds nothing; "Receiving:
        // /tmp/a.txt" adds "/tmp/a.txt".
        if (fileName != null) {
            fileNameList.add(fileName);
            logger.debug("added file:{}", fileName);
        }
    }

}
