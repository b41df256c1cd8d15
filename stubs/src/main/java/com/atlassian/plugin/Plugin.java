// Stand-in for the host's Plugin type, with only the members the plug-in uses.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
