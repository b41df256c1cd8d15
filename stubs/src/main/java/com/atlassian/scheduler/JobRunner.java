// Stand-in for the host's JobRunner type, with only the members the plug-in uses.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
