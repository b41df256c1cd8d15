// Stand-in for the host's AbstractTaskConfigurator type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTaskConfigurator {
    public void populateContextForCreate(Map<String, Object> context) {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }
}
