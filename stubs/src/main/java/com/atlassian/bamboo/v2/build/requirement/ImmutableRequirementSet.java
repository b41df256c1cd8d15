// Stand-in for the host's ImmutableRequirementSet type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.requirement;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ImmutableRequirementSet {
    private final Set<String> capabilityKeys;

    public ImmutableRequirementSet(Set<String> capabilityKeys) {
        this.capabilityKeys = Collections.unmodifiableSet(new HashSet<>(capabilityKeys));
    }

    /**
     * True when the set holds a capability for every required key.
     */
    public boolean isSatisfiedBy(CapabilitySet capabilitySet) {
        return capabilityKeys.stream().allMatch(key -> capabilitySet.getCapability(key) != null);
    }
}
