/*
 * Task bean that switches an instance to INACTIVE by calling the inherited setInstanceState with
 * the task context and that target state.
 */
package io.raldavio.ksb.tasks;

import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;

import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.services.PluginContainerManager;
import io.raldavio.ksb.tasks.base.BaseInstanceTask;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("stopInstanceTask")
public class StopInstanceTask extends BaseInstanceTask {
    @Autowired
    public StopInstanceTask(PluginContainerManager pluginContainerManager) {
        super(pluginContainerManager);
    }

    @Override
    public TaskResult execute(@NotNull CommonTaskContext taskContext) {
        // The result comes entirely from the base class; this task differs from the start task
        // only in the state passed.
        return setInstanceState(taskContext, InstanceState.INACTIVE);
    }
}
