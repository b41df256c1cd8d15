// Stand-in for the host's SchedulerService: runs each scheduled job on its interval in a scheduled executor.
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the job runners by key and the scheduled jobs by id. A job whose runner is not registered
 * is skipped when it falls due.
 */
public class HostScheduler implements SchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(HostScheduler.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        logger.info("Registered job runner {}", jobRunnerKey);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
        logger.info("Unregistered job runner {}", jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        // The host's scheduler takes an interval of 0 as a single run, but here it makes
        // scheduleAtFixedRate throw. A first run time already past gives delay 0: 5000 ms ago
        // gives max(0, -5000) = 0.
        long interval = jobConfig.getSchedule().getIntervalInMillis();
        long delay = Math.max(0, jobConfig.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
        jobs.put(jobId, jobConfig);
        futures.put(jobId, executor.scheduleAtFixedRate(() -> runJob(jobId), delay, interval, TimeUnit.MILLISECONDS));
        logger.info("Scheduled job {} every {} ms, first run in {} ms", jobId, interval, delay);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
            logger.info("Unscheduled job {}", jobId);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        // These details carry only the job id, while the host's details also report the runner
        // key, schedule and next run time.
        return jobs.containsKey(jobId) ? () -> jobId : null;
    }

    /**
     * Runs a scheduled job now, as the executor does when it falls due; null when its runner is
     * not registered.
     */
    public JobRunnerResponse runJob(JobId jobId) {
        JobConfig jobConfig = jobs.get(jobId);
        JobRunner runner = jobConfig == null ? null : runners.get(jobConfig.getJobRunnerKey());
        if (runner == null) {
            return null;
        }
        try {
            JobRunnerRequest request = () -> jobId;
            return runner.runJob(request);
        } catch (RuntimeException ex) {
            logger.error("Job {} failed", jobId, ex);
            return JobRunnerResponse.failed(ex);
        }
    }

    public Set<JobRunnerKey> getJobRunnerKeys() {
        return runners.keySet();
    }

    public Set<JobId> getJobIds() {
        return jobs.keySet();
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
