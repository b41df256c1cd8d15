// Stand-in for the host's EventPublisher type, with only the members the plug-in uses.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
