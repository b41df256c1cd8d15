/*
 * Stores instances in the DbInstance table with an ID, a separate NAME column and serialized DATA,
 * without encryption. Unlike the other repositories, getByName queries the NAME column directly,
 * so add and update write NAME alongside DATA to keep that lookup in step with the stored
 * instance.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.database.DbInstance;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("instanceRepository")
public class InstanceRepositoryImpl
  extends BaseRepository<Instance>
  implements InstanceRepository {

  private final ActiveObjects ao;

  @Autowired
  public InstanceRepositoryImpl(
    @BambooImport ActiveObjects ao,
    @BambooImport SecretEncryptionService encryptionService,
    Serializer serializer
  ) {
    super(encryptionService, serializer);
    this.ao = ao;
  }

  /**
   * Rows whose data can't be read add null entries instead of being skipped.
   */
  public List<Instance> getAll() {
    DbInstance[] dbInstances = ao.executeInTransaction(() ->
      ao.find(DbInstance.class)
    );

    List<Instance> instances = new ArrayList<>();

    for (DbInstance dbInstance : dbInstances) {
      Instance instance = hydrate(dbInstance, Instance.class);
      instances.add(instance);
    }

    return instances;
  }

  public Instance get(String id) {
    DbInstance dbInstance = ao.executeInTransaction(() ->
      ao.get(DbInstance.class, id)
    );

    Instance instance = null;
    if (dbInstance != null) {
      instance = hydrate(dbInstance, Instance.class);
    }
    return instance;
  }

  /**
   * Queries NAME = ? instead of scanning; if several rows share the name the first returned is
   * used, and null comes back for no row or unreadable data.
   */
  public Instance getByName(String name) {
    DbInstance[] dbInstances = ao.executeInTransaction(() ->
      ao.find(DbInstance.class, "NAME = ?", name)
    );

    if (dbInstances == null || dbInstances.length == 0) {
      return null;
    }

    DbInstance dbInstance = dbInstances[0];

    Instance instance = null;
    if (dbInstance != null) {
      instance = hydrate(dbInstance, Instance.class);
    }
    return instance;
  }

  @Override
  public List<String> getAllNames(String excludeId) {
    List<String> names = new ArrayList<>();
    List<Instance> instances = getAll();

    for (Instance instance : instances) {
      if (instance.id.equals(excludeId)) {
        continue;
      }

      names.add(instance.name);
    }

    return names;
  }

  public void add(Instance instance) {
    ao.executeInTransaction(() -> {
      // NAME is copied from instance.name so getByName can find this row without reading DATA.
      return ao.create(
        DbInstance.class,
        new DBParam("ID", instance.id),
        new DBParam("NAME", instance.name),
        new DBParam("DATA", dehydrate(instance))
      );
    });
  }

  /**
   * Expects a row with this id to exist; name and data are rewritten together in one transaction
   * so the NAME column keeps matching DATA.
   */
  public void update(String id, Instance instance) {
    ao.executeInTransaction(() -> {
      DbInstance dbInstance = ao.get(DbInstance.class, id);
      dbInstance.setName(instance.name);
      dbInstance.setData(dehydrate(instance));
      dbInstance.save();

      return dbInstance;
    });
  }

  public boolean exists(String id) {
    DbInstance dbInstance = ao.executeInTransaction(() ->
      ao.get(DbInstance.class, id)
    );
    return dbInstance != null;
  }

  /**
   * true only when the first transaction found the row, which the second then deletes.
   */
  public boolean delete(String id) {
    if (exists(id)) {
      ao.executeInTransaction(() -> {
        DbInstance dbInstance = ao.get(DbInstance.class, id);
        ao.delete(dbInstance);

        return dbInstance;
      });

      return true;
    }
    return false;
  }
}
