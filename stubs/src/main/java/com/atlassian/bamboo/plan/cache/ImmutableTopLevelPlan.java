// Stand-in for the host's ImmutableTopLevelPlan type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableTopLevelPlan extends ImmutableChain {
}
