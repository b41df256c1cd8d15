// Stand-in for the host's AgentBuildingStatus type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent;

public interface AgentBuildingStatus extends AgentStatus {
    String getDisplayName();

    String getUrl();
}
