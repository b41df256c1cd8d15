package io.raldavio.ksb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.KubeConnectionManager;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterState;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.services.EventService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Probes every stored cluster through its connection. Only a change of state is stored and
 * published as a cluster online or offline event.
 */
@BambooComponent("clusterMonitorJobRunner")
public class ClusterMonitorJobRunner implements JobRunner {
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(Constants.JOB_CLUSTER_MONITOR);

    private final ClusterRepository clusterRepository;
    private final KubeConnectionManager kubeConnectionManager;
    private final EventService eventService;

    @Autowired
    public ClusterMonitorJobRunner(ClusterRepository clusterRepository,
                                   KubeConnectionManager kubeConnectionManager,
                                   EventService eventService) {
        this.clusterRepository = clusterRepository;
        this.kubeConnectionManager = kubeConnectionManager;
        this.eventService = eventService;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        for (Cluster cluster : clusterRepository.getAll()) {
            boolean isConnected = kubeConnectionManager.get(cluster.id).isHealthy().isConnected();
            ClusterState state = isConnected ? ClusterState.ONLINE : ClusterState.OFFLINE;
            if (cluster.state == state) {
                continue;
            }

            cluster.state = state;
            clusterRepository.update(cluster.id, cluster);
            if (isConnected) {
                eventService.publishClusterOnline(cluster.name);
            } else {
                eventService.publishClusterOffline(cluster.name);
            }
        }

        return JobRunnerResponse.success();
    }
}
