package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tools.ant.taskdefs.optional.ssh.ScpFromMessage;

/**
 * ssh copy task stat: overriding the default ant ScpFromMessage to be able to get information about the download
 * 
 *
 */
public class ScpFromMessageWithStat extends ScpFromMessage {

    protected Logger logger = LogManager.getLogger(this.getClass());

    // number of files copied
    private AtomicInteger nbFiles;
    
    private List<String> fileNameList = new ArrayList<String>();
    
    /**
     * Results are written into the caller's counter and list, not returned. Neither may be null.
     */
    public ScpFromMessageWithStat(boolean verbose, Session session, String aRemoteFile, File aLocalFile, boolean recursive, boolean preserveLastModified, AtomicInteger nbFiles, 
            List<String> fileNameList) {
        super(verbose, session, aRemoteFile, aLocalFile, recursive, preserveLastModified);
        this.nbFiles = nbFiles;
        this.fileNameList = fileNameList;
    }

    protected void logStats(long timeStarted, long timeEnded, long totalLength) {
        super.logStats(timeStarted, timeEnded, totalLength);
        // If the parent's stats call throws, the count stays unchanged.
        nbFiles.incrementAndGet();
    }

    /**
     * Called when new messages are sent by SCP. 
     * Used here to collect the names of the downloaded files.
     */
    protected void log(String message) {
        logger.debug("SCP raw message:{}",message);
        String downloadedFileName = SSHUtils.extractDownloadedFileNameFromScpRawMessage(message);
        if (downloadedFileName!=null) {
            // Names are added in message order. A file received twice is listed twice.
            fileNameList.add(downloadedFileName);
            logger.debug("added file:{}",downloadedFileName);
        }
    }

}
