// Stand-in for the host's JobDetails type, with only the members the plug-in uses.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

public interface JobDetails {
    JobId getJobId();
}
