/*
 * Hands out KubeConnections by cluster id and learns of cluster additions, updates and deletions
 * through its callbacks.
 */
package io.raldavio.ksb.kubernetes;

import java.util.List;

public interface KubeConnectionManager {
    List<KubeConnection> getAll();

    KubeConnection get(String clusterId);

    void close();

    void clusterAdded(String clusterId);

    void clusterUpdated(String clusterId);

    void clusterDeleted(String clusterId);
}
