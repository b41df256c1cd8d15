// Stand-in for the host's ActiveObjects service: a net.java.ao EntityManager over an H2 database in the host's data folder.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.CachingNameConverters;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * On first use it runs the upgrade tasks whose model version is above the stored one, in order,
 * then migrates the entities and stores the newest model version.
 */
public class HostActiveObjects implements ActiveObjects {
    /**
     * Every table name gets this one fixed prefix, whereas the host's ActiveObjects builds the
     * table prefix from the plug-in key.
     */
    private static final String TABLE_PREFIX = "AO_4B9D1C_";

    private final EntityManager entityManager;
    private final File modelVersionFile;
    private final List<ActiveObjectsUpgradeTask> upgradeTasks;
    private final Class<? extends RawEntity<?>>[] entities;
    private boolean isUpgraded;

    public HostActiveObjects(File dataFolder, List<ActiveObjectsUpgradeTask> upgradeTasks,
                             List<Class<? extends RawEntity<?>>> entities) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + new File(dataFolder, "ao").getAbsolutePath());
        DisposableDataSource disposable = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> {
                    // A dispose call does nothing here, so the H2 database stays open even after
                    // the entity manager disposes of its data source.
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    try {
                        return method.invoke(dataSource, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
        this.entityManager = new EntityManager(new H2DatabaseProvider(disposable), new Configuration());
        this.modelVersionFile = new File(dataFolder, "ao-model-version");
        this.upgradeTasks = new ArrayList<>(upgradeTasks);
        this.upgradeTasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        this.entities = entities.toArray(new Class[0]);
    }

    /**
     * Runs the callback directly, with no transaction, so a runtime exception leaves its earlier
     * writes in place; the host's ActiveObjects runs the callback in a transaction and rolls it
     * back on such an exception.
     */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        run(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return run(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return run(() -> entityManager.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> entityManager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return run(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        run(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return run(() -> entityManager.deleteWithSQL(type, criteria, parameters));
    }

    private synchronized void ensureUpgraded() {
        if (isUpgraded) {
            return;
        }
        // Set first: the upgrade tasks call back into this object.
        isUpgraded = true;

        ModelVersion stored = readModelVersion();
        ModelVersion newest = stored;
        for (ActiveObjectsUpgradeTask task : upgradeTasks) {
            if (task.getModelVersion().compareTo(stored) > 0) {
                task.upgrade(newest, this);
                newest = task.getModelVersion();
            }
        }
        migrate(entities);
        writeModelVersion(newest);
    }

    private ModelVersion readModelVersion() {
        try {
            return modelVersionFile.exists()
                    ? ModelVersion.valueOf(Files.readString(modelVersionFile.toPath()).trim())
                    : ModelVersion.valueOf("0");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void writeModelVersion(ModelVersion version) {
        try {
            Files.write(modelVersionFile.toPath(), version.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private <T> T run(SqlCall<T> call) {
        ensureUpgraded();
        try {
            return call.call();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    /**
     * Names as the host gives them: upper case, with the plug-in's table prefix.
     */
    private static final class Configuration implements EntityManagerConfiguration, NameConverters {
        private final TableNameConverter tableNameConverter = new AtlassianTableNameConverter(name -> TABLE_PREFIX + name);
        private final FieldNameConverter fieldNameConverter = new AtlassianFieldNameConverter();
        private final NameConverters nameConverters = new CachingNameConverters(this);

        @Override
        public boolean useWeakCache() {
            return false;
        }

        @Override
        public NameConverters getNameConverters() {
            return nameConverters;
        }

        @Override
        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        @Override
        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return tableNameConverter;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fieldNameConverter;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new AtlassianSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new AtlassianTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new AtlassianIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new AtlassianUniqueNameConverter();
        }
    }
}
