package io.raldavio.ksb.controllers.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceSize;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.utils.Utils;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import standin.HostBamboo;

public class InstanceRestTest {

    /**
     * An instance stored on the mock cluster with a private image, as a licensed create would.
     */
    public static Instance storeInstance(TestHost host, MockCluster mock, InstancePool pool) throws Exception {
        String clusterId = TestHost.id(host.admin("POST", "/cluster",
                ClusterRestTest.clusterJson("main", mock.url(), "agents")));
        String imageId = TestHost.id(host.admin("POST", "/image", "{\"name\":\"base\",\"agentImage\":"
                + "\"registry.example.com/agent:1\",\"operatingSystem\":\"linux\",\"username\":\"u\",\"password\":\"p\"}"));
        Instance instance = new Instance(Utils.generateGuid(), "kubernetes-agent-abcde", clusterId, imageId,
                InstanceState.INACTIVE, InstanceState.INACTIVE, null, pool, false, InstanceSize.SMALL, 10, null, null,
                null);
        host.bean(InstanceRepository.class).add(instance);
        return instance;
    }

    public static void setPodRunning(MockCluster mock, String name) {
        Pod pod = mock.client.pods().inNamespace("default").withName(name).get();
        mock.client.pods().inNamespace("default").resource(new PodBuilder(pod).editStatus().withPhase("Running")
                .endStatus().build()).replace();
    }

    @Test
    void instanceLivesOnTheClusterThroughItsCalls() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = storeInstance(host, mock, InstancePool.MANUAL);
            InstanceRepository repository = host.bean(InstanceRepository.class);
            String name = instance.name;

            String create = String.format("{\"clusterId\":\"%s\",\"imageId\":\"%s\",\"pool\":\"manual\",\"size\":\"small\","
                    + "\"storage\":10}", instance.clusterId, instance.imageId);
            HttpResponse<String> created = host.admin("POST", "/instance", create);
            assertEquals(500, created.statusCode(), created.body());
            assertEquals("Invalid plugin license", created.body());
            HttpResponse<String> noStorage = host.admin("POST", "/instance", create.replace(",\"storage\":10", ""));
            assertEquals(400, noStorage.statusCode(), noStorage.body());
            assertTrue(noStorage.body().contains("\"field\":\"storage\""));

            assertTrue(host.admin("GET", "/instance", null).body().contains(name));
            assertTrue(host.admin("GET", "/instance/" + instance.id, null).body().contains("\"clusterName\":\"main\""));
            JsonObject context = JsonParser.parseString(host.admin("GET", "/instance/context?purpose=agents&id="
                    + instance.id, null).body()).getAsJsonObject();
            assertEquals(1, context.getAsJsonArray("clusters").size());
            assertEquals(1, context.getAsJsonArray("images").size());
            assertTrue(host.admin("GET", "/instance/state", null).body().contains("\"isStartEnabled\":false"));

            HttpResponse<String> updated = host.admin("PUT", "/instance/" + instance.id, String.format(
                    "{\"id\":\"%s\",\"imageId\":\"%s\",\"size\":\"medium\"}", instance.id, instance.imageId));
            assertEquals(200, updated.statusCode(), updated.body());
            assertEquals(InstanceSize.MEDIUM, repository.get(instance.id).size);

            instance = repository.get(instance.id);
            instance.desiredState = InstanceState.ACTIVE;
            repository.update(instance.id, instance);
            assertEquals(200, host.admin("POST", "/instance/" + instance.id + "/control", null).statusCode());
            assertEquals(InstanceState.DEPLOYING, repository.get(instance.id).currentState);
            assertEquals(1, mock.client.secrets().inNamespace("default").list().getItems().size());
            assertEquals(1, mock.client.persistentVolumeClaims().inNamespace("default").list().getItems().size());

            // The kubelet runs the pod and the agent in it registers.
            setPodRunning(mock, name);
            HostBamboo.Agent agent = host.bamboo().addRemoteAgent(name, false, true);
            host.admin("POST", "/instance/" + instance.id + "/control", null);
            assertEquals(InstanceState.ACTIVE, repository.get(instance.id).currentState);
            assertTrue(agent.isEnabled());
            assertEquals(name, agent.getCapabilitySet().getCapability("kubernetes-agent-name").getValue());
            assertEquals("linux", agent.getCapabilitySet().getCapability("kubernetes-agent-os").getValue());

            assertEquals(200, host.admin("POST", "/instance/" + instance.id + "/stop", null).statusCode());
            assertEquals(InstanceState.INACTIVE, repository.get(instance.id).currentState);
            assertFalse(agent.isEnabled());
            assertNull(mock.client.pods().inNamespace("default").withName(name).get());
            assertTrue(mock.client.secrets().inNamespace("default").list().getItems().isEmpty());
            assertEquals(1, mock.client.persistentVolumeClaims().inNamespace("default").list().getItems().size());

            assertEquals(200, host.admin("DELETE", "/instance/" + instance.id, null).statusCode());
            assertNull(repository.get(instance.id));
            assertTrue(mock.client.persistentVolumeClaims().inNamespace("default").list().getItems().isEmpty());
            assertTrue(host.bamboo().getAllRemoteAgents().isEmpty());
        }
    }

    @Test
    void purgeRemovesAnInstanceInError() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = storeInstance(host, mock, InstancePool.MANUAL);
            instance.desiredState = InstanceState.DELETED;
            instance.currentState = InstanceState.ERROR;
            host.bean(InstanceRepository.class).update(instance.id, instance);

            assertEquals(400, host.admin("POST", "/instance/" + instance.id + "/stop", null).statusCode());
            assertEquals(200, host.admin("DELETE", "/instance/" + instance.id + "/purge", null).statusCode());
            assertNull(host.bean(InstanceRepository.class).get(instance.id));
        }
    }
}
