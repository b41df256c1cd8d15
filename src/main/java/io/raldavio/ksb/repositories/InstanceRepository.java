/*
 * Storage contract for instances, keyed by string ids: list, lookup by id or name, names with one
 * id left out, add, update, exists and delete.
 */
package io.raldavio.ksb.repositories;

import io.raldavio.ksb.models.domain.instance.Instance;

import java.util.List;

public interface InstanceRepository {
  List<Instance> getAll();

  Instance get(String id);

  Instance getByName(String name);

  List<String> getAllNames(String excludeId);

  void add(Instance instance);

  void update(String id, Instance instance);

  boolean exists(String id);

  boolean delete(String id);
}
