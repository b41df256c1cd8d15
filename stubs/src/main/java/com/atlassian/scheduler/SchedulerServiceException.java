// Stand-in for the host's SchedulerServiceException type, with only the members the plug-in uses.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
