// Stand-in for the host's PluginLicenseChangeEvent type, with only the members the plug-in uses.
package com.atlassian.upm.api.license.event;

public class PluginLicenseChangeEvent {
}
