// Stand-in for the host's BuildUtils type, with only the members the plug-in uses.
package com.atlassian.bamboo.util;

public final class BuildUtils {
    private BuildUtils() {
    }

    public static String getCurrentVersion() {
        return System.getProperty("bamboo.version", "9.2.1");
    }
}
