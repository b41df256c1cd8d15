// Stand-in for the host's BambooFilenameUtils type, with only the members the plug-in uses.
package com.atlassian.bamboo.util;

public final class BambooFilenameUtils {
    private BambooFilenameUtils() {
    }

    /**
     * True when a ".." element would lead out of the directory the path starts in.
     */
    public static boolean doesPathFollowToParentDirectory(String path) {
        if (path == null) {
            return false;
        }
        int depth = 0;
        for (String element : path.split("[/\\\\]")) {
            if (element.equals("..")) {
                depth--;
            } else if (!element.isEmpty() && !element.equals(".")) {
                depth++;
            }
            if (depth < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for "/x", "\\x" and Windows drive paths such as "c:\\x".
     */
    public static boolean isPathAbsolute(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("\\") || path.matches("^[a-zA-Z]:.*"));
    }
}
