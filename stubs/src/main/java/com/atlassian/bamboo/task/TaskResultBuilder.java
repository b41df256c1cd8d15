// Stand-in for the host's TaskResultBuilder type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

public final class TaskResultBuilder {
    private TaskState taskState = TaskState.SUCCESS;

    private TaskResultBuilder() {
    }

    public static TaskResultBuilder newBuilder(CommonTaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success() {
        taskState = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResult build() {
        final TaskState state = taskState;
        return () -> state;
    }
}
