// Stand-in for the host's DeploymentProjectService type, with only the members the plug-in uses.
package com.atlassian.bamboo.deployments.projects.service;

import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import java.util.List;

public interface DeploymentProjectService {
    List<DeploymentProject> getAllDeploymentProjects();

    DeploymentProject getDeploymentProject(long id);
}
