// Stand-in for the host's ActionParametersMap type, with only the members the plug-in uses.
package com.atlassian.bamboo.collections;

public interface ActionParametersMap {
    String getString(String key);

    String getString(String key, String defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key);
}
