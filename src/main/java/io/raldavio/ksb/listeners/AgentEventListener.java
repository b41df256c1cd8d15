/*
 * Reacts to Bamboo agent registration by finding the stored instance whose name matches the agent
 * and asking the instance controller to act on that instance's id. The registering event and the
 * registered event both take the same path through notifyInstanceController, so one agent coming
 * online can cause two control calls for the same instance. Errors from the controller are logged
 * and swallowed, so the event handler itself does not throw them.
 */
package io.raldavio.ksb.listeners;

import com.atlassian.bamboo.buildqueue.PipelineDefinition;
import com.atlassian.bamboo.event.AgentDisabledOrEnabledEvent;
import com.atlassian.bamboo.event.agent.AgentRegisteredEvent;
import com.atlassian.bamboo.event.agent.AgentRegisteringEvent;
import com.atlassian.bamboo.v2.build.events.AgentOfflineEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.utils.exceptions.InstanceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("agentEventListener")
public class AgentEventListener extends BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(AgentEventListener.class);
    private final InstanceRepository instanceRepository;
    private final InstanceController instanceController;

    @Autowired
    public AgentEventListener(
            @BambooImport EventPublisher eventPublisher,
            InstanceRepository instanceRepository,
            InstanceController instanceController) {
        super(eventPublisher);
        this.instanceRepository = instanceRepository;
        this.instanceController = instanceController;
    }

    @EventListener
    public void onAgentOffline(AgentOfflineEvent event) {
    }

    @EventListener
    public void onAgentRegistered(AgentRegisteredEvent event) {
        // The event may carry no agent; in that case nothing is logged or looked up.
        PipelineDefinition agent = event.getAgent();
        if (agent != null) {
            logger.debug("Agent " + agent.getName() + " registered");
            notifyInstanceController(agent.getName());
        }
    }

    @EventListener
    public void onAgentRegistering(AgentRegisteringEvent event) {
        // Same null guard as the registered handler, so a registering event without an agent is
        // ignored.
        PipelineDefinition agent = event.getAgent();
        if (agent != null) {
            logger.debug("Agent " + agent.getName() + " registering");
            notifyInstanceController(agent.getName());
        }
    }

    @EventListener
    public void onAgentEnabledOrDisabled(AgentDisabledOrEnabledEvent event) {
    }

    /**
     * Resolves the agent name to an Instance through the repository; an agent with no matching
     * record (getByName returning null) is skipped without any log line.
     */
    private void notifyInstanceController(String agentName) {
        Instance instance = instanceRepository.getByName(agentName);
        if (instance != null) {
            try {
                // The controller is addressed by the instance id rather than the agent name; an
                // InstanceException is logged with its stack trace and not rethrown.
                instanceController.control(instance.id);
            } catch (InstanceException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
