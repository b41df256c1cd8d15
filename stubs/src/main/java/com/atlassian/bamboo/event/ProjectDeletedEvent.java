// Stand-in for the host's ProjectDeletedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.event;

public class ProjectDeletedEvent {
    private final String projectKey;

    public ProjectDeletedEvent(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
