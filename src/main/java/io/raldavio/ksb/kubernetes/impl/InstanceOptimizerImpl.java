package io.raldavio.ksb.kubernetes.impl;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.build.BuildExecutionManager;
import com.atlassian.bamboo.buildqueue.manager.AgentAssignmentServiceHelper;
import com.atlassian.bamboo.buildqueue.properties.DistributedProperties;
import com.atlassian.bamboo.plan.ExecutableAgentsHelper;
import com.atlassian.bamboo.resultsummary.AgentResultsSummaryManager;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import com.atlassian.bamboo.v2.build.queue.BuildQueueManager;
import com.atlassian.bamboo.v2.build.queue.ExecutorCalculator;
import com.atlassian.bamboo.v2.build.requirement.ImmutableRequirementSet;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.spring.container.ContainerManager;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.InstanceOptimizer;
import io.raldavio.ksb.kubernetes.models.OptimizerStopResult;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.SettingService;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Determines which instances should be started or stopped. Instances could be in an
 * intermediate state (neither running nor stopped) such as deploying or loading.
 * We will take that into account.
 */
@BambooComponent("instanceOptimizer")
@SuppressWarnings("PMD.CouplingBetweenObjects")
public class InstanceOptimizerImpl implements InstanceOptimizer {
  private static final Logger logger = LoggerFactory.getLogger(InstanceOptimizerImpl.class);

  private final BuildQueueManager buildQueueManager;
  private final BuildExecutionManager buildExecutionManager;
  private final AgentResultsSummaryManager agentResultsSummaryManager;
  private final ExecutableAgentsHelper executableAgentsHelper;
  private final TimeKeeper timeKeeper;
  private final InstanceService instanceService;
  private final SettingService settingService;
  private final ExecutorCalculator executorCalculator;

  @Autowired
  public InstanceOptimizerImpl(
      final @BambooImport BuildQueueManager buildQueueManager,
      final @BambooImport BuildExecutionManager buildExecutionManager,
      final @BambooImport
          AgentResultsSummaryManager agentResultsSummaryManager,
      final @BambooImport ExecutableAgentsHelper executableAgentsHelper,
      final TimeKeeper timeKeeper,
      final InstanceService instanceService,
      final SettingService settingService
  ) {
    this.buildQueueManager = buildQueueManager;
    this.buildExecutionManager = buildExecutionManager;
    this.agentResultsSummaryManager = agentResultsSummaryManager;
    this.executableAgentsHelper = executableAgentsHelper;
    this.timeKeeper = timeKeeper;
    this.instanceService = instanceService;
    this.settingService = settingService;
    // ExecutorCalculator is not injected. It is created here and autowired through the container
    // so its own dependencies are set.
    this.executorCalculator = new ExecutorCalculator();
    ContainerManager.autowireComponent(executorCalculator);
  }

  @Override
  @SuppressWarnings({"CheckStyle", "PMD.AvoidFinalLocalVariable", "PMD.GuardLogStatement"})
  public Instance toStart(
      final List<Instance> instances,
      final ResultKey queuedBuildResultKey
  ) {
    // A null result means nothing to start.
    if (instances == null || instances.isEmpty()) {
      logger.debug("No instances defined, not starting any");
      return null;
    }

    // This is empty when the build is no longer queued or its requirements cannot be resolved.
    final Collection<BuildAgent> agents = getExecutableAgents(queuedBuildResultKey);
    if (agents.isEmpty()) {
      logger.debug("No agents can execute build, aborting");
      return null;
    }

    // If any capable agent is enabled, online, idle and has no other queued build, the build runs
    // without starting an instance. The build itself is ignored in the queue check, otherwise it
    // would always count as queued for every agent that can run it.
    for (BuildAgent agent : agents) {
      if (isAvailable(agent) && hasNothingRunning(agent)
          && hasNothingQueued(agent, queuedBuildResultKey)) {
        // For one of the executable agents the build can start immediately.
        return null;
      }
    }

    // Any mode other than "conservative" lets another instance wake up while one is still
    // DEPLOYING or LOADING.
    final boolean isConservativeAutoStart = settingService
        .instanceAutoStartMode()
        .equals(Constants.INSTANCE_AUTO_START_MODE_CONSERVATIVE);

    // The build cannot immediately be started. So we will find an instance to start
    for (BuildAgent agent : agents) {
      // Agents are checked in iteration order. The first AUTOMATIC instance without error whose
      // desired state is INACTIVE is chosen. Instances in other combinations, such as desired
      // DELETED, are passed over.
      if (agent.isActive()) {
        // Instance for this agent is already running, no need to start it
        continue;
      }
      final Instance instance = instanceService.findInstanceFor(agent, instances);
      if (instance == null) {
        continue;
      }
      if (instance.pool != InstancePool.AUTOMATIC) {
        // We won't consider instances for different pools
        continue;
      }
      if (instance.currentState == InstanceState.ERROR) {
        // Cannot start an instance with errors
        continue;
      }
      if (instance.desiredState == InstanceState.ACTIVE
          && (instance.currentState == InstanceState.DEPLOYING
          || instance.currentState == InstanceState.LOADING)) {
        if (isConservativeAutoStart) {
          // There is already an instance starting up. Return, we do not want to wake-up
          // other instances if the current one is not even running yet.
          return null;
        }
      } else if (instance.desiredState == InstanceState.INACTIVE) {
        // We will wake-up this instance
        return instance;
      }
    }
    return null;
  }

