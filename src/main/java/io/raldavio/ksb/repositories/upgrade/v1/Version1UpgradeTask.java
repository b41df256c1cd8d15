/*
 * Upgrade step to ActiveObjects model version 1. It migrates the Cluster, Image, Instance, Event
 * and Setting tables to the version 1 entity layouts, then deletes the stored events and logs how
 * many rows were removed.
 */
package io.raldavio.ksb.repositories.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import io.raldavio.ksb.repositories.upgrade.v1.models.DbCluster;
import io.raldavio.ksb.repositories.upgrade.v1.models.DbEvent;
import io.raldavio.ksb.repositories.upgrade.v1.models.DbImage;
import io.raldavio.ksb.repositories.upgrade.v1.models.DbInstance;
import io.raldavio.ksb.repositories.upgrade.v1.models.DbSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version1UpgradeTask implements ActiveObjectsUpgradeTask {

    private final static Logger logger = LoggerFactory.getLogger(Version1UpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {

        logger.info("Upgrading to model version 1");

        // Create tables
        ao.migrate(new Class[]{
                DbCluster.class,
                DbImage.class,
                DbInstance.class,
                DbEvent.class,
                DbSetting.class
        });

        // Removes all rows from the event table.
        int count;
        try {
            // The criteria string TRUE makes the delete match every row of the Event table.
            count = ao.deleteWithSQL(DbEvent.class, "TRUE");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                // If that statement fails, the error is logged and the delete is tried once more
                // with null criteria.
                count = ao.deleteWithSQL(DbEvent.class, null);
            } catch (Exception e2) {
                // When both attempts fail the task still finishes, and the log reports 0 deleted
                // events.
                count = 0;
                logger.error(e2.getMessage(), e2);
            }
        }

        logger.info(String.format("Deleted %s events", count));
    }
}
