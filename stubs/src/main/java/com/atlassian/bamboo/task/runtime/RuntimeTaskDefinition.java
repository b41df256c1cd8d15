// Stand-in for the host's RuntimeTaskDefinition type, with only the members the plug-in uses.
package com.atlassian.bamboo.task.runtime;

public interface RuntimeTaskDefinition {
}
