/*
 * Configures and runs an SCP or SFTP transfer by forwarding each setting to a wrapped Scp task and
 * building one Ant file set for it. The file set gets its case sensitivity and default excludes
 * from the constructor. Call initFileSet before setIncludes or setExcludes, because those write
 * into that file set. Include and exclude patterns build up across calls rather than replacing
 * each other. After execute, getNbFiles and getDownloadedFileNameList report what the Scp task
 * counted and collected.
 */
package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.ant.optional.ssh.Scp;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.types.FileSet;

public class AntScp {
    Scp scp = new Scp();

    private boolean casesensitive;
    private boolean defaultExcludes;

    public AntScp(boolean casesensitive, boolean defaultExcludes) {
        super();

        this.casesensitive = casesensitive;
        this.defaultExcludes = defaultExcludes;
    }

    private FileSet fileSet;

    public FileSet getFileSet() {
        return fileSet;
    }

    /**
     * Creates the file set and registers it with the Scp task, so patterns added later take effect
     * in the transfer; calling it again registers a second, empty file set.
     */
    public void initFileSet() {
        fileSet = new FileSet();
        fileSet.setDefaultexcludes(defaultExcludes);
        fileSet.setCaseSensitive(casesensitive);

        scp.addFileset(fileSet);
    }

    Set<String> includes = new HashSet<String>();
    Set<String> excludes = new HashSet<String>();

    /**
     * Each call adds the pattern to the set, then rebuilds one comma-separated list from every
     * pattern so far and replaces the file set's includes with it. For example, "*.csv" then
     * "*.txt" gives "*.csv,*.txt", in HashSet order rather than call order. A repeated pattern is
     * dropped by the set.
     */
    public void setIncludes(String pattern) {
        includes.add(pattern);
        String includeList = null;
        for (String include : includes) {
            if (includeList == null) {
                includeList = include;
            } else {
                includeList = includeList + "," + include;
            }
        }
        fileSet.setIncludes(includeList);
    }

    /**
     * Same rebuild as setIncludes, applied to the exclude patterns.
     */
    public void setExcludes(String pattern) {
        excludes.add(pattern);
        String excludeList = null;
        for (String exclude : excludes) {
            if (excludeList == null) {
                excludeList = exclude;
            } else {
                excludeList = excludeList + "," + exclude;
            }
        }
        fileSet.setExcludes(excludeList);
    }

    public void setProject(AntProject project) {
        scp.setProject(project);
    }

    public void setTimeout(long timeout) {
        scp.setTimeout(timeout);
    }

    public void setFile(String scpLocalFile) {
        scp.setFile(scpLocalFile);
    }

    public void setRemoteTodir(String remoteToDir) {
        scp.setRemoteTodir(remoteToDir);
    }

    public void setPort(int port) {
        scp.setPort(port);
    }

    public void setSftp(boolean sftp) {
        scp.setSftp(sftp);
    }

    public void setTrust(boolean trust) {
        scp.setTrust(trust);
    }

    public void setKeyfile(String scpKeyFile) {
        scp.setKeyfile(scpKeyFile);
    }

    public void setKnownhosts(String scpKnownHosts) {
        scp.setKnownhosts(scpKnownHosts);
    }

    public void setPassphrase(String scpPassPhrase) {
        scp.setPassphrase(scpPassPhrase);
    }

    public void setProxyHost(String proxyHost) {
        scp.setProxyHost(proxyHost);
    }

    public void setProxyPort(int proxyPort) {
        scp.setProxyPort(proxyPort);
    }

    public void setProxyProtocol(int proxyProtocol) {
        scp.setProxyProtocol(proxyProtocol);
    }

    public void setProxyUser(String proxyUser) {
        scp.setProxyUser(proxyUser);
    }

    public void setProxyPassword(String proxyPassword) {
        scp.setProxyPassword(proxyPassword);
    }

    public void setAdditionalConnectionProperties(Properties props) {
        scp.setAdditionalConnectionProperties(props);
    }

    public void execute() {
        scp.execute();
    }

    public void setRemoteFile(String remoteFile) {
        scp.setRemoteFile(remoteFile);
    }

    public void setLocalTodir(String scpLocalDir) {
        scp.setLocalTodir(scpLocalDir);
    }

    public void setPreserveFileDate(boolean preserve) {
        scp.setPreserveFileDate(preserve);
    }

    public AtomicInteger getNbFiles() {
        return scp.getNbFiles();
    }

    public List<String> getDownloadedFileNameList() {
        return scp.getDownloadedFileNameList();
    }
}
