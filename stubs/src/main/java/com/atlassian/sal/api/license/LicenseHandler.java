// Stand-in for the host's LicenseHandler type, with only the members the plug-in uses.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
    String getServerId();
}
