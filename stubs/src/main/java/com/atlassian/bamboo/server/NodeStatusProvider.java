// Stand-in for the host's NodeStatusProvider type, with only the members the plug-in uses.
package com.atlassian.bamboo.server;

public interface NodeStatusProvider {
    NodeStatusInfo getNodeStatusInfo();
}
