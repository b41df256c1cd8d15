// Stand-in for the host's AgentRegisteringEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event.agent;

import com.atlassian.bamboo.buildqueue.PipelineDefinition;

public class AgentRegisteringEvent {
    private final PipelineDefinition agent;

    public AgentRegisteringEvent(PipelineDefinition agent) {
        this.agent = agent;
    }

    public PipelineDefinition getAgent() {
        return agent;
    }
}
