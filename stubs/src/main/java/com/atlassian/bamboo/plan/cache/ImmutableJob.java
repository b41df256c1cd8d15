// Stand-in for the host's ImmutableJob type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableJob extends ImmutablePlan {
    ImmutableChain getParent();
}
