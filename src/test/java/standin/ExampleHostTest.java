/*
 * Runs the plug-in inside TestHost to check three things: the settings REST API for admin and
 * anonymous callers, how lifecycle calls and plugin-enabled events add and remove scheduled jobs,
 * and the ActiveObjects upgrade from version-1 tables to the current model. The upgrade test uses
 * no host; it opens two HostActiveObjects on the same data folder, one after the other, so the
 * second sees the rows written by the first.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.event.events.PluginEnabledEvent;

import io.raldavio.ksb.KubernetesAgentsPlugin;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.models.database.DbCluster;
import io.raldavio.ksb.models.database.DbEvent;
import io.raldavio.ksb.models.database.DbImage;
import io.raldavio.ksb.models.database.DbInstance;
import io.raldavio.ksb.models.database.DbSetting;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.repositories.upgrade.v1.Version1UpgradeTask;
import io.raldavio.ksb.repositories.upgrade.v2.Version2UpgradeTask;
import io.raldavio.ksb.repositories.upgrade.v3.Version3UpgradeTask;
import io.raldavio.ksb.services.impl.SerializerImpl;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;

class ExampleHostTest {

    @Test
    void restServesSettingsToTheAdminOnly() throws Exception {
        try (TestHost host = new TestHost()) {
            HttpResponse<String> settings = host.admin("GET", "/setting/instance", null);
            assertEquals(200, settings.statusCode());
            assertTrue(settings.body().contains("\"setting-instance-idle-time\""));
            assertTrue(settings.body().contains("\"setting-instance-grace-period\""));
            assertTrue(settings.body().contains("\"setting-instance-auto-start-mode\""));

            // The PUT body is a JSON array of settings addressed by id and name.
            HttpResponse<String> invalid = host.admin("PUT", "/setting",
                    "[{\"id\":1,\"name\":\"setting-instance-idle-time\",\"value\":0}]");
            assertEquals(400, invalid.statusCode());
            assertEquals("[{\"field\":\"setting-instance-idle-time\",\"message\":\"Invalid value\"}]", invalid.body());

            assertEquals(200, host.admin("PUT", "/setting",
                    "[{\"id\":1,\"name\":\"setting-instance-idle-time\",\"value\":30}]").statusCode());
            // Reading the settings again confirms the accepted PUT was stored.
            assertTrue(host.admin("GET", "/setting/instance", null).body().contains("\"value\":30"));

            HttpResponse<String> anonymous = host.call(null, "GET", "/setting/instance", null);
            assertEquals(401, anonymous.statusCode());
            assertEquals("You must be a system administrator to do this", anonymous.body());
        }
    }

    @Test
    void jobsAreScheduledOnlyAfterTheThirdLifecycleSignal() throws Exception {
        try (TestHost host = new TestHost()) {
            HostScheduler scheduler = host.host.getService("schedulerService", HostScheduler.class);
            assertEquals(3, scheduler.getJobRunnerKeys().size());
            assertEquals(3, scheduler.getJobIds().size());
            host.bean(KubernetesAgentsPlugin.class).onStop();
            assertTrue(scheduler.getJobIds().isEmpty());

            KubernetesAgentsPlugin plugin = host.host.getContext().getAutowireCapableBeanFactory()
                    .createBean(KubernetesAgentsPlugin.class);
            plugin.onStart();
            HostEventPublisher eventPublisher = host.host.getService("eventPublisher", HostEventPublisher.class);
            // The event's plugin is given as a lambda returning its key; a key other than the
            // plug-in's own leaves the jobs unscheduled.
            eventPublisher.publish(new PluginEnabledEvent(() -> "another.plugin"));
            assertTrue(scheduler.getJobIds().isEmpty());

            eventPublisher.publish(new PluginEnabledEvent(() -> "io.raldavio.ksb.kubernetes-plugin"));
            assertEquals(3, scheduler.getJobIds().size());

            plugin.onStop();
            assertTrue(scheduler.getJobIds().isEmpty());
            // Only destroy empties the runner keys; onStop just above left them and removed only
            // the jobs.
            plugin.destroy();
            assertTrue(scheduler.getJobRunnerKeys().isEmpty());
        }
    }

    @Test
    void activeObjectsUpgradesVersionOneDataToVersionThree() throws Exception {
        File dataFolder = Files.createTempDirectory("ksb-ao").toFile();
        SerializerImpl serializer = new SerializerImpl();
        Instance instance = new Instance();
        instance.id = "i1";
        instance.name = "kubernetes-agent-abcde";
        Cluster cluster = new Cluster("c1", "builds", "http://localhost", null, null, new TokenAuthData("t"),
                ClusterPurpose.BUILDS, false, null, null);

        // Registers only the version-1 upgrade task and the version-1 entity classes, so the rows
        // below are stored in the old layout.
        HostActiveObjects version1 = new HostActiveObjects(dataFolder, List.of(new Version1UpgradeTask()), List.of(
                io.raldavio.ksb.repositories.upgrade.v1.models.DbInstance.class,
                io.raldavio.ksb.repositories.upgrade.v1.models.DbCluster.class));
        // Each row is an ID plus the serialized domain object in DATA.
        version1.create(io.raldavio.ksb.repositories.upgrade.v1.models.DbInstance.class,
                new DBParam("ID", "i1"), new DBParam("DATA", serializer.serialize(instance)));
        version1.create(io.raldavio.ksb.repositories.upgrade.v1.models.DbCluster.class,
                new DBParam("ID", "c1"), new DBParam("DATA", serializer.serialize(cluster)));

        // The upgrade tasks are passed out of order, 3, 1, 2.
        HostActiveObjects version3 = new HostActiveObjects(dataFolder, List.of(new Version3UpgradeTask(),
                new Version1UpgradeTask(), new Version2UpgradeTask()),
                List.of(DbCluster.class, DbImage.class, DbInstance.class, DbEvent.class, DbSetting.class));
        // The current DbInstance exposes the name through getName, filled in from the version-1
        // row.
        assertEquals("kubernetes-agent-abcde", version3.get(DbInstance.class, "i1").getName());
        // The upgraded cluster data deserializes as scoped globally with an empty key list.
        Cluster upgraded = serializer.deserialize(version3.get(DbCluster.class, "c1").getData(), Cluster.class);
        assertTrue(upgraded.isScopeGlobal);
        assertEquals(List.of(), upgraded.scopeKeys);
    }
}
