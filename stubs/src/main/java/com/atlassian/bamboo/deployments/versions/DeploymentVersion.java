// Stand-in for the host's DeploymentVersion type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.versions;

public interface DeploymentVersion {
    String getName();
}
