// Stand-in for the host's PlanIdentifier type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan;

public interface PlanIdentifier {
    PlanKey getPlanKey();

    String getBuildName();
}
