// Stand-in for the host's ContainerContext type, with only the members the plug-in uses.
package com.atlassian.spring.container;

public interface ContainerContext {
    Object getComponent(Object key);

    Object createComponent(Class<?> clazz);

    void autowireComponent(Object component);
}
