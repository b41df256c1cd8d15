// Stand-in for the host's AdministrationConfigurationAccessor type, with only the members the plug-in uses.
package com.atlassian.bamboo.configuration;

public interface AdministrationConfigurationAccessor {
    AdministrationConfiguration getAdministrationConfiguration();
}
