// Stand-in for the host's RunMode type, with only the members the plug-in uses.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
