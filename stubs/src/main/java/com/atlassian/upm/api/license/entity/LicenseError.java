// Stand-in for the host's LicenseError type, with only the members the plug-in uses.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
}
