// Stand-in for the host's AgentSecurityTokenServiceImpl type, with only the members the plug-in uses.
package com.atlassian.bamboo.agent;

import java.util.UUID;

public class AgentSecurityTokenServiceImpl implements AgentSecurityTokenService {
    private static final String TOKEN = UUID.randomUUID().toString();

    @Override
    public String getSecurityToken() {
        return TOKEN;
    }
}
