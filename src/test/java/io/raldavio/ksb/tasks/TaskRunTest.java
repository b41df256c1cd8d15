/*
 * Runs the plug-in's build tasks through TestHost's runTask, each with a configuration map, a
 * temporary working directory and a build context for a plan key, then checks the task state, the
 * build log and the files written. A one-time class setup sends every https download to a loopback
 * HttpServer. That server answers from an in-memory map and two fixed redirects. The cluster
 * context test reads the written kubeconfig and shows a plan outside the cluster's scope failing.
 * The instance test drives an instance to active through InstanceController and a mock cluster,
 * then stops it.
 */
package io.raldavio.ksb.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.task.TaskState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.fabric8.kubernetes.api.model.Config;
import io.fabric8.kubernetes.client.internal.KubeConfigUtils;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.controllers.api.InstanceRestTest;
import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.InstanceRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.HostBamboo;
import standin.HostTasks;

class TaskRunTest {
    /**
     * A tiny shell script used both as the kubectl file and as the helm binary inside the archive,
     * so each installed file can be compared byte for byte against it.
     */
    private static final byte[] EXECUTABLE = "#!/bin/sh\necho ok\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Only these two os.arch values count as known; on any other machine the download test instead
     * expects each task to log exactly "Unknown system architecture".
     */
    private static final boolean IS_KNOWN_ARCHITECTURE = List.of("amd64", "x86_64").contains(System.getProperty("os.arch"));

