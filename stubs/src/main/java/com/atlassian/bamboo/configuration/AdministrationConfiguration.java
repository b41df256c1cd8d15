// Stand-in for the host's AdministrationConfiguration type, with only the members the plug-in uses.
package com.atlassian.bamboo.configuration;

public interface AdministrationConfiguration {
    String getBaseUrl();

    boolean isSecurityTokenRequiredFromAgents();
}
