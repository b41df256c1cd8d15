/*
 * Read-side queries over clusters. Results come back as full DTOs, key/value pairs (optionally
 * narrowed by a ClusterPurpose), bare IDs and state DTOs. There is also a presence check and the
 * data for deleting a cluster by ID.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.dto.KeyValueDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDeleteDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.cluster.ClusterStateDto;

import java.util.List;

public interface ClusterService {
    List<ClusterDto> getClusterDtos();

    List<KeyValueDto> getClusterKeyValueDtos();

    /**
     * Takes a ClusterPurpose such as BUILDS, unlike the parameterless key/value method above.
     */
    List<KeyValueDto> getClusterForPurposeKeyValueDtos(ClusterPurpose purpose);

    List<String> getClusterIds();

    ClusterDto getClusterDto(String id);

    List<ClusterStateDto> getClusterStates();

    boolean hasClusters();

    ClusterDeleteDto getClusterDeleteDto(String id);
}
