// Stand-in for the host's CapabilityImpl type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent.capability;

public class CapabilityImpl {
    private final String key;
    private final String value;

    public CapabilityImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
