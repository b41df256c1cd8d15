// Stand-in for the host's ImmutablePlan type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanIdentifier;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.project.Project;

public interface ImmutablePlan extends PlanIdentifier {
    PlanType getPlanType();

    ImmutablePlan getMaster();

    Project getProject();

    boolean isMarkedForDeletion();
}
