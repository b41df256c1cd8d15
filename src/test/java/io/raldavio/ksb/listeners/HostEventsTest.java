package io.raldavio.ksb.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.chains.events.ChainMovedEvent;
import com.atlassian.bamboo.deployments.environments.events.MultipleEnvironmentsDeletedEvent;
import com.atlassian.bamboo.deployments.projects.events.DeploymentProjectDeletedEvent;
import com.atlassian.bamboo.event.ChainDeletedEvent;
import com.atlassian.bamboo.event.MultipleChainsDeletedEvent;
import com.atlassian.bamboo.event.ProjectDeletedEvent;
import com.atlassian.bamboo.event.agent.AgentRegisteringEvent;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.v2.build.events.BuildQueuedEvent;
import com.atlassian.event.api.EventPublisher;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.controllers.api.InstanceRestTest;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.InstanceRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.HostBamboo;

class HostEventsTest {

    @Test
    void queuedBuildStartsAnAutomaticInstanceWhoseAgentCanRunIt() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = InstanceRestTest.storeInstance(host, mock, InstancePool.AUTOMATIC);
            HostBamboo bamboo = host.bamboo();
            bamboo.addRemoteAgent(instance.name, true, false);
            bamboo.queueBuild(() -> "PROJ-PLAN-1", new HostBamboo.HostBuildContext("PROJ-PLAN", "Plan", 1, Set.of()));

            host.host.getService("eventPublisher", EventPublisher.class).publish(new BuildQueuedEvent(() -> "PROJ-PLAN-1"));
            Instance started = host.bean(InstanceRepository.class).get(instance.id);
            assertEquals(InstanceState.ACTIVE, started.desiredState);
            assertEquals(InstanceState.DEPLOYING, started.currentState);
        }
    }

    @Test
    void registeringAgentHasItsInstanceControlledAndActionsAreLogged() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = InstanceRestTest.storeInstance(host, mock, InstancePool.MANUAL);
            instance.currentState = InstanceState.ERROR;
            host.bean(InstanceRepository.class).update(instance.id, instance);
            HostBamboo.Agent agent = host.bamboo()
                    .addRemoteAgent(instance.name, false, true);

            host.host.getService("eventPublisher", EventPublisher.class).publish(new AgentRegisteringEvent(agent));
            assertEquals(InstanceState.INACTIVE, host.bean(InstanceRepository.class).get(instance.id).currentState);

            host.admin("DELETE", "/instance/" + instance.id, null);
            String events = host.admin("GET", "/event", null).body();
            assertTrue(events.contains("Action \\u0027Delete\\u0027 executed by \\u0027admin\\u0027"), events);
            assertTrue(events.contains("was deleted"), events);
        }
    }

    @Test
    void deletedAndMovedItemsLeaveAndMoveInClusterScopes() throws Exception {
        try (TestHost host = new TestHost()) {
            ClusterRepository clusters = host.bean(ClusterRepository.class);
            clusters.add(new Cluster("c1", "builds", "http://localhost", null, null, new TokenAuthData("t"),
                    ClusterPurpose.BUILDS, false, new ArrayList<>(List.of("PROJ", "PROJ-PLAN", "PROJ-JOBS",
                            "MOVE-PLAN", "7", "7-8", "9-10", "KEEP")), null));
            EventPublisher eventPublisher = host.host.getService("eventPublisher", EventPublisher.class);

            eventPublisher.publish(new ProjectDeletedEvent("PROJ"));
            eventPublisher.publish(new ChainDeletedEvent(PlanKeys.getPlanKey("PROJ-PLAN")));
            eventPublisher.publish(new MultipleChainsDeletedEvent(List.of(PlanKeys.getPlanKey("PROJ-JOBS"))));
            eventPublisher.publish(new DeploymentProjectDeletedEvent(7));
            eventPublisher.publish(new MultipleEnvironmentsDeletedEvent(List.of(10L)));
            eventPublisher.publish(new ChainMovedEvent(PlanKeys.getPlanKey("MOVE-PLAN"), PlanKeys.getPlanKey("NEW-PLAN")));

            assertEquals(List.of("KEEP", "NEW-PLAN"), clusters.get("c1").scopeKeys);
        }
    }
}
