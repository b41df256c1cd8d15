/*
 * Wraps one cluster's Kubernetes client behind find, create and delete operations for image pull
 * secrets, pods and persistent volume claims. Each operation is keyed by a KubeIdentifier and
 * returns its outcome in a KubeOperationResult, while isHealthy checks the connection on its own.
 */
package io.raldavio.ksb.kubernetes;

import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.raldavio.ksb.kubernetes.models.KubeConnectionResult;
import io.raldavio.ksb.kubernetes.models.KubeIdentifier;
import io.raldavio.ksb.kubernetes.models.KubeOperationResult;
import io.raldavio.ksb.kubernetes.models.KubePodResources;
import io.raldavio.ksb.services.Serializer;

import java.util.List;
import java.util.Map;

public interface KubeConnection {
    String getClusterId();

    KubernetesClient getClient();

    KubeConnectionResult isHealthy();

    KubeOperationResult<List<Secret>> findImagePullSecrets(KubeIdentifier identifier);

    /**
     * Registry address and credentials arrive as plain strings, together with a Serializer that
     * the caller passes in rather than one held by the connection.
     */
    KubeOperationResult<Secret> createImagePullSecret(Serializer serializer, KubeIdentifier identifier, String serverAddress, String username, String password);

    KubeOperationResult<Boolean> deleteImagePullSecret(KubeIdentifier identifier);

    KubeOperationResult<List<Pod>> findPods(KubeIdentifier identifier);

    /**
     * Pod builders take a YamlProcessor and a specMerge string so that a spec fragment supplied by
     * the caller can be combined with the generated pod. The withImagePullSecret flag chooses
     * whether the pod refers to the pull secret.
     */
    KubeOperationResult<Pod> createWindowsPod(YamlProcessor yamlProcessor, KubeIdentifier identifier, String agentImage, List<String> arguments, Map<String, String> environment, KubePodResources resources, String specMerge, boolean withImagePullSecret);

    KubeOperationResult<Pod> createLinuxPod(YamlProcessor yamlProcessor, KubeIdentifier identifier, String agentImage, List<String> arguments, Map<String, String> environment, KubePodResources resources, String specMerge, boolean withImagePullSecret);

    /**
     * The DinD variant takes the Docker daemon's image besides the agent's.
     */
    KubeOperationResult<Pod> createLinuxDinDPod(YamlProcessor yamlProcessor, KubeIdentifier identifier, String agentImage, String dockerImage, List<String> arguments, Map<String, String> agentEnvironment, KubePodResources resources, String specMerge, boolean withImagePullSecret);

    KubeOperationResult<Boolean> deletePod(KubeIdentifier identifier);

    KubeOperationResult<List<PersistentVolumeClaim>> findPvcs(KubeIdentifier identifier);

    /**
     * The size is given in whole gigabytes, and storageClass names the cluster storage class.
     */
    KubeOperationResult<PersistentVolumeClaim> createPvc(KubeIdentifier identifier, int sizeInGB, String storageClass);

    KubeOperationResult<Boolean> deletePvc(KubeIdentifier identifier);

    void close();
}
