// Stand-in for the host's MultipleChainsDeletedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanKey;
import java.util.List;

public class MultipleChainsDeletedEvent {
    private final List<PlanKey> planKeys;

    public MultipleChainsDeletedEvent(List<PlanKey> planKeys) {
        this.planKeys = planKeys;
    }

    public Iterable<PlanKey> getPlanKeys() {
        return planKeys;
    }
}
