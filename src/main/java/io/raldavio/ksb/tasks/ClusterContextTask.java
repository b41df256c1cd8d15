/*
 * Turns a serialized cluster record from the runtime task context into a kubeconfig for one
 * cluster and writes it to disk. execute first resolves the cluster with getCluster, then reads
 * the authorization flag with isClusterAuthorized, then picks the target file, and only then calls
 * writeClusterContext. writeClusterContext builds cluster, user and context entries under one
 * shared name and persists them. A ValidationException raised anywhere on that path is logged and
 * turns into a failed task result; other runtime exceptions are not caught here.
 */
package io.raldavio.ksb.tasks;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.AuthInfo;
import io.fabric8.kubernetes.api.model.AuthInfoBuilder;
import io.fabric8.kubernetes.api.model.ClusterBuilder;
import io.fabric8.kubernetes.api.model.Config;
import io.fabric8.kubernetes.api.model.ConfigBuilder;
import io.fabric8.kubernetes.api.model.NamedAuthInfo;
import io.fabric8.kubernetes.api.model.NamedAuthInfoBuilder;
import io.fabric8.kubernetes.api.model.NamedCluster;
import io.fabric8.kubernetes.api.model.NamedClusterBuilder;
import io.fabric8.kubernetes.api.model.NamedContext;
import io.fabric8.kubernetes.api.model.NamedContextBuilder;
import io.fabric8.kubernetes.api.model.NamedContextFluent;
import io.fabric8.kubernetes.client.internal.KubeConfigUtils;
import io.raldavio.ksb.models.domain.auth.AuthData;
import io.raldavio.ksb.models.domain.auth.ClientCertificateAuthData;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.tasks.base.BaseTask;
import io.raldavio.ksb.tasks.configurators.ClusterContextTaskConfigurator;
import io.raldavio.ksb.tasks.providers.ClusterDataProvider;
import io.raldavio.ksb.utils.exceptions.SerializationException;
import io.raldavio.ksb.utils.exceptions.ValidationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("clusterContextTask")
public class ClusterContextTask extends BaseTask {
    /**
     * File name written inside whichever directory execute chooses, so every successful run
     * produces a file named config there.
     */
    public static final String CONFIG_FILE = "config";

    /**
     * Used only by getCluster, to turn the runtime context payload into a Cluster.
     */
    private final Serializer serializer;

