// Stand-in for the host's DeploymentProjectDeletedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.projects.events;

public class DeploymentProjectDeletedEvent {
    private final long deploymentProjectId;

    public DeploymentProjectDeletedEvent(long deploymentProjectId) {
        this.deploymentProjectId = deploymentProjectId;
    }

    public long getDeploymentProjectId() {
        return deploymentProjectId;
    }
}
