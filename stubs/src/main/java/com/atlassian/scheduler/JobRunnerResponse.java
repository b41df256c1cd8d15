// Stand-in for the host's JobRunnerResponse type, with only the members the plug-in uses.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean isSuccess;

    private JobRunnerResponse(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false);
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