    @Autowired
    public ClusterContextTask(Serializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Resolves and checks the cluster before touching the file system, so an unresolvable or
     * unauthorized cluster fails the task before any directory is created.
     */
    @NotNull
    @Override
    public TaskResult execute(@NotNull CommonTaskContext taskContext) {
        // get task builder
        TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        // get build logger
        BuildLogger buildLogger = taskContext.getBuildLogger();

        // get configuration variables
        ConfigurationMap configurationMap = taskContext.getConfigurationMap();

        boolean writeToWorkDir = configurationMap.getAsBoolean(ClusterContextTaskConfigurator.WRITE_TO_WORK_DIR_OPTION);
        // The subdirectory is consulted only when writing to the working directory; an empty or
        // missing value there selects the .kube folder under the build root instead.
        String subdirectory = configurationMap.get(ClusterContextTaskConfigurator.SUBDIRECTORY_OPTION);

        try {
            Cluster cluster = getCluster(taskContext);

            // The cluster is resolved first, so a missing payload reports "Cluster not resolvable"
            // rather than an authorization error.
            boolean isClusterAuthorized = isClusterAuthorized(taskContext);

            if (!isClusterAuthorized) {
                throw new ValidationException(
                        "Cluster '" + cluster.name + "' is unauthorized, please adjust scope as needed");
            }

            String filePath;

            if (writeToWorkDir) {
                String rootDirectory = getRootDirectory(taskContext);

                // Example: with build root /w and no subdirectory the file is /w/.kube/config;
                // with subdirectory deploy it is /w/deploy/config, with no .kube level in between.
                if (Strings.isNullOrEmpty(subdirectory)) {
                    String kubePath = ensureKubeDir(rootDirectory);
                    filePath = Paths.get(kubePath, CONFIG_FILE).toAbsolutePath().toString();
                } else {
                    // normalize collapses segments such as "a/../b", so the directory created is
                    // root/b.
                    Path workingDirectory = Paths.get(rootDirectory, subdirectory).normalize();
                    String kubePath = ensureDir(workingDirectory.toString());
                    filePath = Paths.get(kubePath, CONFIG_FILE).toAbsolutePath().toString();
                }
            } else {
                // check and get user home
                String userHome = System.getProperty("user.home");

                if (Strings.isNullOrEmpty(userHome)) {
                    throw new ValidationException("Could not determine user home directory");
                }

                // validate user home
                Path homePath = Paths.get(userHome);

                // Home is checked before ensureKubeDir, so a home directory that does not exist is
                // reported as an error instead of being created by mkdirs.
                if (!Files.exists(homePath) || !Files.isDirectory(homePath)) {
                    throw new ValidationException("Invalid home directory");
                }

                // ensure kube dir
                String kubePath = ensureKubeDir(userHome);

                filePath = Paths.get(kubePath, CONFIG_FILE).toAbsolutePath().toString();
            }

            writeClusterContext(cluster, filePath);

            buildLogger.addBuildLogEntry(String.format("Config for cluster '%s' written to '%s'", cluster.name, filePath));
        } catch (ValidationException ex) {
            buildLogger.addErrorLogEntry(ex.getMessage());
            return taskResultBuilder.failed().build();
        }

        return taskResultBuilder.success().build();
    }

    /**
     * Builds a config with one cluster, one user and one context, and makes that context the
     * current one, so tools reading the file select this cluster without extra arguments.
     */
    private void writeClusterContext(Cluster cluster, String filePath) throws ValidationException {
        if (cluster == null || Strings.isNullOrEmpty(filePath)) {
            throw new IllegalArgumentException();
        }

        // The id names all three entries, and the context refers to the cluster and the user by
        // these names; changing one name alone would break those references.
        String clusterId = cluster.id;

        // create cluster
        io.fabric8.kubernetes.api.model.Cluster kubeCluster = getKubeCluster(cluster);
        NamedClusterBuilder namedClusterBuilder = new NamedClusterBuilder();
        namedClusterBuilder
                .withName(clusterId)
                .withCluster(kubeCluster);
        NamedCluster namedCluster = namedClusterBuilder.build();

        // create user
        AuthInfo kubeAuthInfo = getKubeUser(cluster);
        NamedAuthInfoBuilder namedAuthInfoBuilder = new NamedAuthInfoBuilder();
        namedAuthInfoBuilder
                .withName(clusterId)
                .withUser(kubeAuthInfo);
        NamedAuthInfo namedAuthInfo = namedAuthInfoBuilder.build();

        // create context
        NamedContextBuilder namedContextBuilder = new NamedContextBuilder();
        namedContextBuilder
                .withName(clusterId)
                .withNewContext()
                .withCluster(namedCluster.getName())
                .withNamespace(cluster.getNamespaceOrDefault())
                .withUser(namedAuthInfo.getName())
                .endContext();
        NamedContext namedContext = namedContextBuilder.build();

        // create kube config
        ConfigBuilder kubeConfigBuilder = new ConfigBuilder();
        kubeConfigBuilder
                .withApiVersion("v1")
                .withKind("Config")
                .withClusters(namedCluster)
                .withUsers(namedAuthInfo)
                .withContexts(namedContext)
                .withCurrentContext(namedContext.getName());
        Config config = kubeConfigBuilder.build();

        // persist kube config into file
        try {
            // IO failures are wrapped so that execute reports them as an ordinary task failure.
            KubeConfigUtils.persistKubeConfigIntoFile(config, filePath);
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }
    }

    /**
     * Maps the API server URL and the certificate authority onto a kubeconfig cluster entry.
     */
    private io.fabric8.kubernetes.api.model.Cluster getKubeCluster(Cluster cluster) {
        ClusterBuilder clusterBuilder = new ClusterBuilder();

        clusterBuilder.withServer(cluster.apiServerUrl);

        final String certificateAuthority = cluster.certificateAuthority;

        if (Strings.isNullOrEmpty(certificateAuthority)) {
            clusterBuilder.withInsecureSkipTlsVerify(true);
        } else {
            // Kubeconfig data fields hold base64 text, so the stored CA text is encoded here;
            // getBytes uses the platform default charset.
            String base64EncodedCertificateAuthority =
                    Base64.encodeBase64String(certificateAuthority.getBytes());

            clusterBuilder.withCertificateAuthorityData(base64EncodedCertificateAuthority);
        }

        return clusterBuilder.build();
    }

    /**
     * Chooses credentials by the runtime type of authData: a token is copied as is, and a client
     * certificate is base64 encoded. Any other type, including a null authData, throws
     * NotImplementedException.
     */
    private AuthInfo getKubeUser(Cluster cluster) {
        AuthInfoBuilder authInfoBuilder = new AuthInfoBuilder();

        AuthData authData = cluster.authData;

        if (authData instanceof final TokenAuthData tokenAuthData) {
            authInfoBuilder.withToken(tokenAuthData.token);
        } else if (authData instanceof final ClientCertificateAuthData clientCertificateAuthData) {
            final String clientCertificate = clientCertificateAuthData.clientCertificate;
            String base64EncodedClientCertificate =
                    Base64.encodeBase64String(clientCertificate.getBytes());

            authInfoBuilder.withClientCertificateData(base64EncodedClientCertificate);

            final String clientKey = clientCertificateAuthData.clientKey;
            // The client key is optional; when it is empty, no key data is written and the user
            // entry carries only the certificate.
            if (!Strings.isNullOrEmpty(clientKey)) {
                String base64EncodedClientKey =
                        Base64.encodeBase64String(clientKey.getBytes());

                authInfoBuilder.withClientKeyData(base64EncodedClientKey);
            }
        } else {
            throw new NotImplementedException("Unknown auth data type");
        }

        return authInfoBuilder.build();
    }

    /**
     * Reads the CLUSTER entry from the runtime task context and deserializes it. A null map, a
     * missing key, an empty payload or a serializer failure each become a ValidationException.
     */
    private Cluster getCluster(CommonTaskContext taskContext)
            throws ValidationException {
        Map<String, String> runtimeTaskContext = taskContext.getRuntimeTaskContext();

        Cluster cluster = null;

        if (runtimeTaskContext != null && runtimeTaskContext.containsKey(ClusterDataProvider.CLUSTER)) {
            // get payload
            String payload = runtimeTaskContext.get(ClusterDataProvider.CLUSTER);

            if (Strings.isNullOrEmpty(payload)) {
                throw new ValidationException("Cluster not resolvable");
            }

            try {
                cluster = serializer.deserialize(payload, Cluster.class);
            } catch (SerializationException ex) {
                throw new ValidationException(ex);
            }
        } else {
            // could not fetch cluster from context
            throw new ValidationException("Cluster not resolvable");
        }

        return cluster;
    }

    /**
     * Returns true only when the CLUSTER_AUTHORIZED entry equals CLUSTER_AUTHORIZED_RESULT_TRUE.
     * An empty or absent flag, or an absent CLUSTER key, throws instead of returning false.
     */
    private boolean isClusterAuthorized(CommonTaskContext taskContext) throws ValidationException {
        Map<String, String> runtimeTaskContext = taskContext.getRuntimeTaskContext();

        if (runtimeTaskContext != null && runtimeTaskContext.containsKey(ClusterDataProvider.CLUSTER)) {
            // get payload
            final String value = runtimeTaskContext.get(ClusterDataProvider.CLUSTER_AUTHORIZED);

            if (Strings.isNullOrEmpty(value)) {
                throw new ValidationException("Cluster authorization not resolvable");
            }

            return value.equals(ClusterDataProvider.CLUSTER_AUTHORIZED_RESULT_TRUE);
        } else {
            // could not fetch cluster from context
            throw new ValidationException("Cluster authorization not resolvable");
        }
    }

    /**
     * The canonical path resolves relative parts and links, so every path built on it and printed
     * in the log is absolute.
     */
    private String getRootDirectory(CommonTaskContext taskContext) throws ValidationException {
        File rootDirectory = taskContext.getRootDirectory();

        try {
            return rootDirectory.getCanonicalPath();
        } catch (IOException ex) {
            throw new ValidationException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns rootPath/.kube as an absolute path and creates it, with its parents, when needed.
     */
    private String ensureKubeDir(String rootPath) throws ValidationException {
        String kubePath = Paths.get(rootPath, ".kube").toAbsolutePath().toString();
        File kubeFile = new File(kubePath);

        // Checking isDirectory first lets an existing directory be reused, since mkdirs returns
        // false for it; a plain file at that path fails the task.
        if (!kubeFile.isDirectory() && !kubeFile.mkdirs()) {
            throw new ValidationException(
                    "Failed to create directory " + kubeFile.toString());
        }

        return kubePath;
    }

    /**
     * Works like ensureKubeDir but on the given path itself, which is returned unchanged; the
     * caller makes the file path absolute afterwards.
     */
    private String ensureDir(String path) throws ValidationException {
        File file = new File(path);

        if (!file.isDirectory() && !file.mkdirs()) {
            throw new ValidationException(
                    "Failed to create directory " + file.toString());
        }

        return path;
    }
}
