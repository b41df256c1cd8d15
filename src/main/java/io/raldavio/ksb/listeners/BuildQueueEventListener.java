/*
 * Starts and controls an instance each time Bamboo queues a build, passing the queued build's
 * result key straight to the instance controller. Controller failures are logged rather than
 * passed back to the event publisher.
 */
package io.raldavio.ksb.listeners;

import com.atlassian.bamboo.v2.build.events.BuildQueuedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.utils.exceptions.InstanceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("buildQueueEventListener")
public class BuildQueueEventListener extends BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(BuildQueueEventListener.class);
    private final InstanceController instanceController;

    @Autowired
    public BuildQueueEventListener(@BambooImport EventPublisher eventPublisher, InstanceController instanceController) {
        super(eventPublisher);
        this.instanceController = instanceController;
    }

    @EventListener
    public void onBuildQueued(BuildQueuedEvent event) {
        // Both the event and its result key must be present; a queued event without a result key
        // is skipped with no log output.
        if (event != null && event.getResultKey() != null) {
            logger.debug("Build queued for {}", event.getResultKey().getKey());
            try {
                // The whole result key object is handed over, not its string form; an
                // InstanceException is logged with its stack trace and dropped.
                instanceController.startAndControl(event.getResultKey());
            } catch (InstanceException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
