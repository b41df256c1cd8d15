// Stand-in for the host's AgentResultsSummaryManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.resultsummary;

public interface AgentResultsSummaryManager {
    BuildResultsSummary getLatestSummaryForAgent(long agentId);
}
