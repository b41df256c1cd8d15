package io.raldavio.ksb.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.config.JobId;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.controllers.api.ClusterRestTest;
import io.raldavio.ksb.controllers.api.InstanceRestTest;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterState;
import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.models.domain.event.EventType;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.EventRepository;
import io.raldavio.ksb.repositories.InstanceRepository;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.HostScheduler;

class ScheduledJobsTest {

    /**
     * Fails the calling test at once unless the scheduler reports that the job ran successfully.
     */
    private static void run(TestHost host, String jobId) {
        assertTrue(host.host.getService("schedulerService", HostScheduler.class).runJob(JobId.of(jobId)).isSuccess());
    }

    @Test
    void clusterMonitorStoresAndPublishesStateChanges() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            // The "down" cluster points at this URL, and the monitor is expected to mark it
            // OFFLINE.
            String closedUrl = MockCluster.closedUrl();
            host.admin("POST", "/cluster", ClusterRestTest.clusterJson("up", mock.url(), "agents"));
            host.admin("POST", "/cluster", ClusterRestTest.clusterJson("down", closedUrl, "agents"));
            ClusterRepository clusters = host.bean(ClusterRepository.class);
            for (Cluster cluster : clusters.getAll()) {
                // The opposite of what the probe will find, as if each had changed since.
                cluster.state = cluster.state == ClusterState.ONLINE ? ClusterState.OFFLINE : ClusterState.ONLINE;
                clusters.update(cluster.id, cluster);
            }

            run(host, "io.raldavio.ksb.cluster-monitor");
            // The second run finds the states already correct, so it must add no further events;
            // the list below expects exactly one event per cluster.
            run(host, "io.raldavio.ksb.cluster-monitor");
            assertEquals(ClusterState.ONLINE, clusters.getByName("up").state);
            assertEquals(ClusterState.OFFLINE, clusters.getByName("down").state);
            List<String> events = host.bean(EventRepository.class).getAll().stream()
                    .map(event -> event.type + ":" + event.parameters.values()).sorted().collect(Collectors.toList());
            assertEquals(List.of("CLUSTER:[down]", "CLUSTER:[up]"), events);
        }
    }

    @Test
    void instanceMonitorStopsAnAutomaticInstanceWithoutAgentAfterItsGracePeriod() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = InstanceRestTest.storeInstance(host, mock, InstancePool.AUTOMATIC);
            instance.desiredState = InstanceState.ACTIVE;
            instance.currentState = InstanceState.DEPLOYING;
            // The instance is dated 16 minutes back, with no agent registered for it, so the
            // monitor should treat its grace period as over.
            instance.startedAt = System.currentTimeMillis() - 16 * 60_000L;
            host.bean(InstanceRepository.class).update(instance.id, instance);

            run(host, "io.raldavio.ksb.instance-monitor");
            Instance stopped = host.bean(InstanceRepository.class).get(instance.id);
            assertEquals(InstanceState.INACTIVE, stopped.desiredState);
            // The monitor sets both the desired and the current state to INACTIVE.
            assertEquals(InstanceState.INACTIVE, stopped.currentState);
        }
    }

    @Test
    void eventCleanerKeepsTheNewestHundredEvents() throws Exception {
        try (TestHost host = new TestHost()) {
            EventRepository events = host.bean(EventRepository.class);
            for (long i = 0; i < 105; i++) {
                // createdAt runs from 1000 to 1104, so the five oldest events are 1000 to 1004.
                events.add(new Event("e" + i, 1_000L + i, EventType.CLUSTER_ONLINE, new HashMap<>()));
            }

            run(host, "io.raldavio.ksb.event-cleaner");
            List<Event> left = events.getAll();
            // After cleaning, 100 events remain, and each has createdAt of at least 1005, so the
            // oldest five were the ones removed.
            assertEquals(100, left.size());
            assertTrue(left.stream().allMatch(event -> event.createdAt >= 1_005L));
        }
    }
}
