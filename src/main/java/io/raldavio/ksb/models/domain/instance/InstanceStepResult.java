/*
 * Reports one check of a step as one of the three InstanceStepResultType kinds. The constructor is
 * private, so results are built only through the static factories. Callers test a result with
 * isSuccess, isPending or isFailure.
 */
package io.raldavio.ksb.models.domain.instance;

/**
 * Result of a pending/long-running stoppable step, whose state continues to be checked until it completes either successfully or with failure.
 */
public class InstanceStepResult {

    public static InstanceStepResult success() {
        return new InstanceStepResult(InstanceStepResultType.SUCCESS, null);
    }

    public static InstanceStepResult pending() {
        return new InstanceStepResult(InstanceStepResultType.PENDING, null);
    }

    public static InstanceStepResult failure(String message) {
        return new InstanceStepResult(InstanceStepResultType.FAILURE, message);
    }

    /**
     * The message is a String.format pattern, e.g. failure("Pod %s not ready", "web") gives "Pod
     * web not ready". A call with only a string picks the overload above, so its percent signs are
     * kept as written.
     */
    public static InstanceStepResult failure(String message, Object... args) {
        return new InstanceStepResult(InstanceStepResultType.FAILURE, String.format(message, args));
    }

    private InstanceStepResultType type;
    private String errorMessage;

    private InstanceStepResult(InstanceStepResultType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return type == InstanceStepResultType.SUCCESS;
    }

    public boolean isFailure() {
        return type == InstanceStepResultType.FAILURE;
    }

    public boolean isPending() {
        return type == InstanceStepResultType.PENDING;
    }

    /**
     * Always null for success and pending results.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

}
