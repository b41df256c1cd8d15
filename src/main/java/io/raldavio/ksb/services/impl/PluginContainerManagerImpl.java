/*
 * Gives plugin code access to the Spring application context. Beans can be looked up by name and
 * type, and objects the container did not create can have their dependencies injected. The
 * constructor stores the component in a static field, so code outside injection can reach it
 * through getInstance. getInstance returns null until the container has built this component.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.raldavio.ksb.services.PluginContainerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("pluginContainerManager")
public class PluginContainerManagerImpl implements PluginContainerManager {

    private static PluginContainerManager instance;

    private ApplicationContext applicationContext;

    @Autowired
    public PluginContainerManagerImpl(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // The static field is overwritten on each construction, so the most recently built
        // component wins.
        instance = this;
    }

    @Override
    public <T> T getComponent(String name, Class<T> requiredType) {
        return applicationContext.getBean(name, requiredType);
    }

    @Override
    public void autowireComponent(Object object) {
        // This fills the dependencies of an existing object in place; it does not register that
        // object as a bean.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(object);
    }

    public static PluginContainerManager getInstance() { return instance; }

}
