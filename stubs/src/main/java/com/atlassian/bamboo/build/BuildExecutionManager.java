// Stand-in for the host's BuildExecutionManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.ResultKey;

public interface BuildExecutionManager {
    /**
     * The key of the build running on the agent, or null.
     */
    ResultKey getBuildRunningOnAgent(long agentId);
}
