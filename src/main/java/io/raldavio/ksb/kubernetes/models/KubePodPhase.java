/*
 * Maps the Kubernetes pod phase strings to enum values, and back through getKey.
 */
package io.raldavio.ksb.kubernetes.models;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum KubePodPhase {
    PENDING(Constants.POD_PHASE_PENDING),
    RUNNING(Constants.POD_PHASE_RUNNING),
    SUCCEEDED(Constants.POD_PHASE_SUCCEEDED),
    FAILED(Constants.POD_PHASE_FAILED),
    UNKNOWN(Constants.POD_PHASE_UNKNOWN);

    private final String key;

    KubePodPhase(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The switch labels must be compile-time constants, which is why the constants are used here
     * and not the enum's keys. A null key is rejected before the switch, because switching on a
     * null String throws a NullPointerException. Both null and any string that is not a known
     * phase throw NotImplementedException.
     */
    public static KubePodPhase fromKey(String key) {
        if (key == null) throw new NotImplementedException();

        switch (key) {
            case Constants.POD_PHASE_PENDING: return PENDING;
            case Constants.POD_PHASE_RUNNING: return RUNNING;
            case Constants.POD_PHASE_SUCCEEDED: return SUCCEEDED;
            case Constants.POD_PHASE_FAILED: return FAILED;
            case Constants.POD_PHASE_UNKNOWN: return UNKNOWN;
            default:
                throw new NotImplementedException();
        }
    }
}
