// Stand-in for the host's ExecutorCalculator type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.queue;

import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.requirement.ImmutableRequirementSet;

public class ExecutorCalculator {
    public ImmutableRequirementSet getRequirementSet(CommonContext context) {
        return context.getRequirementSet();
    }
}
