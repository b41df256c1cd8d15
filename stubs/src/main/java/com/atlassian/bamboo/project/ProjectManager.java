// Stand-in for the host's ProjectManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.project;

import java.util.Set;

public interface ProjectManager {
    Set<Project> getAllProjects();

    Project getProjectByKey(String key);
}
