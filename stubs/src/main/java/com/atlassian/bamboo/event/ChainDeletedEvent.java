// Stand-in for the host's ChainDeletedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanKey;

public class ChainDeletedEvent {
    private final PlanKey planKey;

    public ChainDeletedEvent(PlanKey planKey) {
        this.planKey = planKey;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }
}
