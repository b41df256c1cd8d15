/*
 * Upgrade step to ActiveObjects model version 2. It migrates the five tables to the version 2
 * entity layouts, which add a Name column to Instance, and then fills that column for each
 * existing instance row. The data column of each row is deserialized into an Instance, and that
 * object's name field is saved into the new column.
 */
package io.raldavio.ksb.repositories.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.repositories.upgrade.v2.models.DbCluster;
import io.raldavio.ksb.repositories.upgrade.v2.models.DbEvent;
import io.raldavio.ksb.repositories.upgrade.v2.models.DbImage;
import io.raldavio.ksb.repositories.upgrade.v2.models.DbInstance;
import io.raldavio.ksb.repositories.upgrade.v2.models.DbSetting;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.impl.SerializerImpl;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version2UpgradeTask implements ActiveObjectsUpgradeTask {

    private final static Logger logger = LoggerFactory.getLogger(Version2UpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {

        logger.info("Upgrading to model version 2");

        // Create tables
        ao.migrate(new Class[]{
                DbCluster.class,
                DbImage.class,
                DbInstance.class,
                DbEvent.class,
                DbSetting.class
        });

        Serializer serializer = new SerializerImpl();
        // All Instance rows are loaded at once, after migrate has added the Name column they are
        // written to.
        DbInstance[] dbInstances = ao.find(DbInstance.class);

        for (DbInstance dbInstance : dbInstances) {
            try {
                // A row whose data cannot be deserialized is logged and skipped, leaving its Name
                // empty, and the loop moves on to the next row.
                Instance instance = serializer.deserialize(dbInstance.getData(), Instance.class);

                // Copy the instance name from the serialized data into its own column
                dbInstance.setName(instance.name);
                // save writes the changed Name column back for this single row.
                dbInstance.save();

                logger.info("Upgraded instance '" + instance.name + "' to model version 2");

            } catch (SerializationException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
