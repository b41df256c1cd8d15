// Stand-in for the host's AgentSecurityTokenService type, with only the members the plug-in uses.
package com.atlassian.bamboo.agent;

public interface AgentSecurityTokenService {
    String getSecurityToken();
}
