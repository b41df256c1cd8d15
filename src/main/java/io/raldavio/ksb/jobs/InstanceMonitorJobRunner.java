package io.raldavio.ksb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.utils.exceptions.InstanceException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Controls every instance on each run; the controller also applies the idle and grace-period stops.
 */
@BambooComponent("instanceMonitorJobRunner")
public class InstanceMonitorJobRunner implements JobRunner {
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(Constants.JOB_INSTANCE_MONITOR);

    private final InstanceController instanceController;

    @Autowired
    public InstanceMonitorJobRunner(InstanceController instanceController) {
        this.instanceController = instanceController;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            instanceController.controlAll();
        } catch (InstanceException ex) {
            return JobRunnerResponse.failed(ex);
        }

        return JobRunnerResponse.success();
    }
}
