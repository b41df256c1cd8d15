// Stand-in for the host's PluginLicenseEventRegistry type, with only the members the plug-in uses.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);
}
