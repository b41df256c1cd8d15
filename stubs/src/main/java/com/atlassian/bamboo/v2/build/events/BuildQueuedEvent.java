// Stand-in for the host's BuildQueuedEvent type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.events;

import com.atlassian.bamboo.ResultKey;

public class BuildQueuedEvent {
    private final ResultKey resultKey;

    public BuildQueuedEvent(ResultKey resultKey) {
        this.resultKey = resultKey;
    }

    public ResultKey getResultKey() {
        return resultKey;
    }
}
