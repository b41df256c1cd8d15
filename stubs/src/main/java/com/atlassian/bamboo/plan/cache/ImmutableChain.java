// Stand-in for the host's ImmutableChain type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableChain extends ImmutablePlan {
}
