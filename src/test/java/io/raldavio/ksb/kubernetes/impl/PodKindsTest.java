/*
 * Creates pods through the InstanceAdapter for one stored manual instance, switching its image
 * between a Linux image and a Windows image that both request DinD. The test then reads each pod
 * back from the mock cluster and checks its containers, node selector and security settings. The
 * instance's name is changed before each call, so each call creates a separate pod.
 */
package io.raldavio.ksb.kubernetes.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Pod;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.controllers.api.InstanceRestTest;
import io.raldavio.ksb.kubernetes.InstanceAdapter;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PodKindsTest {

    @Test
    void podsFollowTheOperatingSystemAndDinDOfTheImage() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = InstanceRestTest.storeInstance(host, mock, InstancePool.MANUAL);
            // The %s slots are the image name and operating system, and useDinD is true in both
            // images.
            String image = "{\"name\":\"%s\",\"agentImage\":\"agent:1\",\"operatingSystem\":\"%s\",\"useDinD\":true,"
                    + "\"dockerImage\":\"docker:dind\"}";
            InstanceAdapter adapter = host.bean(InstanceAdapter.class);

            instance.name = "dind-agent";
            instance.imageId = TestHost.id(host.admin("POST", "/image", String.format(image, "dind", "linux")));
            assertTrue(adapter.ensurePodCreated(instance).isSuccess());
            Pod dind = mock.client.pods().inNamespace("default").withName("dind-agent").get();
            List<Container> containers = dind.getSpec().getContainers();
            // With Linux and DinD the pod holds a docker container first and the bamboo-agent
            // container second.
            assertEquals(List.of("docker", "bamboo-agent"), containers.stream().map(Container::getName)
                    .collect(Collectors.toList()));
            assertTrue(containers.get(0).getSecurityContext().getPrivileged());
            // The docker container runs privileged, and the agent gets a DOCKER_HOST variable.
            assertTrue(containers.get(1).getEnv().stream().anyMatch(env -> env.getName().equals("DOCKER_HOST")));
            // The image carries no username or password, and the pod gets no image pull secrets.
            assertTrue(dind.getSpec().getImagePullSecrets().isEmpty());

            instance.name = "windows-agent";
            instance.imageId = TestHost.id(host.admin("POST", "/image", String.format(image, "windows", "windows")));
            assertTrue(adapter.ensurePodCreated(instance).isSuccess());
            Pod windows = mock.client.pods().inNamespace("default").withName("windows-agent").get();
            assertEquals("windows", windows.getSpec().getNodeSelector().get("kubernetes.io/os"));
            assertEquals(1, windows.getSpec().getContainers().size());
            // The Windows image also asks for DinD, yet its pod gets the windows OS selector, a
            // single container and no pod security context.
            assertNull(windows.getSpec().getSecurityContext());
        }
    }
}
