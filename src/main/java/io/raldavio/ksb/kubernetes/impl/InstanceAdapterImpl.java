/*
 * Drives one provisioning instance towards, and back from, a Kubernetes pod that runs a Bamboo
 * remote agent, through step methods that each return success, pending or failure as an
 * InstanceStepResult. Setup validates the cluster, connection and image, then ensures an image
 * pull secret for private images, a PVC and a pod exist, waits for the pod to run and the agent to
 * come online, and finally enables the agent and adds its capabilities. Teardown stops, disables
 * and removes the agent, then deletes the pod, the pull secret and the PVC. Each Kubernetes step
 * first lists resources by a KubeIdentifier built from instance name, id and server id, so calling
 * a step again after it succeeded has no further effect. Later steps dereference the connection
 * and image lookups without null checks, so validateContext has to pass before them.
 */
package io.raldavio.ksb.kubernetes.impl;

import com.atlassian.bamboo.agent.AgentSecurityTokenService;
import com.atlassian.bamboo.agent.AgentSecurityTokenServiceImpl;
import com.atlassian.bamboo.buildqueue.PipelineDefinition;
import com.atlassian.bamboo.buildqueue.RemoteAgentDefinition;
import com.atlassian.bamboo.buildqueue.manager.AgentManager;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.ContainerState;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.PodStatus;
import io.fabric8.kubernetes.api.model.Secret;
import io.raldavio.ksb.Constants;
import io.raldavio.ksb.LicenseChecker;
import io.raldavio.ksb.kubernetes.InstanceAdapter;
import io.raldavio.ksb.kubernetes.KubeConnection;
import io.raldavio.ksb.kubernetes.KubeConnectionManager;
import io.raldavio.ksb.kubernetes.YamlProcessor;
import io.raldavio.ksb.kubernetes.models.KubeIdentifier;
import io.raldavio.ksb.kubernetes.models.KubeOperationResult;
import io.raldavio.ksb.kubernetes.models.KubePodPhase;
import io.raldavio.ksb.kubernetes.models.KubePodResources;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.models.domain.image.ImageOperatingSystem;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceStepResult;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.ImageRepository;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as the Bamboo component "instanceAdapter". Apart from the injected collaborators and
 * the token service it keeps no per-instance state: all progress is read back from the cluster,
 * the repositories and the agent manager on each call.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@BambooComponent("instanceAdapter")
public class InstanceAdapterImpl implements InstanceAdapter {

    /////////////////////////////////////
    // Private constants
    /////////////////////////////////////

    private static final Logger logger = LoggerFactory.getLogger(InstanceAdapterImpl.class);
    // Minimum age in seconds of a pod condition before getPodError reports it. A condition whose
    // last transition was 12 seconds ago is ignored, so a brief Unschedulable state while the
    // scheduler works leaves the step pending; one that changed 45 seconds ago is reported.
    private static final int POD_CONDITION_ERROR_THRESHOLD_SEC = 30;

    /////////////////////////////////////
    // Private properties
    /////////////////////////////////////

    private final AdministrationConfigurationAccessor adminConfigAccessor;
    private final AgentManager agentManager;
    // Not final because it is assigned inside the constructor's try block; it stays null when the
    // lookup fails, and ensurePodCreated then leaves the security token out of the pod
    // environment.
    private AgentSecurityTokenService agentSecurityTokenService;
    private final Serializer serializer;
    private final TimeKeeper timeKeeper;
    private final LicenseChecker licenseChecker;
    private final ClusterRepository clusterRepository;
    private final ImageRepository imageRepository;
    private final KubeConnectionManager kubeConnectionManager;
    private final InstanceService instanceService;
    private final YamlProcessor yamlProcessor;

    /////////////////////////////////////
    // Constructors
    /////////////////////////////////////

