// Stand-in for the host's ChainMovedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.chains.events;

import com.atlassian.bamboo.plan.PlanKey;

public class ChainMovedEvent {
    private final PlanKey originalPlanKey;
    private final PlanKey newPlanKey;

    public ChainMovedEvent(PlanKey originalPlanKey, PlanKey newPlanKey) {
        this.originalPlanKey = originalPlanKey;
        this.newPlanKey = newPlanKey;
    }

    public PlanKey getOriginalPlanKey() {
        return originalPlanKey;
    }

    public PlanKey getNewPlanKey() {
        return newPlanKey;
    }
}
