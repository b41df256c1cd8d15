// Stand-in for the host's AgentAssignmentServiceHelper type, with only the members the plug-in uses.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.v2.build.CommonContext;

public final class AgentAssignmentServiceHelper {
    private AgentAssignmentServiceHelper() {
    }

    /**
     * The context itself stands for the executable that agents are assigned to.
     */
    public static CommonContext asExecutable(CommonContext context) {
        return context;
    }
}