    @SuppressWarnings("ConstantConditions")
    @Autowired
    public InstanceAdapterImpl(
            @BambooImport AdministrationConfigurationAccessor adminConfigAccessor,
            @BambooImport AgentManager agentManager,
            Serializer serializer,
            TimeKeeper timeKeeper,
            LicenseChecker licenseChecker,
            ClusterRepository clusterRepository,
            ImageRepository imageRepository,
            KubeConnectionManager kubeConnectionManager,
            InstanceService instanceService,
            YamlProcessor yamlProcessor) {
        this.adminConfigAccessor = adminConfigAccessor;
        this.agentManager = agentManager;
        this.serializer = serializer;
        this.timeKeeper = timeKeeper;
        this.licenseChecker = licenseChecker;
        this.clusterRepository = clusterRepository;
        this.imageRepository = imageRepository;
        this.kubeConnectionManager = kubeConnectionManager;
        this.instanceService = instanceService;
        this.yamlProcessor = yamlProcessor;

        try {
            final ContainerManager containerManager = ContainerManager.getInstance();
            // The token service is created through Bamboo's container context rather than
            // injected. Any exception here is logged and leaves the field null instead of failing
            // construction of the whole component.
            agentSecurityTokenService = (AgentSecurityTokenService) containerManager.getContainerContext().createComponent(AgentSecurityTokenServiceImpl.class);
        } catch (Exception ex) {
            logger.warn("Could not resolve AgentSecurityTokenService, security token auth cannot be used.");
            logger.error(ex.getMessage(), ex);
        }
    }

    /////////////////////////////////////
    // Impl InstanceAdapter
    /////////////////////////////////////

