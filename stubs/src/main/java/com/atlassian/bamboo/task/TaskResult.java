// Stand-in for the host's TaskResult type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

public interface TaskResult {
    TaskState getTaskState();
}
