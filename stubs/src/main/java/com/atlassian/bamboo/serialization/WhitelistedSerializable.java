// Stand-in for the host's WhitelistedSerializable type, with only the members the plug-in uses.
package com.atlassian.bamboo.serialization;

public interface WhitelistedSerializable {
}
