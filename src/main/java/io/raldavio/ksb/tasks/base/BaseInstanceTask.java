/*
 * Moves a stored instance to ACTIVE or INACTIVE from a build or deployment task and blocks until
 * the instance reports that state. setInstanceState looks up its collaborators in the plugin
 * container by name and checks the agent and the license. It asks the instance controller to start
 * or stop only when the stored desired state differs, then polls the repository in 10-second steps
 * until the current state matches or the configured timeout passes. Outcomes are reported through
 * the logging and result helpers inherited from BaseTask.
 */
package io.raldavio.ksb.tasks.base;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.LicenseChecker;
import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.EventService;
import io.raldavio.ksb.services.PluginContainerManager;
import io.raldavio.ksb.tasks.configurators.BaseInstanceTaskConfigurator;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.InstanceException;

import org.apache.commons.lang.NotImplementedException;

/**
 * Used by tasks which want to control an instance
 */
public abstract class BaseInstanceTask extends BaseTask {
    /**
     * Poll interval; the same amount is added to the elapsed-wait total each round, so waiting
     * time is counted in sleeps, not measured.
     */
    private static final int WAIT_INCREMENT_MILLIS = 10_000;

    protected final PluginContainerManager pluginContainerManager;

    protected BaseInstanceTask(final PluginContainerManager pluginContainerManager) {
        this.pluginContainerManager = pluginContainerManager;
    }

    protected TaskResult setInstanceState(final CommonTaskContext taskContext, final InstanceState desiredState) {
        BuildLogger buildLogger = taskContext.getBuildLogger();

        // Remote agents should not execute these tasks
        if (Utils.isRemoteAgent()) {
            return failWithErrorMessage("Instance tasks should not be executed on a remote agent", taskContext);
        }

        // A missing component throws RuntimeException instead of returning a failed task result;
        // the license is consulted only when starting, so stopping still works with an invalid
        // license.
        LicenseChecker licenseChecker = pluginContainerManager.getComponent("licenseChecker", LicenseChecker.class);
        if (licenseChecker == null) {
            throw new RuntimeException("LicenseChecker not resolvable");
        }

        if (desiredState == InstanceState.ACTIVE && !licenseChecker.isPluginLicenseValid()) {
            return failWithErrorMessage("You cannot start instances, as the plugin license is invalid. Please consult the license details.", taskContext);
        }

        InstanceRepository instanceRepository = pluginContainerManager.getComponent("instanceRepository", InstanceRepository.class);
        if (instanceRepository == null) {
            throw new RuntimeException("InstanceRepository not resolvable");
        }

        InstanceController instanceController = pluginContainerManager.getComponent("instanceController", InstanceController.class);
        if (instanceController == null) {
            throw new RuntimeException("InstanceController not resolvable");
        }

        EventService eventService = pluginContainerManager.getComponent("eventService", EventService.class);
        if (eventService == null) {
            throw new RuntimeException("EventService not resolvable");
        }

        String instanceId = taskContext.getConfigurationMap().get(BaseInstanceTaskConfigurator.INSTANCE_OPTION);

        Instance instance = instanceRepository.get(instanceId);

        Long timeoutInMin = taskContext.getConfigurationMap().getAsLong(BaseInstanceTaskConfigurator.TIMEOUT_OPTION);
        // The timeout option is read as minutes and scaled to milliseconds, before the instance
        // null check.
        long timeoutInMillis = timeoutInMin * Constants.MILLIS_IN_MINUTE;

        if (instance == null) {
            return failWithErrorMessage(String.format("Instance with id %s not found", instanceId), taskContext);
        }

        // An instance that is only created needs no transition to inactive
        if (desiredState == InstanceState.INACTIVE && instance.currentState == InstanceState.CREATED) {
            return successWithMessage(String.format("Instance %s has current state %s, no need to transition to %s", instance.name, InstanceState.CREATED, InstanceState.INACTIVE), taskContext);
        }

        // Start or stop is issued only when the stored desired state differs, so rerunning the
        // task for an instance already heading to the target just waits for it.
        if (instance.desiredState != desiredState) {
            String actor = getActor(taskContext.getCommonContext());

            try {
                // Only ACTIVE and INACTIVE are handled; any other state throws
                // NotImplementedException, which is not caught here, while controller failures
                // become a failed task result.
                switch (desiredState) {
                    case ACTIVE:
                        instanceController.startInstance(instanceId, actor);
                        break;
                    case INACTIVE:
                        instanceController.stopInstance(instanceId, actor);
                        break;
                    default:
                        throw new NotImplementedException();
                }
            } catch (InstanceException ex) {
                return failWithException(ex, taskContext);
            }

        }

        // The current state comes from the instance read before the start or stop call, so unless
        // it already matched, at least one sleep and reload happens.
        InstanceState currentState = instance.currentState;
        long totalWait = 0;

        while (currentState != desiredState) {
            // Checked before each sleep with strict greater-than, so the task fails only at the
            // first check after the timeout is exceeded; e.g. a 25,000 ms timeout gives sleeps to
            // 10,000, 20,000 and 30,000 ms, then fails at 30,000.
            if (totalWait > timeoutInMillis) {
                String log = String.format(
                        "Instance did not reach %s state within timeout of %s minutes.",
                        desiredState.toString(),
                        timeoutInMin
                );
                return failWithErrorMessage(log, taskContext);
            }

            String waitLog = String.format("Waiting for instance %s to reach state %s, current state is %s...", instance.name, desiredState.toString(), currentState.toString());
            buildLogger.addBuildLogEntry(waitLog);

            try {
                Thread.sleep(WAIT_INCREMENT_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the cancellation, and ends
                // the task with a success result.
                Thread.currentThread().interrupt();
                return successWithMessage("Build is cancelled, aborting", taskContext);
            }

            totalWait += WAIT_INCREMENT_MILLIS;

            // The instance is reloaded each round because the earlier copy is not updated by this
            // loop; if it has been removed, the task fails.
            instance = instanceRepository.get(instanceId);
            if (instance == null) {
                return failWithErrorMessage(String.format("Instance with id %s not found", instanceId), taskContext);
            }

            currentState = instance.currentState;
        }

        return successWithMessage(String.format("Instance %s reached state %s", instance.name, desiredState), taskContext);
    }

    /**
     * Builds the actor name passed to the controller from whichever context runs the task; a
     * context that is neither a build nor a deployment throws.
     */
    private String getActor(CommonContext context) {
        if (context instanceof BuildContext) {
            return this.getActor((BuildContext) context);
        }

        if (context instanceof DeploymentContext) {
            return this.getActor((DeploymentContext) context);
        }

        throw new NotImplementedException();
    }

    private String getActor(BuildContext buildContext) {
        int buildNumber = buildContext.getBuildNumber();
        String planName = buildContext.getPlanName();

        // E.g. plan Nightly with build 42 gives the task username followed by " - Nightly (42)".
        return String.format("%s - %s (%s)", Constants.TASK_USERNAME, planName, buildNumber);
    }

    private String getActor(DeploymentContext deploymentContext) {
        String versionName = deploymentContext.getDeploymentVersion().getName();
        String environmentName = deploymentContext.getEnvironmentName();

        // Same shape as the build form, with the environment name and deployment version name in
        // place of the plan and build number.
        return String.format("%s - %s (%s)", Constants.TASK_USERNAME, environmentName, versionName);
    }
}
