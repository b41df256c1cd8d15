// Stand-in for the host's PlanType type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan;

public enum PlanType {
    CHAIN,
    CHAIN_BRANCH,
    JOB
}
