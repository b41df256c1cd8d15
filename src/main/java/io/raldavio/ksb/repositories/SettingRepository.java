/*
 * Storage contract for settings, keyed either by an int id or by a name and scope pair, with get,
 * exists and delete for both keys plus add and update by id.
 */
package io.raldavio.ksb.repositories;

import io.raldavio.ksb.models.domain.setting.Setting;

import java.util.List;

public interface SettingRepository {
  List<Setting> getAll();

  Setting get(int id);

  Setting getByNameAndScope(String name, String scope);

  void add(Setting setting);

  void update(int id, Setting setting);

  boolean exists(int id);

  boolean existsByNameAndScope(String name, String scope);

  boolean delete(int id);

  boolean deleteByNameAndScope(String name, String scope);
}
