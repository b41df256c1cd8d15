/*
 * Connects to one Kubernetes cluster and namespace and uses that link to find, create and delete
 * image-pull secrets, build-agent pods and persistent volume claims, each selected by a
 * KubeIdentifier's name and labels. The constructor builds a fabric8 client from the cluster's API
 * URL, CA data and auth data, and every later call targets the namespace captured then. Most
 * operations run through execute, which returns a KubernetesClientException as an error-carrying
 * KubeOperationResult instead of throwing it. The three pod builders assemble a Pod in memory and
 * pass it to mergeAndApply, which may overlay caller YAML before sending it. Each pod mounts a
 * claim, and may reference a pull secret, by the identifier's name, so those objects are expected
 * to be created first with the same identifier.
 */
package io.raldavio.ksb.kubernetes.impl;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.fabric8.kubernetes.api.model.LocalObjectReferenceBuilder;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimBuilder;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimSpec;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimSpecBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodFluent;
import io.fabric8.kubernetes.api.model.PodSecurityContext;
import io.fabric8.kubernetes.api.model.PodSecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.StatusDetails;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.KubeConnection;
import io.raldavio.ksb.kubernetes.YamlProcessor;
import io.raldavio.ksb.kubernetes.models.DockerAuths;
import io.raldavio.ksb.kubernetes.models.KubeConnectionResult;
import io.raldavio.ksb.kubernetes.models.KubeIdentifier;
import io.raldavio.ksb.kubernetes.models.KubeOperationResult;
import io.raldavio.ksb.kubernetes.models.KubePodResources;
import io.raldavio.ksb.kubernetes.models.YamlProcessResult;
import io.raldavio.ksb.models.domain.auth.AuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds one client for the lifetime of the object; callers release it through close.
 */
public class KubeConnectionImpl implements KubeConnection {
    /**
     * Cluster id kept only so callers can tell which cluster this connection serves.
     */
    private final String clusterId;
    /**
     * Resolved once through getNamespaceOrDefault; every find, create and delete is scoped to it,
     * and createConfig resolves the same value for the client's default.
     */
    private final String namespace;
    private final KubernetesClient client;

    /**
     * Builds the client eagerly, so bad cluster settings (for example a null authData) fail here
     * rather than on the first request.
     */
    public KubeConnectionImpl(final Cluster cluster) {
        this.clusterId = cluster.id;
        this.namespace = cluster.getNamespaceOrDefault();
        this.client = createClient(cluster);
    }

    @Override
    public String getClusterId() {
        return this.clusterId;
    }

    @Override
    public KubernetesClient getClient() {
        return this.client;
    }

    /**
     * Probes the API server by reading the configured namespace; a null result means the namespace
     * is absent and is reported as an error.
     */
    @Override
    public KubeConnectionResult isHealthy() {
        try {
            final Namespace kubeNamespace = this.client.namespaces()
                    .withName(this.namespace)
                    .get();

            if (kubeNamespace == null) {
                return KubeConnectionResult.error(String.format("Invalid namespace: '%s'", this.namespace));
            }

            return KubeConnectionResult.ok();
        } catch (Exception ex) {
            return KubeConnectionResult.error(Utils.getExceptionMessage(ex));
        }
    }

