/*
 * Active Objects upgrade task that brings stored data to model version 3. It first migrates the
 * schema for the five v3 entity interfaces, then loads every Cluster row and deserializes its Data
 * text into a Cluster. Clusters whose purpose is BUILDS get isScopeGlobal set to true and an empty
 * scopeKeys list, then are serialized and saved back. A row that fails to deserialize or serialize
 * is logged and left unchanged, and the loop goes on to the next row.
 */
package io.raldavio.ksb.repositories.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.repositories.upgrade.v3.models.DbCluster;
import io.raldavio.ksb.repositories.upgrade.v3.models.DbEvent;
import io.raldavio.ksb.repositories.upgrade.v3.models.DbImage;
import io.raldavio.ksb.repositories.upgrade.v3.models.DbInstance;
import io.raldavio.ksb.repositories.upgrade.v3.models.DbSetting;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.impl.SerializerImpl;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version3UpgradeTask implements ActiveObjectsUpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(Version3UpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        logger.info("Upgrading to model version 3");

        // The schema migration runs before ao.find, so the tables already have their v3 shape when
        // rows are read.
        ao.migrate(DbCluster.class, DbImage.class, DbInstance.class, DbEvent.class, DbSetting.class);

        Serializer serializer = new SerializerImpl();

        // V3: add IsScopeGlobal and ScopeKeys to Build clusters as configurable property
        DbCluster[] dbClusters = ao.find(DbCluster.class);
        for (DbCluster dbCluster : dbClusters) {
            try {
                Cluster cluster = serializer.deserialize(dbCluster.getData(), Cluster.class);
                if (cluster.purpose == ClusterPurpose.BUILDS) {
                    // only update Build clusters
                    cluster.isScopeGlobal = true;
                    cluster.scopeKeys = new ArrayList<>();

                    String data = serializer.serialize(cluster);
                    dbCluster.setData(data);
                    // Only changed rows are written, so clusters that are not build clusters are
                    // never rewritten.
                    dbCluster.save();

                    logger.info("Upgraded cluster '" + cluster.name + "' to model version 3");
                }
            } catch (SerializationException ex) {
                // The catch is inside the loop, so a malformed row is skipped rather than aborting
                // the whole upgrade.
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
