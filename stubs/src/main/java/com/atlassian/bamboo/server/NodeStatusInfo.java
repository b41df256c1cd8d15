// Stand-in for the host's NodeStatusInfo type, with only the members the plug-in uses.
package com.atlassian.bamboo.server;

import com.atlassian.bamboo.NodeLifecycleState;

public interface NodeStatusInfo {
    NodeLifecycleState getNodeLifecycleState();
}