  @Override
  public OptimizerStopResult shouldStop(final Instance instance) {
    // We will use an early return if the instance can definitely not be stopped.

    if (instance.desiredState != InstanceState.ACTIVE) {
      // We only care about instances that are running or should be running
      return OptimizerStopResult.doNotStop();
    }

    if (instance.pool == InstancePool.MANUAL) {
      // We never stop manual instances.
      return OptimizerStopResult.doNotStop();
    }

    if ((instance.pool == InstancePool.TASK) && (!instance.stopWhenIdle)) {
      // TASK instance with `stopWhenIdle` disabled
      return OptimizerStopResult.doNotStop();
    }

    final BuildAgent agent = instanceService.getAgentFor(instance);
    if (agent == null) {
      // We don't have an agent for this instance.
      if (instance.pool == InstancePool.AUTOMATIC && instance.startedAt != null) {
        // We only stop in case a grace period is reached.
        final int gracePeriodInMillis = settingService.instanceGracePeriodInMin() * Constants.MILLIS_IN_MINUTE;
        // For example, a 15-minute grace period gives 900000 ms, so an instance started at 1000000
        // is stopped from 1900000 on. Settings above 35791 minutes overflow the int.
        final boolean shouldStop = timeKeeper.utcNowMs() - instance.startedAt
            >= gracePeriodInMillis;
        return shouldStop ? OptimizerStopResult.doStop("grace period exceeded")
            : OptimizerStopResult.doNotStop();
      }
      // We need an agent to continue below.
      return OptimizerStopResult.doNotStop();
    }

    // An agent exists but the instance is still deploying, loading or in error, so it is kept.
    if (instance.currentState != InstanceState.ACTIVE) {
      return OptimizerStopResult.doNotStop();
    }

    // A null key means no queued build is ignored.
    final boolean isStoppable =
        hasNothingRunning(agent)
            && hasNothingQueued(agent, null)
            && instanceService.isStoppable(instance);
    if (!isStoppable) {
      return OptimizerStopResult.doNotStop();
    }

    // For example, a 30-minute idle time gives 1800000 ms.
    final int idleTimeInMillis = settingService.instanceIdleTimeInMin() * Constants.MILLIS_IN_MINUTE;
    final boolean shouldStop = isIdleLongerThan(agent, idleTimeInMillis);
    return shouldStop ? OptimizerStopResult.doStop("idle time exceeded")
        : OptimizerStopResult.doNotStop();
  }

  /**
   * Returns true when no queued build lists this agent as a possible executor. Keys are compared
   * by getKey(). A null executor set counts as not including this agent.
   */
  private boolean hasNothingQueued(
      final BuildAgent agent,
      final ResultKey ignoreResultKey
  ) {
    final Iterable<BuildQueueManager.QueuedResultKey> queuedResultKeys =
        buildQueueManager.getQueuedExecutables();
    for (BuildQueueManager.QueuedResultKey queuedResultKey : queuedResultKeys) {
      final ResultKey resultKey = queuedResultKey.getResultKey();
      // Possibly ignore one result-key; it is likely this build is passed into toStart
      if (ignoreResultKey != null && ignoreResultKey.getKey().equals(resultKey.getKey())) {
        continue;
      }
      final Set<Long> agentIds = buildQueueManager.getExecutorsForQueuedExecutable(resultKey);
      if (agentIds != null && agentIds.contains(agent.getId())) {
        // Found a queued result for this agent
        return false;
      }
    }
    return true;
  }

