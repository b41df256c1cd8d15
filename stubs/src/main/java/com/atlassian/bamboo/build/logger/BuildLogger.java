// Stand-in for the host's BuildLogger type, with only the members the plug-in uses.
package com.atlassian.bamboo.build.logger;

public interface BuildLogger {
    String addBuildLogEntry(String entry);

    String addErrorLogEntry(String entry);
}