    @Override
    public InstanceStepResult validateContext(final Instance instance) {
        // 1. does the cluster exist?
        final String clusterId = instance.clusterId;
        // Checks run in a fixed order (cluster, connection, image), and the first missing one
        // decides the failure message.
        final Cluster cluster = clusterRepository.get(clusterId);
        if (cluster == null) {
            return InstanceStepResult.failure("Cluster does not exist.");
        }

        // 2. does the connection exist?
        final KubeConnection connection = kubeConnectionManager.get(clusterId);
        if (connection == null) {
            return InstanceStepResult.failure("Cluster connection does not exist.");
        }

        // 3. does the image exist?
        final Image image = imageRepository.get(instance.imageId);
        if (image == null) {
            return InstanceStepResult.failure("Image does not exist.");
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensureImagePullSecretCreated(final Instance instance) {
        final Image image = imageRepository.get(instance.imageId);
        // The image is assumed to exist here, which validateContext checks.
        if (!image.isPrivate()) {
            // public images do not need an image pull secret
            return InstanceStepResult.success();
        }

        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final KubeOperationResult<List<Secret>> existingImagePullSecretsResult = connection.findImagePullSecrets(kubeIdentifier);

        if (existingImagePullSecretsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing image pull secrets: %s.", existingImagePullSecretsResult.getErrorMessage());
        }

        final List<Secret> existingImagePullSecrets = existingImagePullSecretsResult.getData();
        // Exactly one secret found by identifier counts as already created; its contents are not
        // compared with the image credentials.
        if (existingImagePullSecrets.size() == 1) {
            // assume cluster state is good and move on
            return InstanceStepResult.success();
        }

        if (existingImagePullSecrets.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple image pull secrets found for instance %s.", instance.name);
        }

        // The secret is built from the image's registry server and credentials, and the serializer
        // is passed along for the connection to encode them.
        final KubeOperationResult<Secret> imagePullSecretResult = connection.createImagePullSecret(serializer, kubeIdentifier, image.getServer(), image.username, image.password);
        if (imagePullSecretResult.isFailure()) {
            return InstanceStepResult.failure("Could not create image pull secret: %s.", imagePullSecretResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensurePvcCreated(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final KubeOperationResult<List<PersistentVolumeClaim>> existingPvcsResult = connection.findPvcs(kubeIdentifier);

        if (existingPvcsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing pvcs: %s.", existingPvcsResult.getErrorMessage());
        }

        final List<PersistentVolumeClaim> existingPvcs = existingPvcsResult.getData();
        if (existingPvcs.size() == 1) {
            // assume cluster state is good and move on
            return InstanceStepResult.success();
        }

        if (existingPvcs.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple pvcs found for instance %s.", instance.name);
        }

        // out-of-range sizes fall back to 10 GB
        int storageSizeInGb = instance.storage;
        // Both bounds are inclusive, so a size equal to PVC_MIN_STORAGE_SIZE_GB or
        // PVC_MAX_STORAGE_SIZE_GB is kept; only values strictly outside the range are replaced by
        // the default.
        if (storageSizeInGb < Constants.PVC_MIN_STORAGE_SIZE_GB || storageSizeInGb > Constants.PVC_MAX_STORAGE_SIZE_GB) {
            storageSizeInGb = Constants.PVC_DEFAULT_STORAGE_SIZE_GB;
        }

        // The storage class is passed through as stored on the instance, with no check here.
        final KubeOperationResult<PersistentVolumeClaim> pvcResult = connection.createPvc(kubeIdentifier, storageSizeInGb, instance.storageClass);
        if (pvcResult.isFailure()) {
            return InstanceStepResult.failure("Could not create pvc: %s.", pvcResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensurePodCreated(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final Image image = imageRepository.get(instance.imageId);
        final KubeOperationResult<List<Pod>> existingPodsResult = connection.findPods(kubeIdentifier);

        if (existingPodsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing pod %s: %s.", instance.name, existingPodsResult.getErrorMessage());
        }

        final List<Pod> existingPods = existingPodsResult.getData();
        if (existingPods.size() == 1) {
            // assume cluster state is good and move on
            return InstanceStepResult.success();
        }

        if (existingPods.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple pods found for instance %s.", instance.name);
        }

        // The only argument handed to the agent container is Bamboo's configured base URL, read
        // fresh from the administration configuration on each call.
        final List<String> arguments = new ArrayList<>();
        arguments.add(getBaseUrl());

        final Map<String, String> environment = new HashMap<>();
        // The token is added only when Bamboo requires agent tokens and the service was resolved;
        // otherwise the environment map stays empty.
        if (isSecurityTokenRequired() && agentSecurityTokenService != null) {
            environment.put(Constants.POD_ENV_SECURITY_TOKEN, agentSecurityTokenService.getSecurityToken());
        }

        final ImageOperatingSystem operatingSystem = getOperatingSystem(image);
        // Container resources are derived from the instance size and the DinD flag, so a DinD
        // image gets a resource layout for its extra container.
        final KubePodResources resources = new KubePodResources(instance.size, image.useDinD);
        final KubeOperationResult<Pod> podResult;
        // The operating system is checked first: a Windows image always gets a plain Windows pod
        // even when useDinD is set. Only on Linux does useDinD select the variant that also runs
        // image.dockerImage beside the agent image.
        if (operatingSystem == ImageOperatingSystem.WINDOWS) {
            podResult = connection.createWindowsPod(
                    yamlProcessor,
                    kubeIdentifier,
                    image.agentImage,
                    arguments,
                    environment,
                    resources,
                    instance.nodeAssignment,
                    image.isPrivate());
        } else {
            if (image.useDinD) {
                podResult = connection.createLinuxDinDPod(
                        yamlProcessor,
                        kubeIdentifier,
                        image.agentImage,
                        image.dockerImage,
                        arguments,
                        environment,
                        resources,
                        instance.nodeAssignment,
                        image.isPrivate());
            } else {
                podResult = connection.createLinuxPod(
                        yamlProcessor,
                        kubeIdentifier,
                        image.agentImage,
                        arguments,
                        environment,
                        resources,
                        instance.nodeAssignment,
                        image.isPrivate());
            }
        }

        // Creation failure is reported directly; the next call will list pods again and retry
        // creation if none exists.
        if (podResult.isFailure()) {
            return InstanceStepResult.failure("Could not create pod %s: %s.", instance.name, podResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensurePodRunning(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);

        final KubeOperationResult<List<Pod>> findPodResult = connection.findPods(kubeIdentifier);
        if (findPodResult.isFailure()) {
            return InstanceStepResult.failure("Could not find pod: %s.", findPodResult.getErrorMessage());
        }

        final List<Pod> pods = findPodResult.getData();
        // Unlike the create step, zero pods is a failure here as well as many, because this step
        // expects the pod made by ensurePodCreated.
        if (pods.size() != 1) {
            return InstanceStepResult.failure("Could not find pod for %s.", instance.name);
        }

        final Pod pod = pods.get(0);
        final PodStatus podStatus = pod.getStatus();
        final String phase = podStatus.getPhase();
        final KubePodPhase kubePodPhase = KubePodPhase.fromKey(phase);
        // Both error helpers are evaluated before the phase switch, so their results are available
        // to every branch that needs them.
        final String podError = getPodError(podStatus.getConditions());
        final String containerError = getContainerError(podStatus.getContainerStatuses());

        // The PENDING/UNKNOWN and RUNNING branches differ only when no error is found: pending
        // versus success. For example, a RUNNING pod whose container waits in CrashLoopBackOff
        // fails with that container's reason and message.
        switch (kubePodPhase) {
            case PENDING:
            case UNKNOWN:
                if (Strings.isNullOrEmpty(podError) && Strings.isNullOrEmpty(containerError)) {
                    // no errors yet, keep waiting
                    return InstanceStepResult.pending();
                } else {
                    // has pod/container error, prioritize pod error if exists
                    if (!Strings.isNullOrEmpty(podError)) {
                        return InstanceStepResult.failure(podError);
                    } else {
                        return InstanceStepResult.failure(containerError);
                    }
                }

            // Both terminal phases fail, including SUCCEEDED, since an agent pod that exited is no
            // longer serving builds.
            case SUCCEEDED:
            case FAILED:
                // terminated pods will not restart. fail fast.
                return InstanceStepResult.failure("Pod for %s terminated with status: %s. Pod will no longer restart.", instance.name, kubePodPhase);

            case RUNNING:
                if (Strings.isNullOrEmpty(podError) && Strings.isNullOrEmpty(containerError)) {
                    // no errors, this is the happy path.
                    return InstanceStepResult.success();
                } else {
                    // has pod/container error, prioritize pod error if exists
                    if (!Strings.isNullOrEmpty(podError)) {
                        return InstanceStepResult.failure(podError);
                    } else {
                        return InstanceStepResult.failure(containerError);
                    }
                }

            // Reached for any phase value the switch does not list; the exception is thrown
            // instead of returned as a step failure.
            default:
                throw new NotImplementedException();
        }
    }

    @Override
    public InstanceStepResult ensureAgentOnline(final Instance instance) {
        // This step never fails: a missing or inactive agent only yields pending, leaving any time
        // limit to the caller.
        final BuildAgent agent = instanceService.getAgentFor(instance);

        // check for existence and status
        if (agent == null) {
            // waiting for agent.
            return InstanceStepResult.pending();
        }

        if (!agent.isActive()) {
            // waiting to come online
            return InstanceStepResult.pending();
        }

        // agent is online
        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensureAgentEnabled(final Instance instance) {
        final BuildAgent agent = instanceService.getAgentFor(instance);

        // check for existence
        if (agent == null) {
            // Unlike ensureAgentOnline, a missing agent is a failure here, because this step
            // expects the agent registered by the earlier steps.
            return InstanceStepResult.failure("Could not find registered agent with name %s.", instance.name);
        }

        // check for enabled state
        if (!agent.isEnabled()) {
            // enable the agent
            try {
                // Enabling is saved on its own before the capability work; if it throws, the step
                // returns and no capabilities are added.
                final PipelineDefinition pipelineDefinition = agent.getDefinition();
                pipelineDefinition.setEnabled(true);
                agentManager.savePipeline(pipelineDefinition);
            } catch (Exception ex) {
                return InstanceStepResult.failure("Could not enable agent for %s: %s", instance.name, ex.getMessage());
            }
        }

        // add custom capabilities to agent
        try {
            // The definition is fetched again so capability changes apply to the current object;
            // non-remote definitions skip this block and still return success.
            final PipelineDefinition pipelineDefinition = agent.getDefinition();

            if (pipelineDefinition instanceof RemoteAgentDefinition) {
                final RemoteAgentDefinition remoteAgentDefinition = (RemoteAgentDefinition) pipelineDefinition;
                CapabilitySet capabilitySet = remoteAgentDefinition.getCapabilitySet();
                boolean updated = false;

                // Each capability is added only when absent, so values already on the agent are
                // never overwritten. The updated flag lets the save happen once, and only if
                // something was added.
                if (capabilitySet != null && capabilitySet.getCapability(Constants.KUBE_CAPABILITY_AGENT) == null) {
                    // add kubernetes stuff
                    capabilitySet.addCapability(new CapabilityImpl(Constants.KUBE_CAPABILITY_AGENT, Boolean.TRUE.toString()));
                    updated = true;
                }

                if (capabilitySet != null && capabilitySet.getCapability(Constants.KUBE_CAPABILITY_AGENT_NAME) == null) {
                    // add instance name
                    capabilitySet.addCapability(new CapabilityImpl(Constants.KUBE_CAPABILITY_AGENT_NAME, instance.name));
                    updated = true;
                }

                if (capabilitySet != null && capabilitySet.getCapability(Constants.KUBE_CAPABILITY_AGENT_POOL) == null) {
                    // add instance pool
                    capabilitySet.addCapability(new CapabilityImpl(Constants.KUBE_CAPABILITY_AGENT_POOL, instance.pool.toString().toLowerCase()));
                    updated = true;
                }

                if (capabilitySet != null && capabilitySet.getCapability(Constants.KUBE_CAPABILITY_AGENT_OS) == null) {
                    // add instance os
                    final Image image = imageRepository.get(instance.imageId);
                    final ImageOperatingSystem operatingSystem = getOperatingSystem(image);
                    capabilitySet.addCapability(new CapabilityImpl(Constants.KUBE_CAPABILITY_AGENT_OS, operatingSystem.getKey()));
                    updated = true;
                }

                if (updated) {
                    remoteAgentDefinition.setCapabilitySet(capabilitySet);
                    agentManager.savePipeline(remoteAgentDefinition);
                }
            }

        } catch (Exception ex) {
            return InstanceStepResult.failure("Could not label agent for %s: %s", instance.name, ex.getMessage());
        }

        // agent is successfully enabled
        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensureAgentDisabled(final Instance instance) {
        final BuildAgent agent = instanceService.getAgentFor(instance);

        // no agent, nothing to disable
        if (agent == null) {
            return InstanceStepResult.success();
        }

        try {
            // The agent is stopped before it is disabled; if stopping throws, the step fails and
            // the enabled flag is left unchanged.
            agentManager.stopAgent(agent);
        } catch (Exception ex) {
            return InstanceStepResult.failure("Could not stop agent %s: %s.", instance.name, ex.getMessage());
        }

        // The enabled check uses the agent object fetched before the stop, and it is skipped when
        // the agent is already disabled, so a repeated call does not save again.
        if (agent.isEnabled()) {
            try {
                final PipelineDefinition pipelineDefinition = agent.getDefinition();
                pipelineDefinition.setEnabled(false);
                agentManager.savePipeline(pipelineDefinition);
            } catch (Exception ex) {
                return InstanceStepResult.failure("Could not disable agent for %s: %s", instance.name, ex.getMessage());
            }
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensureAgentRemoved(final Instance instance) {
        final BuildAgent agent = instanceService.getAgentFor(instance);

        // no agent, nothing to remove
        if (agent == null) {
            return InstanceStepResult.success();
        }

        try {
            // Stopping comes first so the agent is no longer running when it is removed; a stop
            // failure ends the step before removal.
            agentManager.stopAgent(agent);
        } catch (Exception ex) {
            return InstanceStepResult.failure("Could not stop agent %s: %s.", instance.name, ex.getMessage());
        }

        try {
            // A timeout is reported with its own message so callers can tell a slow removal apart
            // from other errors.
            agentManager.removeAgent(agent.getId());
        } catch (TimeoutException te) {
            return InstanceStepResult.failure("Could not remove agent %s within set time: %s.", instance.name, te.getMessage());
        } catch (Exception ex) {
            return InstanceStepResult.failure("Could not remove agent %s: %s.", instance.name, ex.getMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensurePodRemoved(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final KubeOperationResult<List<Pod>> existingPodsResult = connection.findPods(kubeIdentifier);

        if (existingPodsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing pod %s: %s.", instance.name, existingPodsResult.getErrorMessage());
        }

        final List<Pod> existingPods = existingPodsResult.getData();
        // An empty list is success, so running removal again after the pod is gone succeeds
        // without calling the cluster's delete.
        if (existingPods.isEmpty()) {
            // pod has been removed
            return InstanceStepResult.success();
        }

        if (existingPods.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple pods found for instance %s.", instance.name);
        }

        final KubeOperationResult<Boolean> podResult = connection.deletePod(kubeIdentifier);
        // A delete call that returns false is treated the same as a failed operation.
        if (podResult.isFailure() || Boolean.FALSE.equals(podResult.getData())) {
            return InstanceStepResult.failure("Could not delete pod %s: %s.", instance.name, podResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensureImagePullSecretRemoved(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final KubeOperationResult<List<Secret>> existingImagePullSecretsResult = connection.findImagePullSecrets(kubeIdentifier);

        if (existingImagePullSecretsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing image pull secrets: %s.", existingImagePullSecretsResult.getErrorMessage());
        }

        final List<Secret> existingImagePullSecrets = existingImagePullSecretsResult.getData();
        // No secret also covers public images, for which none was created, so this step can run
        // for every instance.
        if (existingImagePullSecrets.isEmpty()) {
            // image pull secret has been removed
            return InstanceStepResult.success();
        }

        if (existingImagePullSecrets.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple image pull secrets found for instance %s.", instance.name);
        }

        final KubeOperationResult<Boolean> imagePullSecretResult = connection.deleteImagePullSecret(kubeIdentifier);
        // A false result from the delete counts as failure, as in the pod and PVC removal steps.
        if (imagePullSecretResult.isFailure() || Boolean.FALSE.equals(imagePullSecretResult.getData())) {
            return InstanceStepResult.failure("Could not delete image pull secret %s: %s.", instance.name, imagePullSecretResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    @Override
    public InstanceStepResult ensurePvcRemoved(final Instance instance) {
        final KubeConnection connection = getConnection(instance);
        final KubeIdentifier kubeIdentifier = getKubeIdentifier(instance);
        final KubeOperationResult<List<PersistentVolumeClaim>> existingPvcsResult = connection.findPvcs(kubeIdentifier);

        if (existingPvcsResult.isFailure()) {
            return InstanceStepResult.failure("Could not fetch existing pvcs: %s.", existingPvcsResult.getErrorMessage());
        }

        final List<PersistentVolumeClaim> existingPvcs = existingPvcsResult.getData();
        // The PVC is deleted only when exactly one matches; zero is success and several is a
        // failure, the same rule as for pods and secrets.
        if (existingPvcs.isEmpty()) {
            // pvc has been removed
            return InstanceStepResult.success();
        }

        if (existingPvcs.size() > 1) {
            // assume bad cluster state and fail
            return InstanceStepResult.failure("Multiple pvcs found for instance %s.", instance.name);
        }

        final KubeOperationResult<Boolean> pvcResult = connection.deletePvc(kubeIdentifier);
        if (pvcResult.isFailure() || Boolean.FALSE.equals(pvcResult.getData())) {
            return InstanceStepResult.failure("Could not delete pvc %s: %s.", instance.name, pvcResult.getErrorMessage());
        }

        return InstanceStepResult.success();
    }

    /////////////////////////////////////
    // Private helpers
    /////////////////////////////////////

    private KubeIdentifier getKubeIdentifier(final Instance instance) {
        // The server id comes from the licence checker on each call, so two Bamboo servers with
        // the same instance name and id still build different identifiers.
        final String serverId = licenseChecker.getServerId();
        return new KubeIdentifier(instance.name, instance.id, serverId);
    }

    private KubeConnection getConnection(final Instance instance) {
        // May return null when no connection exists for the cluster; only validateContext checks
        // for that.
        return kubeConnectionManager.get(instance.clusterId);
    }

    private String getBaseUrl() {
        return adminConfigAccessor.getAdministrationConfiguration().getBaseUrl();
    }

    private boolean isSecurityTokenRequired() {
        return adminConfigAccessor.getAdministrationConfiguration().isSecurityTokenRequiredFromAgents();
    }

    private ImageOperatingSystem getOperatingSystem(final Image image) {
        // A null operating system on the image is treated as the Linux key, and a key that fromKey
        // rejects with NotImplementedException also falls back to Linux, so this method always
        // returns a value.
        final String operatingSystem = image.operatingSystem == null ? ImageOperatingSystem.LINUX.getKey() : image.operatingSystem;
        ImageOperatingSystem imageOperatingSystem;

        try {
            imageOperatingSystem = ImageOperatingSystem.fromKey(operatingSystem);
        } catch (NotImplementedException ex) {
            // unknown keys fall back to linux
            imageOperatingSystem = ImageOperatingSystem.LINUX;
        }

        return imageOperatingSystem;
    }

    private String getPodError(final List<PodCondition> podConditions) {
        // No conditions means no pod error; null is the "no error" value that ensurePodRunning
        // tests with isNullOrEmpty.
        if (podConditions.isEmpty()) {
            return null;
        }

        for (final PodCondition condition : podConditions) {
            // Conditions whose transition time is missing or cannot be parsed are skipped, since
            // their age cannot be measured.
            final Date lastTransitionTime = Utils.parseIsoDate(condition.getLastTransitionTime());

            if (lastTransitionTime != null &&
                Utils.getSecondsDistanceToNow(timeKeeper.utcNowMs(), lastTransitionTime) >= POD_CONDITION_ERROR_THRESHOLD_SEC) {
                final String reason = condition.getReason();
                final String type = condition.getType();
                final String status = condition.getStatus();

                // Only a Scheduled condition with status False and reason Unschedulable is
                // reported; any other old condition is ignored. The first matching condition in
                // list order wins.
                if (type.equals(Constants.KUBE_POD_CONDITION_TYPE_SCHEDULED) && status.equals(Constants.KUBE_POD_CONDITION_STATUS_FALSE)
                        && reason.equals(Constants.KUBE_POD_ERROR_UNSCHEDULABLE)) {
                    // The result reads as "reason: message", using the condition's own message
                    // text.
                    return String.format("%s: %s", reason, condition.getMessage());
                }
            }
        }

        return null;
    }

    private String getContainerError(final List<ContainerStatus> containerStatuses) {
        if (containerStatuses.isEmpty()) {
            return null;
        }

        for (final ContainerStatus status : containerStatuses) {
            // Only containers in a waiting state are inspected; running or terminated containers
            // never produce an error here.
            final ContainerState state = status.getState();
            final ContainerStateWaiting waitingState = state.getWaiting();
            if (waitingState != null) {
                final String reason = waitingState.getReason();

                if (!Strings.isNullOrEmpty(reason)) {
                    // Only the image pull, image pull backoff and crash loop backoff reasons count
                    // as errors; any other waiting reason is treated as no error, so the step
                    // stays pending. The first matching container in list order decides the
                    // message.
                    switch (reason) {
                        case Constants.KUBE_CONTAINER_ERROR_IMAGE_PULL:
                        case Constants.KUBE_CONTAINER_ERROR_IMAGE_PULL_BACKOFF:
                        case Constants.KUBE_CONTAINER_ERROR_CRASH_LOOP_BACKOFF:
                            return String.format("%s: %s", reason, waitingState.getMessage());
                    }
                }
            }
        }

        return null;
    }
}
