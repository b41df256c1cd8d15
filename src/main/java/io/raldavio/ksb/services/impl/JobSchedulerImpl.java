/*
 * Registers three job runners with the Atlassian scheduler and schedules them as repeating jobs
 * that run once per cluster. register binds each runner object to its runner key, and start
 * schedules jobs under the job ids from Constants that refer to those keys. stop removes the
 * scheduled jobs by id and unregister removes the runner bindings, so the two pairs are separate
 * steps. The cluster and instance monitors repeat every minute and the event cleaner every five
 * minutes. Each job's first run is pushed 15 to 25 seconds into the future by its own random
 * jitter.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.jobs.ClusterMonitorJobRunner;
import io.raldavio.ksb.jobs.EventCleanerJobRunner;
import io.raldavio.ksb.jobs.InstanceMonitorJobRunner;
import io.raldavio.ksb.services.JobScheduler;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.KubernetesPluginException;

import java.util.Date;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("jobScheduler")
public class JobSchedulerImpl implements JobScheduler {
    private static final int JOB_INTERVAL_ONE_MINUTE = Constants.MILLIS_IN_MINUTE;
    /**
     * 5 × 60,000 ms.
     */
    private static final int JOB_INTERVAL_FIVE_MINUTES = 300000;
    /**
     * One shared generator, used only to pick the jitter for each first run.
     */
    private static final Random RANDOM = new Random();
    /**
     * First run lands at now + 15000 + nextInt(10000) ms, between 15000 and 24999 ms from now,
     * since the bound of nextInt is exclusive.
     */
    private static final int MIN_DELAY = 15000;
    private static final int MAX_JITTER = 10000;

    private final SchedulerService schedulerService;
    private final TimeKeeper timeKeeper;
    private final ClusterMonitorJobRunner clusterMonitorJobRunner;
    private final InstanceMonitorJobRunner instanceMonitorJobRunner;
    private final EventCleanerJobRunner eventCleanerJobRunner;

    @Autowired
    public JobSchedulerImpl(
            @BambooImport SchedulerService schedulerService,
            TimeKeeper timeKeeper,
            ClusterMonitorJobRunner clusterMonitorJobRunner,
            InstanceMonitorJobRunner instanceMonitorJobRunner,
            EventCleanerJobRunner eventCleanerJobRunner) {
        this.schedulerService = schedulerService;
        this.timeKeeper = timeKeeper;
        this.clusterMonitorJobRunner = clusterMonitorJobRunner;
        this.instanceMonitorJobRunner = instanceMonitorJobRunner;
        this.eventCleanerJobRunner = eventCleanerJobRunner;
    }

    @Override
    public void register() {
        schedulerService.registerJobRunner(ClusterMonitorJobRunner.JOB_RUNNER_KEY, clusterMonitorJobRunner);
        schedulerService.registerJobRunner(InstanceMonitorJobRunner.JOB_RUNNER_KEY, instanceMonitorJobRunner);
        schedulerService.registerJobRunner(EventCleanerJobRunner.JOB_RUNNER_KEY, eventCleanerJobRunner);
    }

    @Override
    public void unregister() {
        schedulerService.unregisterJobRunner(ClusterMonitorJobRunner.JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(InstanceMonitorJobRunner.JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(EventCleanerJobRunner.JOB_RUNNER_KEY);
    }

    @Override
    public void start() {
        // In a clustered Bamboo, each run of these jobs happens on only one node rather than on
        // every node.
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        // Each job draws its own jitter, so the three first runs usually fall at different
        // moments.
        int clusterMonitorJitter = RANDOM.nextInt(MAX_JITTER);
        Date clusterMonitorFirstRun = new Date(timeKeeper.utcNowMs() + MIN_DELAY + clusterMonitorJitter);
        JobConfig clusterMonitorJobConfig = JobConfig.forJobRunnerKey(ClusterMonitorJobRunner.JOB_RUNNER_KEY)
                .withRunMode(runMode)
                .withSchedule(Schedule.forInterval(JOB_INTERVAL_ONE_MINUTE, clusterMonitorFirstRun));
        // If this throws, the exception leaves start(), and the jobs after it are not scheduled.
        schedule(Constants.JOB_CLUSTER_MONITOR, clusterMonitorJobConfig);

        int instanceMonitorJitter = RANDOM.nextInt(MAX_JITTER);
        Date instanceMonitorFirstRun = new Date(timeKeeper.utcNowMs() + MIN_DELAY + instanceMonitorJitter);
        JobConfig instanceMonitorJobConfig = JobConfig.forJobRunnerKey(InstanceMonitorJobRunner.JOB_RUNNER_KEY)
                .withRunMode(runMode)
                .withSchedule(Schedule.forInterval(JOB_INTERVAL_ONE_MINUTE, instanceMonitorFirstRun));
        schedule(Constants.JOB_INSTANCE_MONITOR, instanceMonitorJobConfig);

        int eventCleanerJitter = RANDOM.nextInt(MAX_JITTER);
        Date eventCleanerFirstRun = new Date(timeKeeper.utcNowMs() + MIN_DELAY + eventCleanerJitter);
        JobConfig eventCleanerJobConfig = JobConfig.forJobRunnerKey(EventCleanerJobRunner.JOB_RUNNER_KEY)
                .withRunMode(runMode)
                .withSchedule(Schedule.forInterval(JOB_INTERVAL_FIVE_MINUTES, eventCleanerFirstRun)); // Every five minutes
        schedule(Constants.JOB_EVENT_CLEANER, eventCleanerJobConfig);
    }

    @Override
    public void stop() {
        // Only the jobs are removed here; the runners stay registered until unregister is called.
        unschedule(Constants.JOB_CLUSTER_MONITOR);
        unschedule(Constants.JOB_INSTANCE_MONITOR);
        unschedule(Constants.JOB_EVENT_CLEANER);
    }

    private void schedule(String jobId, JobConfig jobConfig) {
        try {
            schedulerService.scheduleJob(JobId.of(jobId), jobConfig);
        } catch (SchedulerServiceException ex) {
            // The checked scheduler exception is rethrown as KubernetesPluginException, keeping it
            // as the cause and using Utils for the message.
            throw new KubernetesPluginException(Utils.getExceptionMessage(ex), ex);
        }
    }

    private void unschedule(String jobId) {
        // Looking up the details first means a job that was never scheduled, or was already
        // removed, is skipped without a call to unscheduleJob.
        JobDetails jobDetails = schedulerService.getJobDetails(JobId.of(jobId));

        if (jobDetails != null) {
            schedulerService.unscheduleJob(jobDetails.getJobId());
        }
    }
}
