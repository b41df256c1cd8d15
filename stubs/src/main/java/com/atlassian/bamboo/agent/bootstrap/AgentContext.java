// Stand-in for the host's AgentContext type, with only the members the plug-in uses.
package com.atlassian.bamboo.agent.bootstrap;

public interface AgentContext {
}
