/*
 * Stores plugin settings as ActiveObjects DbSetting rows and returns them as domain Setting
 * objects built with Setting.create, running each database access through ao.executeInTransaction.
 * Lookups by id use ao.get. Lookups by name and scope load the whole table through getAll and
 * compare in memory with Objects.equals, so a null name or scope matches a stored null. Both
 * delete methods run their existence check first and return false without deleting anything when
 * it finds no row.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.database.DbSetting;
import io.raldavio.ksb.models.domain.setting.Setting;
import io.raldavio.ksb.repositories.SettingRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("settingRepository")
public class SettingRepositoryImpl implements SettingRepository {

    private final ActiveObjects ao;

    @Autowired
    public SettingRepositoryImpl(@BambooImport final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<Setting> getAll() {
        // An empty table gives an empty list, and a new list is built on each call.
        final DbSetting[] dbSettings = ao.executeInTransaction(() -> ao.find(DbSetting.class));
        final List<Setting> settings = new ArrayList<>();

        for (final DbSetting dbSetting : dbSettings) {
            final Setting setting = Setting.create(dbSetting);
            settings.add(setting);
        }

        return settings;
    }

    @Override
    public Setting get(final int id) {
        // A null from ao.get, meaning no row has this id, is returned as null instead of a
        // Setting.
        final DbSetting dbSetting = ao.executeInTransaction(() -> ao.get(DbSetting.class, id));
        Setting setting = null;

        if (dbSetting != null) {
            setting = Setting.create(dbSetting);
        }

        return setting;
    }

    @Override
    public Setting getByNameAndScope(final String name, final String scope) {
        // The first match in the order find returned wins, and null means no row matched.
        final List<Setting> settings = this.getAll();

        for (final Setting setting : settings) {
            if (Objects.equals(setting.getName(), name) && Objects.equals(setting.getScope(), scope)) {
                return setting;
            }
        }

        return null;
    }

    @Override
    public void add(final Setting setting) {
        // The type is stored by its key and the value by its toString form, so both must be
        // non-null here.
        ao.executeInTransaction(() -> ao.create(DbSetting.class,
                new DBParam("NAME", setting.getName()),
                new DBParam("SCOPE", setting.getScope()),
                new DBParam("TYPE", setting.getType().getKey()),
                new DBParam("VALUE", setting.getValue().toString())
        ));
    }

    @Override
    public void update(final int id, final Setting setting) {
        ao.executeInTransaction(() -> {
            // Only the value column changes; the name, scope and type keep their stored values.
            final DbSetting dbSetting = ao.get(DbSetting.class, id);

            dbSetting.setValue(setting.getValue().toString());
            dbSetting.save();

            return dbSetting;
        });
    }

    @Override
    public boolean exists(final int id) {
        final DbSetting dbSetting = ao.executeInTransaction(() -> ao.get(DbSetting.class, id));
        return dbSetting != null;
    }

    @Override
    public boolean existsByNameAndScope(final String name, final String scope) {
        boolean isKnown = false;
        final List<Setting> settings = this.getAll();

        for (final Setting setting : settings) {
            if (Objects.equals(setting.getName(), name) && Objects.equals(setting.getScope(), scope)) {
                isKnown = true;
                break;
            }
        }

        return isKnown;
    }

    @Override
    public boolean delete(final int id) {
        // The check and the delete run in separate transactions, and true means the check found
        // the row.
        if (exists(id)) {
            ao.executeInTransaction(() -> {
                final DbSetting result = ao.get(DbSetting.class, id);
                ao.delete(result);

                return result;
            });

            return true;
        }

        return false;
    }

    @Override
    public boolean deleteByNameAndScope(final String name, final String scope) {
        // Every row matching both values is deleted, so duplicate pairs all go together; for
        // example, two rows with name a and scope s are both removed and true is returned.
        if (existsByNameAndScope(name, scope)) {
            ao.executeInTransaction(() -> {
                final DbSetting[] result;
                // When both values are present, the database does the matching through a
                // parameterised query.
                if (name != null && scope != null) {
                    result = ao.find(DbSetting.class,
                            Query.select().where("NAME = ? AND SCOPE = ?", name, scope)
                    );
                } else {
                    // SQL equality never matches NULL, so a null name or scope is matched here the
                    // way the earlier check matches it.
                    result = Arrays.stream(ao.find(DbSetting.class))
                            .filter(dbSetting -> Objects.equals(dbSetting.getName(), name)
                                    && Objects.equals(dbSetting.getScope(), scope))
                            .toArray(DbSetting[]::new);
                }

                // ao.delete takes the whole array, so all matched rows are removed in this one
                // transaction.
                ao.delete(result);

                return result;
            });

            return true;
        }

        return false;
    }
}
