// Stand-in for the host's CommonContext type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.v2.build.requirement.ImmutableRequirementSet;

public interface CommonContext {
    /**
     * What an agent must offer to run this build or deployment.
     */
    ImmutableRequirementSet getRequirementSet();
}
