// Stand-in for the host's ContainerManager type, with only the members the plug-in uses.
package com.atlassian.spring.container;

public class ContainerManager {
    private static final ContainerManager INSTANCE = new ContainerManager();

    private ContainerContext containerContext;

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Throws NullPointerException before setContainerContext, unlike the library, which skips
     * autowiring then.
     */
    public static void autowireComponent(Object component) {
        INSTANCE.containerContext.autowireComponent(component);
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    public void setContainerContext(ContainerContext containerContext) {
        this.containerContext = containerContext;
    }
}
