package io.raldavio.ksb;

import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;

import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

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
                new KubernetesCrudDispatcher(), false);
        server.init(InetAddress.getLoopbackAddress(), 0);
        client = server.createClient();
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("default").endMetadata().build())
                .create();
    }

    public String url() {
        return server.url("/");
    }

    /**
     * A cluster of the given purpose with token auth on this API.
     */
    public Cluster cluster(String id, ClusterPurpose purpose) {
        return new Cluster(id, "mock-" + id, url(), null, "default", new TokenAuthData("token"), purpose,
                true, new ArrayList<>(), null);
    }

    @Override
    public void close() {
        client.close();
        server.destroy();
    }
}
