// Stand-in for the host's DeploymentProject type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.projects;

import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import java.util.List;

public interface DeploymentProject {
    DeploymentKey getKey();

    String getName();

    List<? extends Environment> getEnvironments();
}
