// Stand-in for the host's BuildQueueManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.v2.build.queue;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.v2.build.CommonContext;
import java.util.Set;

public interface BuildQueueManager {
    Iterable<QueuedResultKey> getQueuedExecutables();

    Set<Long> getExecutorsForQueuedExecutable(ResultKey resultKey);

    QueueItemView<CommonContext> peekContext(ResultKey resultKey);

    interface QueuedResultKey {
        ResultKey getResultKey();
    }

    interface QueueItemView<T> {
        T getView();
    }
}
