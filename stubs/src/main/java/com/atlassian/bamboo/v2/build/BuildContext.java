// Stand-in for the host's BuildContext type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanKey;

public interface BuildContext extends CommonContext {
    int getBuildNumber();

    String getPlanName();

    PlanKey getTypedPlanKey();
}
