// Stand-in for the host's PipelineDefinition type, with only the members the plug-in uses.
package com.atlassian.bamboo.buildqueue;

public interface PipelineDefinition {
    long getId();

    String getName();

    void setEnabled(boolean enabled);
}
