/*
 * Updates build cluster scope when Bamboo moves a plan to a new key. The plan keys from before and
 * after the move are logged and then passed as plain strings to ClusterRepository.moveScope, with
 * the original key first.
 */
package io.raldavio.ksb.listeners;

import com.atlassian.bamboo.chains.events.ChainMovedEvent;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.repositories.ClusterRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("itemMovedEventListener")
public class ItemMovedEventListener extends BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ItemMovedEventListener.class);
    /**
     * Takes the old key then the new key, e.g. "Plan 'A-B' moved to 'C-B', updating scope of build
     * clusters".
     */
    private static final String LOG_FORMAT = "Plan '%s' moved to '%s', updating scope of build clusters";
    private final ClusterRepository clusterRepository;

    @Autowired
    public ItemMovedEventListener(@BambooImport EventPublisher eventPublisher, ClusterRepository clusterRepository) {
        super(eventPublisher);
        this.clusterRepository = clusterRepository;
    }

    @EventListener
    public void onChainMoved(ChainMovedEvent event) {
        PlanKey originalPlanKey = event.getOriginalPlanKey();
        PlanKey newPlanKey = event.getNewPlanKey();
        logger.info(String.format(LOG_FORMAT, originalPlanKey.getKey(), newPlanKey.getKey()));
        // Argument order matters here: the original key comes first and the new key second.
        clusterRepository.moveScope(originalPlanKey.getKey(), newPlanKey.getKey());
    }
}
