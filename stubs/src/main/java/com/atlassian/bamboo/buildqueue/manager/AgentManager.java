// Stand-in for the host's AgentManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.buildqueue.PipelineDefinition;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import java.util.List;
import java.util.concurrent.TimeoutException;

public interface AgentManager {
    List<BuildAgent> getAllRemoteAgents();

    void savePipeline(PipelineDefinition pipelineDefinition);

    void stopAgent(BuildAgent agent);

    void removeAgent(long agentId) throws TimeoutException;
}
