/*
 * Reads clusters from ClusterRepository and turns them into the DTO shapes callers ask for: full
 * sorted DTOs, sorted id/name pairs optionally filtered by purpose, the bare ids in that same
 * order, per-cluster states, and an instance count for a delete check. Every list method loads the
 * whole repository on each call. The full DTO, key/value and id lists are ordered by the DTOs' own
 * Comparable ordering.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.dto.KeyValueDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDeleteDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.cluster.ClusterStateDto;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.ClusterService;
import io.raldavio.ksb.services.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "clusterService")
public class ClusterServiceImpl implements ClusterService {

    private final Mapper mapper;
    private final ClusterRepository clusterRepository;
    private final InstanceRepository instanceRepository;

    @Autowired
    public ClusterServiceImpl(
            final Mapper mapper,
            final ClusterRepository clusterRepository,
            final InstanceRepository instanceRepository) {

        this.mapper = mapper;
        this.clusterRepository = clusterRepository;
        this.instanceRepository = instanceRepository;
    }

    @Override
    public List<ClusterDto> getClusterDtos() {
        List<Cluster> clusters = clusterRepository.getAll();

        List<ClusterDto> clusterDtos = new ArrayList<>();
        for (Cluster cluster : clusters) {
            ClusterDto clusterDto = map(cluster);
            clusterDtos.add(clusterDto);
        }

        Collections.sort(clusterDtos);  // relies on Comparable<ClusterDto> implementation
        return clusterDtos;
    }

    @Override
    public List<KeyValueDto> getClusterKeyValueDtos() {
        // Passing null switches off the purpose filter, so every stored cluster is listed.
        return getClusterForPurposeKeyValueDtos(null);
    }

    @Override
    public List<KeyValueDto> getClusterForPurposeKeyValueDtos(final ClusterPurpose purpose) {
        List<Cluster> clusters = clusterRepository.getAll();

        List<KeyValueDto> keyValueDtos = new ArrayList<>();
        for (Cluster cluster : clusters) {
            // A cluster without a purpose is treated as AGENTS. The field is set on the loaded
            // object itself, so a caller filtering for AGENTS also gets these clusters.
            if (cluster.purpose == null) {
                cluster.purpose = ClusterPurpose.AGENTS;
            }

            // optional filtering by cluster purpose
            boolean includeCluster = true;
            // Enum values are compared by identity: with purpose AGENTS, a cluster of any other
            // purpose is skipped, while a null purpose keeps every cluster.
            if (purpose != null && !(purpose == cluster.purpose)) {
                includeCluster = false;
            }

            if (includeCluster) {
                KeyValueDto keyValueDto = new KeyValueDto(cluster.id, cluster.name);
                keyValueDtos.add(keyValueDto);
            }
        }

        Collections.sort(keyValueDtos);  // relies on Comparable<KeyValueDto> implementation
        return keyValueDtos;
    }

    @Override
    public List<String> getClusterIds() {
        List<KeyValueDto> clusters = getClusterKeyValueDtos();
        // The ids come out in the order of the sorted key/value list, not in repository order.
        return clusters
                .stream()
                .map(KeyValueDto::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public ClusterDto getClusterDto(final String id) {
        Cluster cluster = clusterRepository.get(id);
        if (cluster == null) {
            return null;
        }

        return map(cluster);
    }

    @Override
    public boolean hasClusters() {
        List<Cluster> clusters = clusterRepository.getAll();
        return !clusters.isEmpty();
    }

    @Override
    public List<ClusterStateDto> getClusterStates() {
        List<Cluster> clusters = clusterRepository.getAll();

        // Unlike the other lists, the states are left in the order the repository returns them.
        List<ClusterStateDto> clusterStateDtos = new ArrayList<>();
        for (Cluster cluster : clusters) {
            clusterStateDtos.add(ClusterStateDto.create(cluster.id, cluster.state));
        }

        return clusterStateDtos;
    }

    @Override
    public ClusterDeleteDto getClusterDeleteDto(final String id) {
        Cluster cluster = clusterRepository.get(id);
        if (cluster == null) {
            return null;
        }

        // Scans every stored instance and counts those whose clusterId equals this cluster's id.
        // For example, three instances on the cluster give a count of three, which the delete DTO
        // carries.
        List<Instance> instances = instanceRepository.getAll();
        int instanceCount = 0;

        for (Instance instance : instances) {
            if (instance.clusterId.equals(cluster.id)) {
                instanceCount++;
            }
        }

        return ClusterDeleteDto.create(instanceCount);
    }

    /**
     * The mapper fills the matching fields, then state is set separately from the domain state
     * through ClusterStateDto.create.
     */
    private ClusterDto map(final Cluster cluster) {
        ClusterDto clusterDto = mapper.map(cluster, ClusterDto.class);
        clusterDto.state = ClusterStateDto.create(cluster.state);

        return clusterDto;
    }

}
