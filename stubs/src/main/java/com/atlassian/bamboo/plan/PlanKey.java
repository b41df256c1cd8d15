// Stand-in for the host's PlanKey type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan;

public interface PlanKey {
    String getKey();
}
