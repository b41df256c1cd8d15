// Stand-in for the host's TaskState type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS,
    FAILED
}
