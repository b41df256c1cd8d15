// Stand-in for the host's RemoteAgentDefinition type, with only the members the plug-in uses.
package com.atlassian.bamboo.buildqueue;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;

public interface RemoteAgentDefinition extends PipelineDefinition {
    CapabilitySet getCapabilitySet();

    void setCapabilitySet(CapabilitySet capabilitySet);
}
