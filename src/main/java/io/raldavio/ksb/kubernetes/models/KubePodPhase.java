package io.raldavio.ksb.kubernetes.models;

import org.apache.commons.lang.NotImplementedException;

public enum KubePodPhase {
    PENDING("Pending"),
    RUNNING("Running"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    UNKNOWN("Unknown");

    private final String key;

    KubePodPhase(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matching is exact and case-sensitive. Null or any other string throws
     * NotImplementedException.
     */
    public static KubePodPhase fromKey(String key) {
        if (key == null) throw new NotImplementedException();

        switch (key) {
            case "Pending": return PENDING;
            case "Running": return RUNNING;
            case "Succeeded": return SUCCEEDED;
            case "Failed": return FAILED;
            case "Unknown": return UNKNOWN;
            default:
                throw new NotImplementedException();
        }
    }
}
