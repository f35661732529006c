/*
 * Uploads over scp through Ant's ScpToMessage and counts into an AtomicInteger the caller passes
 * in. There are two constructors, one for a directory list and one for a single file, and both
 * store the same shared counter. The counter grows once for each acknowledgement this side sends.
 */
package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.taskdefs.optional.ssh.Directory;
import org.apache.tools.ant.taskdefs.optional.ssh.ScpToMessage;

/**
 * ssh copy stat task: overriding the default ant ScpToMessage to be able to get information about the upload
 * 
 *
 */
public class ScpToMessageWithStat extends ScpToMessage {

    /**
     * The caller owns this counter and reads the total from it after the upload.
     */
    private AtomicInteger nbFiles;
    
    public ScpToMessageWithStat(boolean verbose, Session session, List<Directory> aDirectoryList, String aRemotePath, boolean preserveLastModified, AtomicInteger nbFiles) {
        super(verbose, session, aDirectoryList, aRemotePath, preserveLastModified);
        this.nbFiles = nbFiles;
    }

    public ScpToMessageWithStat(boolean verbose, Session session, File aLocalFile, String aRemotePath, boolean preserveLastModified, AtomicInteger nbFiles) {
        super(verbose, session, aLocalFile, aRemotePath, preserveLastModified);
        this.nbFiles = nbFiles;
    }

    protected void sendAck(OutputStream out) throws IOException {
        super.sendAck(out);
        // The increment comes after super.sendAck, so if that call throws an IOException the count
        // stays the same.
        nbFiles.incrementAndGet();
    }


}
