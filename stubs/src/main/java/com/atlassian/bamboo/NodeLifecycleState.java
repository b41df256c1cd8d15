// Stand-in for the host's NodeLifecycleState type, with only the members the plug-in uses.
package com.atlassian.bamboo;

public enum NodeLifecycleState {
    RUNNING
}
