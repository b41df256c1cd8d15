/*
 * Answers whether a cluster is authorized for a given channel and key.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.domain.cluster.Cluster;

public interface ClusterScopeManager {
    boolean isAuthorized(Cluster cluster, String channel, String key);
}
