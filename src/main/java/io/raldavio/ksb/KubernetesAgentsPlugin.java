/*
 * Starts the plugin's jobs only after three independent signals have all arrived, in any order:
 * Spring's afterPropertiesSet, a PluginEnabledEvent carrying this plugin's key, and the SAL
 * onStart callback. Each signal is recorded in a synchronized set, and the one that completes the
 * set unregisters the event listener and registers and starts the job scheduler. onStop stops the
 * scheduler and closes the Kubernetes connections. destroy unregisters the listener and the
 * scheduler. If the components cannot be looked up, the fields stay null and every method skips
 * them.
 */
package io.raldavio.ksb;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.spring.container.ContainerManager;

import io.raldavio.ksb.kubernetes.KubeConnectionManager;
import io.raldavio.ksb.services.JobScheduler;
import io.raldavio.ksb.services.PluginContainerManager;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class KubernetesAgentsPlugin
        implements LifecycleAware, InitializingBean, DisposableBean {

    private enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }

    private static final Logger logger = Logger.getLogger(KubernetesAgentsPlugin.class);

    /**
     * Read and written only inside the synchronized isLifecycleReady.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    /**
     * Looked up from the global container rather than injected, and may be null, so registering
     * and unregistering both check for null first.
     */
    private final EventPublisher eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext()
            .getComponent("eventPublisher");

    private KubeConnectionManager kubeConnectionManager = null;
    private JobScheduler jobScheduler = null;

    @Autowired
    public KubernetesAgentsPlugin(PluginContainerManager pluginContainerManager) {
        try {
            kubeConnectionManager = pluginContainerManager.getComponent("kubeConnectionManager",
                    KubeConnectionManager.class);
            jobScheduler = pluginContainerManager.getComponent("jobScheduler",
                    JobScheduler.class);
        } catch (NoSuchBeanDefinitionException ex) {
            logger.info("Running on remote agent");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The listener is registered before this signal is recorded, so a plugin-enabled event
        // that arrives afterwards can still complete the set.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Enable events for other plugins are ignored.
        if (Constants.PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    @Override
    public void onStop() {
        if (jobScheduler != null) jobScheduler.stop();
        if (kubeConnectionManager != null) kubeConnectionManager.close();
    }

    @Override
    public void destroy() throws Exception {
        unregisterListener();
        if (jobScheduler != null) jobScheduler.unregister();
    }

    private void onLifecycleEvent(LifecycleEvent event) {
        if (isLifecycleReady(event)) {
            // Unregisters before launching so no later enable event is handled. A launch failure
            // is logged and not rethrown.
            unregisterListener();
            try {
                launch();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // Returns true exactly once. For example, with AFTER_PROPERTIES_SET and PLUGIN_ENABLED
        // recorded, adding LIFECYCLE_AWARE_ON_START brings the size to 3 and returns true. A
        // repeated signal makes add return false, so launch cannot run twice.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private void launch() {
        if (jobScheduler != null) {
            // The scheduler is registered before it is started.
            jobScheduler.register();
            jobScheduler.start();
        }
    }

    private void registerListener() {
        if (eventPublisher != null) {
            eventPublisher.register(this);
        }
    }

    private void unregisterListener() {
        if (eventPublisher != null) {
            eventPublisher.unregister(this);
        }
    }
}
