package io.raldavio.ksb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;

import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A Kubernetes API on loopback, served by fabric8's mock server in CRUD mode, with the namespace
 * "default".
 */
public class MockCluster implements AutoCloseable {
    public final KubernetesMockServer server;
    public final KubernetesClient client;

    public MockCluster() {
        server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new PendingPodsDispatcher(), false);
        server.init(InetAddress.getLoopbackAddress(), 0);
        client = server.createClient();
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("default").endMetadata().build())
                .create();
    }

    public String url() {
        return server.url("/");
    }

    /**
     * An address on loopback where nothing listens.
     */
    public static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * A cluster of the given purpose with token auth on this API.
     */
    public Cluster cluster(String id, ClusterPurpose purpose) {
        return new Cluster(id, "mock-" + id, url(), null, "default", new TokenAuthData("token"), purpose,
                true, new ArrayList<>(), null);
    }

    /**
     * Gives a pod without status the phase "Pending" when it is read, as the API server sets it
     * on creation; the CRUD store keeps what the test writes.
     */
    private static final class PendingPodsDispatcher extends KubernetesCrudDispatcher {
        @Override
        public MockResponse handleGet(String path) {
            MockResponse response = super.handleGet(path);
            if (!path.contains("/pods") || response.getBody() == null) {
                return response;
            }
            JsonNode body = Serialization.unmarshal(response.getBody().readUtf8(), JsonNode.class);
            for (JsonNode pod : body.has("items") ? body.get("items") : List.of(body)) {
                if (!pod.has("status")) {
                    ((ObjectNode) pod).putObject("status").put("phase", "Pending");
                }
            }
            return response.setBody(Serialization.asJson(body));
        }
    }

    @Override
    public void close() {
        client.close();
        server.destroy();
    }
}
