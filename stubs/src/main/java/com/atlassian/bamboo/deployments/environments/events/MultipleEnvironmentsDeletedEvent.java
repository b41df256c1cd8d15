// Stand-in for the host's MultipleEnvironmentsDeletedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.environments.events;

import java.util.List;

public class MultipleEnvironmentsDeletedEvent {
    private final List<Long> deletedEnvironmentIds;

    public MultipleEnvironmentsDeletedEvent(List<Long> deletedEnvironmentIds) {
        this.deletedEnvironmentIds = deletedEnvironmentIds;
    }

    public List<Long> getDeletedEnvironmentIds() {
        return deletedEnvironmentIds;
    }
}
