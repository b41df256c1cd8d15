// Stand-in for the host's JobRunnerRequest type, with only the members the plug-in uses.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();
}