    /**
     * The download hosts cannot be reached here: their https addresses are sent to a local server
     * that serves the version files, a release redirect, a kubectl file and a helm archive. kubectl
     * has moved to an address that sends it in chunks, with no length beforehand, and the helm
     * archive is announced longer than it is.
     */
    @BeforeAll
    static void serveDownloads() throws IOException {
        // Port 0 lets the system pick a free port, read back below; backlog 0 takes the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Map<String, byte[]> files = Map.of(
                "/storage.googleapis.com/kubernetes-release/release/stable.txt", "v1.29.0".getBytes(StandardCharsets.UTF_8),
                "/dl/kubectl", EXECUTABLE,
                "/get.helm.sh/helm-v3.14.0-linux-amd64.tar.gz", helmArchive());
        server.createContext("/", exchange -> serve(exchange, files));
        server.start();
        int port = server.getAddress().getPort();
        // The factory can be set only once per JVM, which is why this sits in a static BeforeAll;
        // returning null for every protocol but https leaves the default handlers in place,
        // including http for the rewritten address.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://localhost:" + port + "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    /**
     * The two redirects are checked before the map lookup, so they answer although their paths
     * have no map entry; other unknown paths get 404, HEAD gets headers only and any other method
     * gets the body.
     */
    private static void serve(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/github.com/helm/helm/releases/latest")) {
            // An absolute https Location, so following it passes through the URL factory again;
            // v3.14.0 matches the helm archive name in the map.
            exchange.getResponseHeaders().set("Location", "https://github.com/helm/helm/releases/tag/v3.14.0");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/storage.googleapis.com/kubernetes-release/release/v1.29.0/bin/linux/amd64/kubectl")) {
            // A relative Location, resolved against this same local server.
            exchange.getResponseHeaders().set("Location", "/dl/kubectl");
            exchange.sendResponseHeaders(302, -1);
        } else if (!files.containsKey(path)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            // Every HEAD answer except /dl/ paths announces 100 bytes more than the file holds,
            // e.g. the 7-byte stable.txt is announced as 107; /dl/ paths announce no length at
            // all.
            if (!path.startsWith("/dl/")) {
                exchange.getResponseHeaders().set("Content-length", Integer.toString(files.get(path).length + 100));
            }
            exchange.sendResponseHeaders(200, -1);
        } else {
            // For HttpExchange a length of 0 means chunked output of any size, while a positive
            // value fixes Content-Length, so GET on /dl/kubectl is chunked and other files get
            // their true length.
            exchange.sendResponseHeaders(200, path.startsWith("/dl/") ? 0 : files.get(path).length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(files.get(path));
            }
        }
        // Ends the exchange also on the redirect, 404 and HEAD branches, which never open the
        // response body.
        exchange.close();
    }

    /**
     * Builds in memory a gzip-compressed tar with the single entry linux-amd64/helm holding
     * EXECUTABLE; the stream must close before toByteArray so the tar end blocks and gzip trailer
     * are written.
     */
    private static byte[] helmArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("linux-amd64/helm");
            // The tar header records the size, so it is set before putArchiveEntry; Commons
            // Compress rejects writing more bytes than announced.
            entry.setSize(EXECUTABLE.length);
            tar.putArchiveEntry(entry);
            tar.write(EXECUTABLE);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void clusterContextWritesAKubeconfigForAClusterInScope() throws Exception {
        try (TestHost host = new TestHost()) {
            HostBamboo bamboo = host.bamboo();
            bamboo.addProject("PROJ", "Project");
            bamboo.addPlan("PROJ", "PROJ-PLAN", "Plan");
            bamboo.addPlan("PROJ", "PROJ-OTHER", "Other");
            host.bean(ClusterRepository.class).add(new Cluster("c1", "builds", "https://kube.example.com:6443", null,
                    null, new TokenAuthData("t0k3n"), ClusterPurpose.BUILDS, false, List.of("PROJ-PLAN"), null));
            // With writeToWorkingDirectoryOption true and subdirectoryOption "kube", the task
            // writes its kubeconfig to kube/config under this root, read back below.
            File root = Files.createTempDirectory("ksb-build").toFile();
            Map<String, String> configuration = Map.of("clusterOption", "c1", "writeToWorkingDirectoryOption", "true",
                    "subdirectoryOption", "kube");

            HostTasks.TaskContext run = host.host.runTask("clusterContextTask", configuration, root,
                    new HostBamboo.HostBuildContext("PROJ-PLAN", "Plan", 1, Set.of()));
            // The build log is the assertion message, shown only when the state differs.
            assertEquals(TaskState.SUCCESS, run.result.getTaskState(), run.getBuildLogger().entries.toString());
            Config config = KubeConfigUtils.parseConfig(new File(root, "kube/config"));
            assertEquals("c1", config.getCurrentContext());
            assertEquals("https://kube.example.com:6443", config.getClusters().get(0).getCluster().getServer());
            assertEquals("t0k3n", config.getUsers().get(0).getUser().getToken());
            // The context's user entry is named after the cluster id, the same name as the current
            // context.
            assertEquals("c1", config.getContexts().get(0).getContext().getUser());

            // Same root and configuration; only the plan key changes.
            run = host.host.runTask("clusterContextTask", configuration, root,
                    new HostBamboo.HostBuildContext("PROJ-OTHER", "Other", 1, Set.of()));
            assertEquals(TaskState.FAILED, run.result.getTaskState());
            assertTrue(run.getBuildLogger().errors.get(0).contains("is unauthorized"));
        }
    }

    @Test
    @Timeout(60)
    void downloadTasksInstallTheLookedUpVersion() throws Exception {
        try (TestHost host = new TestHost()) {
            // Each task gets a fresh root with an empty bin directory; workingSubdirectoryOption
            // "bin" sends the binary there.
            for (String task : List.of("downloadKubectlTask", "downloadHelmTask")) {
                File root = Files.createTempDirectory("ksb-build").toFile();
                new File(root, "bin").mkdir();
                HostTasks.TaskContext run = host.host.runTask(task, Map.of("workingSubdirectoryOption", "bin"), root,
                        new HostBamboo.HostBuildContext("PROJ-PLAN", "Plan", 1, Set.of()));
                // On an unknown architecture the error list must hold exactly that one message,
                // and the loop moves on to the next task.
                if (!IS_KNOWN_ARCHITECTURE) {
                    assertEquals(List.of("Unknown system architecture"), run.getBuildLogger().errors);
                    continue;
                }
                assertEquals(TaskState.SUCCESS, run.result.getTaskState(), run.getBuildLogger().entries.toString());
                File executable = new File(root, task.equals("downloadHelmTask") ? "bin/helm" : "bin/kubectl");
                // The task must have set the execute permission; the next line proves content,
                // which for helm means the file came out of the archive entry.
                assertTrue(executable.canExecute(), task);
                assertEquals(new String(EXECUTABLE, StandardCharsets.UTF_8), Files.readString(executable.toPath()));
            }
        }
    }

    @Test
    void instanceTasksStartBehindTheLicenceAndStopAnActiveInstance() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            Instance instance = InstanceRestTest.storeInstance(host, mock, InstancePool.TASK);
            HostBamboo.HostBuildContext build = new HostBamboo.HostBuildContext("PROJ-PLAN", "Plan", 3, Set.of());
            File root = Files.createTempDirectory("ksb-build").toFile();

            HostTasks.TaskContext start = host.host.runTask("startInstanceTask",
                    Map.of("instanceOption", instance.id, "timeoutOption", "1"), root, build);
            assertEquals(TaskState.FAILED, start.result.getTaskState());
            assertTrue(start.getBuildLogger().errors.get(0).contains("plugin license is invalid"));

            InstanceRepository repository = host.bean(InstanceRepository.class);
            instance.desiredState = InstanceState.ACTIVE;
            repository.update(instance.id, instance);
            InstanceController controller = host.bean(InstanceController.class);
            // First control pass after desiredState is set to ACTIVE; currentState is asserted
            // only after the pod is marked running in the mock cluster, an agent with the
            // instance's name is registered and a second pass has run.
            controller.control(instance.id);
            InstanceRestTest.setPodRunning(mock, instance.name);
            host.bamboo().addRemoteAgent(instance.name, true, true);
            controller.control(instance.id);
            assertEquals(InstanceState.ACTIVE, repository.get(instance.id).currentState);

            HostTasks.TaskContext stop = host.host.runTask("stopInstanceTask",
                    Map.of("instanceOption", instance.id, "timeoutOption", "1"), root, build);
            assertEquals(TaskState.SUCCESS, stop.result.getTaskState(), stop.getBuildLogger().entries.toString());
            // No control call follows the stop task, so the task itself has taken the instance to
            // INACTIVE by the time it returns.
            assertEquals(InstanceState.INACTIVE, repository.get(instance.id).currentState);

            // An instance id with no stored instance makes the task fail.
            stop = host.host.runTask("stopInstanceTask", Map.of("instanceOption", "unknown", "timeoutOption", "1"),
                    root, build);
            assertEquals(TaskState.FAILED, stop.result.getTaskState());
        }
    }
}
