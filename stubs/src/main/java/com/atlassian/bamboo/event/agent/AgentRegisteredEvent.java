// Stand-in for the host's AgentRegisteredEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event.agent;

import com.atlassian.bamboo.buildqueue.PipelineDefinition;

public class AgentRegisteredEvent {
    private final PipelineDefinition agent;

    public AgentRegisteredEvent(PipelineDefinition agent) {
        this.agent = agent;
    }

    public PipelineDefinition getAgent() {
        return agent;
    }
}
