// Stand-in for the host's container context: its services by name, and the plug-in's Spring context once built.
package standin;

import com.atlassian.spring.container.ContainerContext;

import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class HostContainerContext implements ContainerContext {
    private final Map<String, Object> services;
    private ApplicationContext applicationContext;

    public HostContainerContext(Map<String, Object> services) {
        this.services = services;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object getComponent(Object key) {
        Object service = services.get(key);
        if (service == null && applicationContext != null && applicationContext.containsBean(key.toString())) {
            return applicationContext.getBean(key.toString());
        }
        return service;
    }

    @Override
    public Object createComponent(Class<?> clazz) {
        if (applicationContext != null) {
            return applicationContext.getAutowireCapableBeanFactory()
                    .autowire(clazz, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void autowireComponent(Object component) {
        if (applicationContext != null) {
            applicationContext.getAutowireCapableBeanFactory().autowireBean(component);
        }
    }
}
