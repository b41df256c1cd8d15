/*
 * Keeps build cluster scopes in step with deletions in Bamboo. Each deletion event, for a project,
 * a plan, a batch of plans, a deployment project or a batch of environments, logs the item and
 * calls ClusterRepository.deleteScope with the item's key and the matching BambooType. Batch
 * events are walked one item at a time, with one deleteScope call per key. Deployment projects and
 * environments arrive as numeric ids and are turned into decimal strings, so every scope key
 * handed to the repository is a String.
 */
package io.raldavio.ksb.listeners;

import com.atlassian.bamboo.deployments.environments.events.MultipleEnvironmentsDeletedEvent;
import com.atlassian.bamboo.deployments.projects.events.DeploymentProjectDeletedEvent;
import com.atlassian.bamboo.event.ChainDeletedEvent;
import com.atlassian.bamboo.event.MultipleChainsDeletedEvent;
import com.atlassian.bamboo.event.ProjectDeletedEvent;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.domain.bamboo.BambooType;
import io.raldavio.ksb.repositories.ClusterRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("itemDeletedEventListener")
public class ItemDeletedEventListener extends BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ItemDeletedEventListener.class);
    /**
     * The first placeholder takes the item kind and the second its key, e.g. "Project 'ABC'
     * deleted, updating scope of build clusters".
     */
    private static final String LOG_FORMAT = "%s '%s' deleted, updating scope of build clusters";
    private final ClusterRepository clusterRepository;

    @Autowired
    public ItemDeletedEventListener(@BambooImport EventPublisher eventPublisher, ClusterRepository clusterRepository) {
        super(eventPublisher);
        this.clusterRepository = clusterRepository;
    }

    @EventListener
    public void onProjectDeleted(ProjectDeletedEvent event) {
        String projectKey = event.getProjectKey();
        logger.info(String.format(LOG_FORMAT, "Project", projectKey));
        clusterRepository.deleteScope(projectKey, BambooType.PROJECT);
    }

    @EventListener
    public void onChainDeleted(ChainDeletedEvent event) {
        PlanKey planKey = event.getPlanKey();
        // The log line uses the PlanKey's toString, while the scope removal uses getKey(), the
        // plain string form of the key.
        logger.info(String.format(LOG_FORMAT, "Plan", planKey));
        clusterRepository.deleteScope(planKey.getKey(), BambooType.PLAN);
    }

    @EventListener
    public void onMultipleChainsDeleted(MultipleChainsDeletedEvent event) {
        Iterable<PlanKey> planKeys = event.getPlanKeys();
        // Each plan in the batch gets its own log line and deleteScope call; an empty batch logs
        // and removes nothing.
        for (PlanKey planKey : planKeys) {
            logger.info(String.format(LOG_FORMAT, "Plan", planKey));
            clusterRepository.deleteScope(planKey.getKey(), BambooType.PLAN);
        }
    }

    @EventListener
    public void onDeploymentProjectDeleted(DeploymentProjectDeletedEvent event) {
        // The numeric id becomes a decimal string, e.g. 42 becomes "42", to fit the String key
        // taken by deleteScope.
        String key = Long.toString(event.getDeploymentProjectId());
        logger.info(String.format(LOG_FORMAT, "Deployment", key));
        clusterRepository.deleteScope(key, BambooType.DEPLOYMENT);
    }

    @EventListener
    public void onMultipleEnvironmentsDeleted(MultipleEnvironmentsDeletedEvent event) {
        List<Long> ids = event.getDeletedEnvironmentIds();
        // Each environment id is handled separately in list order; an empty list does nothing.
        for (Long id : ids) {
            String key = Long.toString(id);
            logger.info(String.format(LOG_FORMAT, "Environment", key));
            clusterRepository.deleteScope(key, BambooType.ENVIRONMENT);
        }
    }
}
