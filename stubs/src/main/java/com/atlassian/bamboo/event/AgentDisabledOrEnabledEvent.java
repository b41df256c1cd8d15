// Stand-in for the host's AgentDisabledOrEnabledEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event;

public class AgentDisabledOrEnabledEvent {
}
