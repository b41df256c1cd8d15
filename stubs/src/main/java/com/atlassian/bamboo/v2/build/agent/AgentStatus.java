// Stand-in for the host's AgentStatus type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent;

public interface AgentStatus {
}
