package io.raldavio.ksb.listeners;

import com.atlassian.event.api.EventPublisher;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Registers the listener with the host's event publisher once the bean is ready, and unregisters it
 * when the bean is destroyed, so its @EventListener methods receive events only in between.
 */
public abstract class BaseEventListener implements InitializingBean, DisposableBean {
    protected final EventPublisher eventPublisher;

    protected BaseEventListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
