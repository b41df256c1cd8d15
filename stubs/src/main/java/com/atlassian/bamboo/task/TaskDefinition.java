// Stand-in for the host's TaskDefinition type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

import java.util.Map;

public interface TaskDefinition {
    Map<String, String> getConfiguration();
}
