/*
 * Storage contract for clusters: list, lookup by id or name, names with one id left out, add,
 * update, exists and delete, plus removing or renaming scope keys across clusters.
 */
package io.raldavio.ksb.repositories;

import io.raldavio.ksb.models.domain.bamboo.BambooType;
import io.raldavio.ksb.models.domain.cluster.Cluster;

import java.util.List;

public interface ClusterRepository {
  List<Cluster> getAll();

  Cluster get(String id);

  Cluster getByName(String name);

  List<String> getAllNames(String excludeId);

  void add(Cluster cluster);

  void update(String id, Cluster cluster);

  boolean exists(String id);

  boolean delete(String id);

  void deleteScope(String key, BambooType type);

  void moveScope(String sourceKey, String destinationKey);
}
