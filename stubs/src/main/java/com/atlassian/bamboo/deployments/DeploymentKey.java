// Stand-in for the host's DeploymentKey type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments;

public interface DeploymentKey {
    String getKey();
}