    @Override
    public KubeOperationResult<List<Secret>> findImagePullSecrets(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> kubernetesClient.secrets()
                .inNamespace(this.namespace)
                .withLabels(kubeIdentifier.getLabels())
                .list()
                .getItems());
    }

    @Override
    public KubeOperationResult<Secret> createImagePullSecret(final Serializer serializer, final KubeIdentifier kubeIdentifier, final String server, final String username, final String password) {
        final DockerAuths dockerAuths = DockerAuths.create(username, password, server);
        final String auth;

        try {
            auth = Utils.toBase64(serializer.serialize(dockerAuths));
        } catch (final SerializationException ex) {
            // A serialization failure returns an error result before any request reaches the
            // cluster.
            return new KubeOperationResult<>(ex.getMessage());
        }

        final Map<String, String> secretData = new HashMap<>();
        secretData.put(Constants.SECRET_DOCKER_DATA_KEY, auth);

        // Named after the identifier so getImagePullSecrets can later reference it by that same
        // name.
        final Secret secret = new SecretBuilder()
                .withNewMetadata()
                    .withName(kubeIdentifier.getName())
                    .addToLabels(kubeIdentifier.getLabels())
                .endMetadata()
                .withData(secretData)
                .withType(Constants.SECRET_DOCKER_TYPE)
                .build();

        // create() fails when a secret of that name already exists; the resulting
        // KubernetesClientException comes back as an error result from execute.
        return execute(kubernetesClient -> kubernetesClient.secrets()
                .inNamespace(this.namespace)
                .resource(secret)
                .create());
    }

    @Override
    public KubeOperationResult<Boolean> deleteImagePullSecret(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> {
            final List<StatusDetails> statusDetails = kubernetesClient.secrets()
                    .inNamespace(this.namespace)
                    .withLabels(kubeIdentifier.getLabels())
                    .delete();

            return processStatusDetails(statusDetails);
        });
    }

    @Override
    public KubeOperationResult<List<Pod>> findPods(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> kubernetesClient.pods()
                .inNamespace(this.namespace)
                .withLabels(kubeIdentifier.getLabels())
                .list()
                .getItems());
    }

    @Override
    public KubeOperationResult<Pod> createWindowsPod(final YamlProcessor yamlProcessor,
                                                     final KubeIdentifier kubeIdentifier,
                                                     final String agentImage,
                                                     final List<String> arguments,
                                                     final Map<String, String> environment,
                                                     final KubePodResources resources,
                                                     final String specMerge,
                                                     final boolean withImagePullSecret) {

        // Mounts the agent-home claim at the Windows path; the volume name must match the volume
        // declared below for Kubernetes to link them.
        final VolumeMount volumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withMountPath(Constants.POD_VOLUME_AGENT_HOME_WINDOWS_MOUNT_PATH)
                .build();

        // Backs agent home with the persistent volume claim named after the identifier, so that
        // claim must exist before the pod can start.
        final Volume volume = new VolumeBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withNewPersistentVolumeClaim()
                    .withClaimName(kubeIdentifier.getName())
                .endPersistentVolumeClaim()
                .build();

        // Pins scheduling to Windows nodes through the OS node-selector label.
        final Map<String, String> nodeSelector = new HashMap<>();
        nodeSelector.put(Constants.NODE_SELECTOR_OS, Constants.NODE_SELECTOR_OS_WINDOWS);

        PodBuilder podBuilder = new PodBuilder();

        // The fluent chain opens the spec with withNewSpec and stays in that nested builder until
        // endSpec returns the PodBuilder further down.
        PodFluent.SpecNested<PodBuilder> spec = podBuilder
            .withNewMetadata()
                .withName(kubeIdentifier.getName())
                .addToLabels(kubeIdentifier.getLabels())
            .endMetadata()
            .withNewSpec()
                .withRestartPolicy(Constants.POD_RESTART_POLICY_ON_FAILURE)
                .withImagePullSecrets(getImagePullSecrets(kubeIdentifier, withImagePullSecret))
                .withVolumes(volume)
                .withDnsPolicy(Constants.POD_DNS_POLICY_NONE)
                .withNewDnsConfig()
                    .withNameservers(Constants.POD_DNS_NAMESERVER_1, Constants.POD_DNS_NAMESERVER_2)
                .endDnsConfig()
                .withNodeSelector(nodeSelector)
                .addNewContainer()
                    .withName(Constants.POD_CONTAINER_AGENT_NAME)
                    .withImage(agentImage)
                    .withImagePullPolicy(Constants.POD_IMAGE_PULL_POLICY_ALWAYS)
                    .withArgs(arguments)
                    .withEnv(getEnvironmentVars(environment))
                    .withVolumeMounts(volumeMount)
                    .withNewResources()
                        .addToRequests(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryRequestAmount())
                        .addToLimits(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryLimitAmount())
                        .addToRequests(KubePodResources.POD_REQUEST_CPU, resources.getCpuRequestAmount())
                        .addToLimits(KubePodResources.POD_REQUEST_CPU, resources.getCpuLimitAmount())
                    .endResources()
                .endContainer();

        podBuilder = spec.endSpec();

        final Pod pod = podBuilder.build();

        // Nothing is sent until here; mergeAndApply either creates the pod as built or first
        // overlays specMerge.
        return mergeAndApply(yamlProcessor, pod, specMerge);
    }

    @Override
    public KubeOperationResult<Pod> createLinuxPod(final YamlProcessor yamlProcessor,
                                                   final KubeIdentifier kubeIdentifier,
                                                   final String agentImage,
                                                   final List<String> arguments,
                                                   final Map<String, String> environment,
                                                   final KubePodResources resources,
                                                   final String specMerge,
                                                   final boolean withImagePullSecret) {

        // Runs the container as POD_BAMBOO_UID for user and group, and fsGroup gives that group
        // ownership of the mounted claim so the agent can write to its home.
        final PodSecurityContext securityContext = new PodSecurityContextBuilder()
                .withRunAsUser(Constants.POD_BAMBOO_UID)
                .withRunAsGroup(Constants.POD_BAMBOO_UID)
                .withFsGroup(Constants.POD_BAMBOO_UID)
                .build();

        final VolumeMount volumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withMountPath(Constants.POD_VOLUME_AGENT_HOME_LINUX_MOUNT_PATH)
                .build();

        final Volume volume = new VolumeBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withNewPersistentVolumeClaim()
                    .withClaimName(kubeIdentifier.getName())
                .endPersistentVolumeClaim()
                .build();

        final Map<String, String> nodeSelector = new HashMap<>();
        nodeSelector.put(Constants.NODE_SELECTOR_OS, Constants.NODE_SELECTOR_OS_LINUX);

        PodBuilder podBuilder = new PodBuilder();

        PodFluent.SpecNested<PodBuilder> spec = podBuilder
                .withNewMetadata()
                    .withName(kubeIdentifier.getName())
                    .addToLabels(kubeIdentifier.getLabels())
                .endMetadata()
                .withNewSpec()
                    .withSecurityContext(securityContext)
                    .withRestartPolicy(Constants.POD_RESTART_POLICY_ON_FAILURE)
                    .withImagePullSecrets(getImagePullSecrets(kubeIdentifier, withImagePullSecret))
                    .withVolumes(volume)
                    .withDnsPolicy(Constants.POD_DNS_POLICY_NONE)
                    .withNewDnsConfig()
                        .withNameservers(Constants.POD_DNS_NAMESERVER_1, Constants.POD_DNS_NAMESERVER_2)
                    .endDnsConfig()
                    .withNodeSelector(nodeSelector)
                    .addNewContainer()
                        .withName(Constants.POD_CONTAINER_AGENT_NAME)
                        .withImage(agentImage)
                        .withImagePullPolicy(Constants.POD_IMAGE_PULL_POLICY_ALWAYS)
                        .withArgs(arguments)
                        .withEnv(getEnvironmentVars(environment))
                        .withVolumeMounts(volumeMount)
                        .withNewResources()
                            .addToRequests(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryLimitAmount())
                            .addToRequests(KubePodResources.POD_REQUEST_CPU, resources.getCpuRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_CPU, resources.getCpuLimitAmount())
                        .endResources()
                    .endContainer();

        podBuilder = spec.endSpec();

        final Pod pod = podBuilder.build();

        return mergeAndApply(yamlProcessor, pod, specMerge);
    }

    @Override
    public KubeOperationResult<Pod> createLinuxDinDPod(final YamlProcessor yamlProcessor,
                                                       final KubeIdentifier kubeIdentifier,
                                                       final String agentImage,
                                                       final String dockerImage,
                                                       final List<String> arguments,
                                                       final Map<String, String> agentEnvironment,
                                                       final KubePodResources resources,
                                                       final String specMerge,
                                                       final boolean withImagePullSecret) {

        // Only fsGroup is set at pod level so the privileged Docker container keeps its own user,
        // while the agent container sets its user and group itself below.
        final PodSecurityContext securityContext = new PodSecurityContextBuilder()
                .withFsGroup(Constants.POD_BAMBOO_UID)
                .build();

        // Sets the daemon container's TLS certificate directory to the shared certs path, the same
        // directory the agent is told to use below.
        final Map<String, String> dockerEnvironment = new HashMap<>();
        dockerEnvironment.put("DOCKER_TLS_CERTDIR", Constants.POD_VOLUME_DOCKER_CERTS_DIR);

        final List<EnvVar> dockerEnvVars = getEnvironmentVars(dockerEnvironment);

        // Adds Docker client settings into the caller's map, so agentEnvironment must be non-null
        // and mutable, and any caller entries with these four names are overwritten.
        agentEnvironment.put("DOCKER_HOST", "tcp://localhost:2376");
        // DOCKER_TLS_VERIFY and DOCKER_CERT_PATH make the agent's Docker client use TLS with
        // certificates read from the shared certs mount.
        agentEnvironment.put("DOCKER_TLS_CERTDIR", Constants.POD_VOLUME_DOCKER_CERTS_DIR);
        agentEnvironment.put("DOCKER_TLS_VERIFY", "1");
        agentEnvironment.put("DOCKER_CERT_PATH", Constants.POD_VOLUME_DOCKER_CERTS_MOUNT_PATH);

        final List<EnvVar> agentEnvVars = getEnvironmentVars(agentEnvironment);

        // emptyDir volumes live only as long as the pod, so daemon storage and generated
        // certificates are discarded when the pod is deleted.
        final Volume dockerLibVolume = new VolumeBuilder()
                .withName(Constants.POD_VOLUME_DOCKER_LIB_NAME)
                .withNewEmptyDir()
                .endEmptyDir()
                .build();

        final Volume dockerCertsVolume = new VolumeBuilder()
                .withName(Constants.POD_VOLUME_DOCKER_CERTS_NAME)
                .withNewEmptyDir()
                .endEmptyDir()
                .build();

        final Volume agentHomeVolume = new VolumeBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withNewPersistentVolumeClaim()
                    .withClaimName(kubeIdentifier.getName())
                .endPersistentVolumeClaim()
                .build();

        final VolumeMount dockerLibVolumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_DOCKER_LIB_NAME)
                .withMountPath(Constants.POD_VOLUME_DOCKER_LIB_MOUNT_PATH)
                .build();

        final VolumeMount dockerCertsVolumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_DOCKER_CERTS_NAME)
                .withMountPath(Constants.POD_VOLUME_DOCKER_CERTS_MOUNT_PATH)
                .build();

        // The daemon mounts agent home at the same Linux path as the agent, so both containers see
        // the same files at the same paths.
        final VolumeMount dockerAgentHomeVolumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withMountPath(Constants.POD_VOLUME_AGENT_HOME_LINUX_MOUNT_PATH)
                .build();

        // The agent gets the certs volume read-only; only the Docker container mounts it writable.
        final VolumeMount agentDockerCertsVolumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_DOCKER_CERTS_NAME)
                .withMountPath(Constants.POD_VOLUME_DOCKER_CERTS_MOUNT_PATH)
                .withReadOnly(true)
                .build();

        final VolumeMount agentHomeVolumeMount = new VolumeMountBuilder()
                .withName(Constants.POD_VOLUME_AGENT_HOME_NAME)
                .withMountPath(Constants.POD_VOLUME_AGENT_HOME_LINUX_MOUNT_PATH)
                .build();

        final Map<String, String> nodeSelector = new HashMap<>();
        nodeSelector.put(Constants.NODE_SELECTOR_OS, Constants.NODE_SELECTOR_OS_LINUX);

        PodBuilder podBuilder = new PodBuilder();

        // Container order here is Docker daemon first, then agent; both draw resources separately,
        // so the pod's scheduled request is the sum of the DinD amounts and the agent amounts.
        PodFluent.SpecNested<PodBuilder> spec = podBuilder
                .withNewMetadata()
                    .withName(kubeIdentifier.getName())
                    .addToLabels(kubeIdentifier.getLabels())
                .endMetadata()
                .withNewSpec()
                    .withSecurityContext(securityContext)
                    .withRestartPolicy(Constants.POD_RESTART_POLICY_ON_FAILURE)
                    .withImagePullSecrets(getImagePullSecrets(kubeIdentifier, withImagePullSecret))
                    .withVolumes(dockerLibVolume, dockerCertsVolume, agentHomeVolume)
                    .withDnsPolicy(Constants.POD_DNS_POLICY_NONE)
                    .withNewDnsConfig()
                    .withNameservers(Constants.POD_DNS_NAMESERVER_1, Constants.POD_DNS_NAMESERVER_2)
                    .endDnsConfig()
                    .withNodeSelector(nodeSelector)
                    .addNewContainer()
                        .withName(Constants.POD_CONTAINER_DOCKER_NAME)
                        .withImage(dockerImage)
                        .withImagePullPolicy(Constants.POD_IMAGE_PULL_POLICY_ALWAYS)
                        .withNewSecurityContext()
                            .withPrivileged(true)
                        .endSecurityContext()
                        .withEnv(dockerEnvVars)
                        .withVolumeMounts(dockerLibVolumeMount, dockerCertsVolumeMount, dockerAgentHomeVolumeMount)
                        .withNewResources()
                            .addToRequests(KubePodResources.POD_REQUEST_MEMORY, resources.getDinDMemoryRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_MEMORY, resources.getDinDMemoryLimitAmount())
                            .addToRequests(KubePodResources.POD_REQUEST_CPU, resources.getDinDCpuRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_CPU, resources.getDinDCpuLimitAmount())
                        .endResources()
                    .endContainer()
                    .addNewContainer()
                        .withName(Constants.POD_CONTAINER_AGENT_NAME)
                        .withImage(agentImage)
                        .withImagePullPolicy(Constants.POD_IMAGE_PULL_POLICY_ALWAYS)
                        .withNewSecurityContext()
                            .withRunAsUser(Constants.POD_BAMBOO_UID)
                            .withRunAsGroup(Constants.POD_BAMBOO_UID)
                        .endSecurityContext()
                        .withArgs(arguments)
                        .withEnv(agentEnvVars)
                        .withVolumeMounts(agentDockerCertsVolumeMount, agentHomeVolumeMount)
                        .withNewResources()
                            .addToRequests(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_MEMORY, resources.getMemoryLimitAmount())
                            .addToRequests(KubePodResources.POD_REQUEST_CPU, resources.getCpuRequestAmount())
                            .addToLimits(KubePodResources.POD_REQUEST_CPU, resources.getCpuLimitAmount())
                        .endResources()
                    .endContainer();

        podBuilder = spec.endSpec();

        final Pod pod = podBuilder.build();

        return mergeAndApply(yamlProcessor, pod, specMerge);
    }

    @Override
    public KubeOperationResult<Boolean> deletePod(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> {
            final List<StatusDetails> statusDetails = kubernetesClient.pods()
                    .inNamespace(this.namespace)
                    .withLabels(kubeIdentifier.getLabels())
                    .delete();

            return processStatusDetails(statusDetails);
        });
    }

    @Override
    public KubeOperationResult<List<PersistentVolumeClaim>> findPvcs(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> kubernetesClient.persistentVolumeClaims()
                .inNamespace(this.namespace)
                .withLabels(kubeIdentifier.getLabels())
                .list()
                .getItems());
    }

    @Override
    public KubeOperationResult<PersistentVolumeClaim> createPvc(final KubeIdentifier kubeIdentifier,
                                                                int storageSizeInGb,
                                                                final String storageClass) {
        if (storageSizeInGb <= 0) {
            storageSizeInGb = Constants.PVC_DEFAULT_STORAGE_SIZE_GB;
        }

        final String storageAmount = String.format("%sGi", storageSizeInGb);
        final PersistentVolumeClaimSpecBuilder pvcSpecBuilder = new PersistentVolumeClaimSpecBuilder();
        pvcSpecBuilder.withAccessModes(Constants.PVC_ACCESS_MODE_RWO);
        pvcSpecBuilder.withNewResources()
                .addToRequests(Constants.PVC_REQUEST_STORAGE, new Quantity(storageAmount))
            .endResources();

        // A null or empty storage class leaves storageClassName unset, letting the cluster's
        // default storage class apply.
        if (!Strings.isNullOrEmpty(storageClass)) {
            pvcSpecBuilder.withStorageClassName(storageClass);
        }

        final PersistentVolumeClaimSpec pvcSpec = pvcSpecBuilder.build();

        // Named after the identifier because the pod builders mount the claim by that name.
        final PersistentVolumeClaim persistentVolumeClaim = new PersistentVolumeClaimBuilder()
                .withNewMetadata()
                    .withName(kubeIdentifier.getName())
                    .addToLabels(kubeIdentifier.getLabels())
                .endMetadata()
                .withSpec(pvcSpec)
                .build();

        // Fails with an error result if a claim with that name already exists, since create() does
        // not replace.
        return execute(kubernetesClient -> kubernetesClient.persistentVolumeClaims()
                .inNamespace(this.namespace)
                .resource(persistentVolumeClaim)
                .create());
    }

    @Override
    public KubeOperationResult<Boolean> deletePvc(final KubeIdentifier kubeIdentifier) {
        return execute(kubernetesClient -> {
            final List<StatusDetails> statusDetails = kubernetesClient.persistentVolumeClaims()
                    .inNamespace(this.namespace)
                    .withLabels(kubeIdentifier.getLabels())
                    .delete();

            return processStatusDetails(statusDetails);
        });
    }

    @Override
    public void close() {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * Runs one client operation and wraps its value as a success; only KubernetesClientException
     * becomes an error result, and any other runtime exception reaches the caller.
     */
    private <T> KubeOperationResult<T> execute(final Function<KubernetesClient, T> operation) {
        try {
            final T data = operation.apply(this.client);

            return new KubeOperationResult<>(data);
        } catch (final KubernetesClientException ex) {
            return new KubeOperationResult<>(ex.getMessage());
        }
    }

    /**
     * Returns false at the first status entry with a non-empty cause list, true otherwise; an
     * empty list (nothing deleted) therefore counts as success.
     */
    private Boolean processStatusDetails(final List<StatusDetails> statusDetails) {
        for (StatusDetails status : statusDetails) {
            if (!status.getCauses().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    private KubernetesClient createClient(final Cluster cluster) {
        final Config config = createConfig(cluster);

        return new KubernetesClientBuilder()
                .withConfig(config)
                .build();
    }

    /**
     * Returns an empty list when withImagePullSecret is false; otherwise one reference whose name
     * equals the secret createImagePullSecret makes for the same identifier.
     */
    private List<LocalObjectReference> getImagePullSecrets(final KubeIdentifier kubeIdentifier,
                                                           final boolean withImagePullSecret) {

        final List<LocalObjectReference> imagePullSecrets = new ArrayList<>();

        if (withImagePullSecret) {
            imagePullSecrets.add(new LocalObjectReferenceBuilder()
                    .withName(kubeIdentifier.getName())
                    .build());
        }

        return imagePullSecrets;
    }


    /**
     * Maps each entry to a name/value EnvVar; a null map gives an empty list, and the list order
     * follows the map's iteration order.
     */
    private List<EnvVar> getEnvironmentVars(final Map<String, String> environment) {
        final List<EnvVar> envVariables = new ArrayList<>();

        if (environment != null) {
            for (final Map.Entry<String, String> entry : environment.entrySet()) {
                final String name = entry.getKey();
                final String value = entry.getValue();

                final EnvVar var = new EnvVarBuilder()
                        .withName(name)
                        .withValue(value)
                        .build();

                envVariables.add(var);
            }
        }

        return envVariables;
    }

    /**
     * Derives the client settings from the cluster record: API URL, default namespace, fixed
     * request and connection timeouts, CA data and credentials.
     */
    private Config createConfig(final Cluster cluster) {
        final ConfigBuilder configBuilder = new ConfigBuilder()
                .withMasterUrl(cluster.apiServerUrl)
                .withNamespace(cluster.getNamespaceOrDefault())
                .withRequestTimeout(Constants.KUBE_REQUEST_TIMEOUT_MS)
                .withConnectionTimeout(Constants.KUBE_CONNECTION_TIMEOUT_MS);

        final String certificateAuthority = cluster.certificateAuthority;

        // With no CA text, withTrustCerts(false) keeps normal certificate verification against the
        // default trust store instead of skipping it.
        if (Strings.isNullOrEmpty(certificateAuthority)) {
            configBuilder.withTrustCerts(false);
        } else {
            // The CA text is base64 encoded because caCertData expects base64 data; getBytes uses
            // the platform default charset.
            configBuilder.withCaCertData(Base64.encodeBase64String(certificateAuthority.getBytes()));
        }

        final AuthData authData = cluster.authData;
        // The cluster's auth data writes its own credentials into the builder, so authData must
        // not be null.
        authData.apply(configBuilder);

        return configBuilder.build();
    }

    /**
     * Sends the pod as built when specMerge is null or empty; otherwise overlays the caller's YAML
     * on the serialized pod and applies the merged document.
     */
    private KubeOperationResult<Pod> mergeAndApply(final YamlProcessor yamlProcessor,
                                                   final Pod pod,
                                                   final String specMerge) {
        if (!Strings.isNullOrEmpty(specMerge)) {
            // ensureSpecWrapped normalizes the caller's fragment before merging; a failure returns
            // its message without contacting the cluster.
            final YamlProcessResult wrapResult = yamlProcessor.ensureSpecWrapped(specMerge);
            if (!wrapResult.isSuccess()) {
                return new KubeOperationResult<>(wrapResult.getErrorMessage());
            }

            final String wrappedSpecMerge = wrapResult.getYaml();

            final String baseYaml;

            try {
                // The built Pod is turned into YAML so both sides of the merge are YAML text.
                baseYaml = Serialization.asYaml(pod);
            } catch (final KubernetesClientException ex) {
                return new KubeOperationResult<>(ex.getMessage());
            }

            // The merge result replaces the built pod entirely; whatever the merged YAML says is
            // what gets applied.
            final YamlProcessResult mergeResult = yamlProcessor.merge(baseYaml, wrappedSpecMerge);
            if (!mergeResult.isSuccess()) {
                return new KubeOperationResult<>(mergeResult.getErrorMessage());
            }

            final String mergedYaml = mergeResult.getYaml();

            // The stream is built from the merged text with the platform default charset and read
            // once by the resource call inside execute.
            final InputStream yamlStream = new ByteArrayInputStream(mergedYaml.getBytes());

            // The cast requires the merged YAML to still describe a Pod; unlike the plain path,
            // createOrReplace replaces an existing pod with the same name instead of failing.
            return execute(kubernetesClient -> (Pod) kubernetesClient.resource(yamlStream)
                    .inNamespace(this.namespace)
                    .createOrReplace());
        }

        // Plain path: create() fails with an error result if a pod with this name already exists.
        return execute(kubernetesClient -> kubernetesClient.pods()
                .inNamespace(this.namespace)
                .resource(pod)
                .create());
    }
}
