// Stand-in for the host's CommonTaskType type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

public interface CommonTaskType {
    TaskResult execute(CommonTaskContext taskContext);
}
