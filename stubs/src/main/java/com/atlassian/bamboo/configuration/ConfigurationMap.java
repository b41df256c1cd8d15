// Stand-in for the host's ConfigurationMap type, with only the members the plug-in uses.
package com.atlassian.bamboo.configuration;

import java.util.Map;

public interface ConfigurationMap extends Map<String, String> {
    boolean getAsBoolean(String key);

    Long getAsLong(String key);
}
