// Stand-in for the host's PluginLicenseRemovedEvent type, with only the members the plug-in uses.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {
}
