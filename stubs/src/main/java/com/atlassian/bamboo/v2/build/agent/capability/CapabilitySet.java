// Stand-in for the host's CapabilitySet type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.LinkedHashMap;
import java.util.Map;

public class CapabilitySet {
    private final Map<String, CapabilityImpl> capabilities = new LinkedHashMap<>();

    public CapabilityImpl getCapability(String key) {
        return capabilities.get(key);
    }

    public void addCapability(CapabilityImpl capability) {
        capabilities.put(capability.getKey(), capability);
    }
}
