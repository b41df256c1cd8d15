// Stand-in for the host's JobRunnerKey type, with only the members the plug-in uses.
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
    private final String id;

    private JobRunnerKey(String id) {
        this.id = id;
    }

    public static JobRunnerKey of(String id) {
        return new JobRunnerKey(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobRunnerKey && id.equals(((JobRunnerKey) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
