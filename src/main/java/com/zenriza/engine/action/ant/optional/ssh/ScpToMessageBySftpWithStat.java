/*
 * Uploads over SFTP through Ant's ScpToMessageBySftp and counts files into an AtomicInteger the
 * caller supplies and reads afterwards. The two constructors match the parent's directory-list and
 * single-file forms.
 */
package com.zenriza.engine.action.ant.optional.ssh;

import com.jcraft.jsch.Session;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.taskdefs.optional.ssh.Directory;
import org.apache.tools.ant.taskdefs.optional.ssh.ScpToMessageBySftp;

public class ScpToMessageBySftpWithStat extends ScpToMessageBySftp {

    private AtomicInteger nbFiles;
    
    public ScpToMessageBySftpWithStat(boolean verbose, Session session, List<Directory> aDirectoryList, String aRemotePath, boolean preserveLastModified, AtomicInteger nbFiles) {
        super(verbose, session, aDirectoryList, aRemotePath, preserveLastModified);
        this.nbFiles = nbFiles;
    }

    public ScpToMessageBySftpWithStat(boolean verbose, Session session, File aLocalFile, String aRemotePath, boolean preserveLastModified, AtomicInteger nbFiles) {
        super(verbose, session, aLocalFile, aRemotePath, preserveLastModified);
        this.nbFiles = nbFiles;
    }

    // files are counted through this hook of the parent class
    public boolean getPreserveLastModified() {
        // Every call adds one, whoever makes it, so the count matches the number of files only
        // while this getter is read once per file.
        nbFiles.incrementAndGet();
        return super.getPreserveLastModified();
    }


}
