// Stand-in for the host's AgentOfflineEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.events;

public class AgentOfflineEvent {
}
