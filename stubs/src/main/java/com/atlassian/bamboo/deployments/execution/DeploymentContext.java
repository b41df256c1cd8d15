// Stand-in for the host's DeploymentContext type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.v2.build.CommonContext;

public interface DeploymentContext extends CommonContext {
    DeploymentVersion getDeploymentVersion();

    String getEnvironmentName();

    long getDeploymentProjectId();

    long getEnvironmentId();
}
