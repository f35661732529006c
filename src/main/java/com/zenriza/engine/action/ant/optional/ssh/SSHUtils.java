package com.zenriza.engine.action.ant.optional.ssh;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSHUtils {

    private SSHUtils() {
    }

    /**
     * Capturing the first token after "Receiving: " in the message, for instance in:
     * "Receiving: /tmp/file.txt" we will extract: /tmp/file.txt
     *
     * If nothing is found in this message, the result will be null.
     *
     */
    private static Pattern scpReceivingFilepattern = Pattern.compile("Receiving: (\\S+)");

    /**
     * Returns null for a null message or one with no "Receiving: " token. Only the first match
     * counts, and a path with a space is cut at that space.
     */
    public static String extractDownloadedFileNameFromScpRawMessage(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = scpReceivingFilepattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

}
