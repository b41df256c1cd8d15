/*
 * Carries a decision on whether to stop: doNotStop() leaves the reason null, and doStop(reason)
 * sets the flag and the reason.
 */
package io.raldavio.ksb.kubernetes.models;

public class OptimizerStopResult {
    /**
     * Public and mutable, so holders can change either field after creation.
     */
    public boolean shouldStop;
    public String reason;

    public static OptimizerStopResult doNotStop() {
        return new OptimizerStopResult(false, null);
    }

    public static OptimizerStopResult doStop(String reason) {
        return new OptimizerStopResult(true, reason);
    }

    public OptimizerStopResult(boolean shouldStop, String reason) {
        this.shouldStop = shouldStop;
        this.reason = reason;
    }
}
