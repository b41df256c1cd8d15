/*
 * Keeps one KubeConnection per stored cluster, keyed by cluster id, and keeps that map in step
 * with the cluster repository through the added, updated and deleted notifications. The map is
 * filled lazily: every public method except close first calls checkInitialization, which loads all
 * clusters from the repository when the map has not yet been filled or was emptied by close. All
 * methods lock this instance, so the map is only read or changed while the lock is held. close
 * shuts every connection and clears the flag, so the next call rebuilds the map from the
 * repository.
 */
package io.raldavio.ksb.kubernetes.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.kubernetes.KubeConnection;
import io.raldavio.ksb.kubernetes.KubeConnectionManager;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.repositories.ClusterRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("kubeConnectionManager")
public class KubeConnectionManagerImpl implements KubeConnectionManager {
    private static final Logger logger = LoggerFactory.getLogger(KubeConnectionManagerImpl.class);
    /**
     * Maps cluster id to its open connection; it is only touched inside synchronized methods.
     */
    @GuardedBy("this")
    private final HashMap<String, KubeConnection> kubeConnections;
    private final ClusterRepository clusterRepository;
    /**
     * False after construction and after close, and set true only once init has finished loading,
     * so a failing repository call leaves it false and the next call retries.
     */
    private volatile boolean isInitialized;

    @Autowired
    public KubeConnectionManagerImpl(ClusterRepository clusterRepository) {
        this.clusterRepository = clusterRepository;
        kubeConnections = new HashMap<>();
    }

    @Override
    public synchronized List<KubeConnection> getAll() {
        checkInitialization();
        // Returns a copy, so callers can iterate it after the lock is released, and later adds or
        // removes do not change it.
        return new ArrayList<>(kubeConnections.values());
    }

    @Override
    public synchronized KubeConnection get(String clusterId) {
        checkInitialization();
        // Gives null for an id that has no connection.
        return kubeConnections.get(clusterId);
    }

    @Override
    public synchronized void close() {
        for (KubeConnection connection : kubeConnections.values()) {
            connection.close();
        }

        kubeConnections.clear();
        // Clearing the flag makes the next get, getAll or change notification reload every cluster
        // from the repository.
        isInitialized = false;
    }

    @Override
    public synchronized void clusterAdded(String clusterId) {
        // When init runs inside this call, it may already have loaded this cluster, and then the
        // duplicate branch below is taken.
        checkInitialization();

        if (kubeConnections.containsKey(clusterId)) {
            logger.error("Adding same cluster twice");
            return;
        }

        // The connection is built from the cluster as the repository holds it at this moment.
        Cluster cluster = clusterRepository.get(clusterId);
        KubeConnection connection = new KubeConnectionImpl(cluster);
        kubeConnections.put(clusterId, connection);
    }

    @Override
    public synchronized void clusterUpdated(String clusterId) {
        checkInitialization();

        if (!kubeConnections.containsKey(clusterId)) {
            logger.error("Updating unknown cluster");
            return;
        }

        // The entry is dropped and its connection closed first, so that clusterAdded's duplicate
        // check passes and a new connection is built from the stored cluster.
        kubeConnections.remove(clusterId).close();
        clusterAdded(clusterId);
    }

    @Override
    public synchronized void clusterDeleted(String clusterId) {
        checkInitialization();

        // An unknown id is ignored without logging.
        if (kubeConnections.containsKey(clusterId)) {
            KubeConnection connection = kubeConnections.get(clusterId);
            connection.close();
            kubeConnections.remove(clusterId);
        }
    }

    /**
     * Callers already hold the lock, and Java monitors are reentrant, so the nested synchronized
     * call does not block.
     */
    private synchronized void checkInitialization() {
        if (!isInitialized) init();
    }

    /**
     * Each cluster gets a new connection; if two clusters share an id, the later one replaces the
     * earlier in the map.
     */
    private synchronized void init() {
        List<Cluster> clusters = clusterRepository.getAll();

        for (Cluster cluster : clusters) {
            KubeConnection connection = new KubeConnectionImpl(cluster);
            kubeConnections.put(cluster.id, connection);
        }

        isInitialized = true;
    }
}
