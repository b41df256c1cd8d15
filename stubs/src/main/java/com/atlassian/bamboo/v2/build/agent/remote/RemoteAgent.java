// Stand-in for the host's RemoteAgent type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent.remote;

import com.atlassian.bamboo.agent.bootstrap.AgentContext;

public final class RemoteAgent {
    private RemoteAgent() {
    }

    /**
     * Throws IllegalStateException when this JVM is not a remote agent, as the stand-in host
     * never is.
     */
    public static AgentContext getContext() {
        throw new IllegalStateException("Not running on a remote agent");
    }
}