  /**
   * Disabled and offline agents are included, so the agents of stopped instances can be chosen to
   * start.
   */
  private Collection<BuildAgent> getExecutableAgents(final ResultKey resultKey) {
    final BuildQueueManager.QueueItemView<CommonContext> queueItemView =
        buildQueueManager.peekContext(resultKey);
    if (queueItemView == null) {
      return new ArrayList<>();
    }
    final CommonContext commonContext = queueItemView.getView();
    if (commonContext == null) {
      return new ArrayList<>();
    }
    final ImmutableRequirementSet requirementSet = executorCalculator.getRequirementSet(
        commonContext
    );
    if (requirementSet == null) {
      return new ArrayList<>();
    }
    final ExecutableAgentsHelper.ExecutorQuery executorQuery = ExecutableAgentsHelper.ExecutorQuery
        .newQuery(
            requirementSet,
            AgentAssignmentServiceHelper.asExecutable(commonContext)
        )
        .withDisabledIncluded()
        .withOfflineIncluded();
    return executableAgentsHelper.getExecutableAgents(executorQuery);
  }

  private boolean isAvailable(final BuildAgent agent) {
    return agent.isEnabled() && agent.isActive();
  }

  /**
   * Both the busy flag and the execution manager must report no build.
   */
  private boolean hasNothingRunning(final BuildAgent agent) {
    final boolean isNotBusy = !agent.isBusy();

    // Also validate whether this agent executes no builds.
    final boolean executesNoBuilds = buildExecutionManager.getBuildRunningOnAgent(agent.getId())
        == null;
    return isNotBusy && executesNoBuilds;
  }

  /**
   * Last activity is the latest of the last build completion or cancellation and the agent's
   * startup, so a freshly started agent counts from its startup. Any RuntimeException, or no date
   * at all, makes the agent count as idle. For example, with a threshold of 1800000 and activity
   * 1200000 ms ago, the agent is not idle yet.
   */
  private boolean isIdleLongerThan(
      final BuildAgent agent,
      final long agentIdleThresholdMillis
  ) {
    // Get approximately when the agent's build completed (possible null)
    Date lastActivity = null;
    try {
      Date lastBuildTime = null;

      final BuildResultsSummary summary =
          agentResultsSummaryManager.getLatestSummaryForAgent(agent.getId());
      if (summary != null) {
        final Date lastBuildCompletedTime = summary.getBuildCompletedDate();
        final Date lastBuildCancelledTime = summary.getBuildCancelledDate();
        if ((lastBuildCompletedTime != null) && (lastBuildCancelledTime != null)) {
          lastBuildTime = Utils.getMostRecentDate(lastBuildCompletedTime, lastBuildCancelledTime);
        } else if (lastBuildCompletedTime != null) {
          lastBuildTime = lastBuildCompletedTime;
        } else if (lastBuildCancelledTime != null) {
          lastBuildTime = lastBuildCancelledTime;
        }
      }

      Date lastStartupTime = null;
      final DistributedProperties properties = Narrow.reinterpret(
          agent.getDefinition(),
          DistributedProperties.class
      );
      // Without distributed properties, only the build time counts.
      if (properties != null) {
        lastStartupTime = properties.getLastStartupTime();
      }
      if (lastBuildTime != null && lastStartupTime != null) {
        // Choose the latest date
        lastActivity = Utils.getMostRecentDate(lastBuildTime, lastStartupTime);
      } else if (lastBuildTime != null) {
        lastActivity = lastBuildTime;
      } else {
        lastActivity = lastStartupTime;
      }
    } catch (RuntimeException ex) {
      // Log and continue without a last activity date
      logger.warn("Unable to get agent last activity date.", ex);
    }

    // If we do not have a date for last activity then we assume the agent is idle.
    // If we do have a date, check for configured 'idle' period length.
    return lastActivity == null
        || Utils.getMillisDistanceToNow(timeKeeper.utcNowMs(), lastActivity)
            >= agentIdleThresholdMillis;
  }
}
