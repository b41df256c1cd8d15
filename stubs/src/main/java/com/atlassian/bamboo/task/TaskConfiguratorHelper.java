// Stand-in for the host's TaskConfiguratorHelper type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

public interface TaskConfiguratorHelper {
}
