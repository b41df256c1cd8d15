// Stand-in for the host's Project type, with only the members the plug-in uses.
package com.atlassian.bamboo.project;

public interface Project {
    String getKey();

    String getName();

    boolean isMarkedForDeletion();
}
