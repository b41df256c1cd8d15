// Stand-in for the host's BuildAgent type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent;

import com.atlassian.bamboo.buildqueue.PipelineDefinition;

public interface BuildAgent {
    long getId();

    String getName();

    AgentStatus getAgentStatus();

    boolean isEnabled();

    boolean isActive();

    boolean isBusy();

    PipelineDefinition getDefinition();
}
