// Stand-in for the host's PlanKeys type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan;

public final class PlanKeys {
    private PlanKeys() {
    }

    /**
     * Throws IllegalArgumentException for a key that is not "PROJECT-PLAN" or "PROJECT-PLAN-JOB".
     */
    public static PlanKey getPlanKey(String key) {
        if (key == null || !key.matches("[A-Z0-9]+-[A-Z0-9]+(-[A-Z0-9]+)?")) {
            throw new IllegalArgumentException("Invalid plan key: " + key);
        }
        return () -> key;
    }
}
