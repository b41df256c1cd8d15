// Stand-in for the host's JobRunnerResponse type, with only the members the plug-in uses.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean isSuccess;
    private final String message;

    private JobRunnerResponse(boolean isSuccess, String message) {
        this.isSuccess = isSuccess;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, cause.getMessage());
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getMessage() {
        return message;
    }
}
