/*
 * Helpers that write a message to the task's build log and return the matching Bamboo TaskResult:
 * errors go to the error log with a failed result, other messages to the normal log with a success
 * result.
 */
package io.raldavio.ksb.tasks.base;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;

public abstract class BaseTask implements CommonTaskType {
    protected TaskResult failWithException(Exception ex, CommonTaskContext taskContext) {
        // The exception message is prefixed with a fixed text; a null message is formatted as the
        // text "null".
        String message = String.format("Caught error when executing task: %s", ex.getMessage());
        return failWithErrorMessage(message, taskContext);
    }

    protected TaskResult failWithErrorMessage(String message, CommonTaskContext taskContext) {
        BuildLogger buildLogger = taskContext.getBuildLogger();
        TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        buildLogger.addErrorLogEntry(message);
        return taskResultBuilder.failed().build();
    }

    protected TaskResult successWithMessage(String message, CommonTaskContext taskContext) {
        BuildLogger buildLogger = taskContext.getBuildLogger();
        TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        buildLogger.addBuildLogEntry(message);
        return taskResultBuilder.success().build();
    }
}
