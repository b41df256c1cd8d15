// Stand-in for the host's Environment type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.environments;

import com.atlassian.bamboo.deployments.DeploymentKey;

public interface Environment {
    /**
     * Its key reads "deploymentProjectId-environmentId".
     */
    DeploymentKey getKey();

    String getName();
}
