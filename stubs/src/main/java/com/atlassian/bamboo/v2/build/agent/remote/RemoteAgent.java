// Stand-in for the host's RemoteAgent type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent.remote;

import com.atlassian.bamboo.agent.bootstrap.AgentContext;

public final class RemoteAgent {
    private static AgentContext context;

    private RemoteAgent() {
    }

    /**
     * Throws IllegalStateException when this JVM is not a remote agent.
     */
    public static AgentContext getContext() {
        if (context == null) {
            throw new IllegalStateException("Not running on a remote agent");
        }
        return context;
    }
}
