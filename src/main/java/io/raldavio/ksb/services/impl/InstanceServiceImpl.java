/*
 * Builds the view DTOs, state summaries and delete details for stored instances, and decides which
 * actions each instance allows. The private getAllowedActions(Instance) is the one rule table
 * behind the state DTOs, the isStartable, isStoppable and isEditable checks and the mapped DTOs.
 * It reads the desired state first, then the current state, and drops START when the plugin
 * license check fails. Instances are paired with Bamboo remote agents only by exact name equality.
 * Mapping copies the matching fields through the mapper, sets pool, size, node assignment and
 * state by hand, and then looks up the cluster and image names in their repositories.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.bamboo.buildqueue.manager.AgentManager;
import com.atlassian.bamboo.v2.build.agent.AgentBuildingStatus;
import com.atlassian.bamboo.v2.build.agent.AgentStatus;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.LicenseChecker;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.dto.instance.InstanceDeleteDto;
import io.raldavio.ksb.models.dto.instance.InstanceDto;
import io.raldavio.ksb.models.dto.instance.InstanceStateDto;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.repositories.ImageRepository;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.Mapper;
import io.raldavio.ksb.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("instanceService")
public class InstanceServiceImpl implements InstanceService {
    private final AgentManager agentManager;
    private final Mapper mapper;
    private final ClusterRepository clusterRepository;
    private final ImageRepository imageRepository;
    private final InstanceRepository instanceRepository;
    private final LicenseChecker licenseChecker;

    @Autowired
    public InstanceServiceImpl(
            @BambooImport AgentManager agentManager,
            Mapper mapper,
            ClusterRepository clusterRepository,
            ImageRepository imageRepository,
            InstanceRepository instanceRepository,
            LicenseChecker licenseChecker) {
        this.agentManager = agentManager;
        this.mapper = mapper;
        this.clusterRepository = clusterRepository;
        this.imageRepository = imageRepository;
        this.instanceRepository = instanceRepository;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public List<InstanceDto> getInstanceDtos() {
        // Passes isPoolFiltered=false so the null pool is ignored and every stored instance is
        // returned; the pool overload passes true, so there the pool argument always filters.
        return getInstanceDtos(false, null);
    }

    @Override
    public List<InstanceDto> getInstanceDtos(InstancePool pool) {
        return getInstanceDtos(true, pool);
    }

    @Override
    public InstanceDto getInstanceDto(String id) {
        // A missing id gives null here, so callers must check before use.
        Instance instance = instanceRepository.get(id);
        if (instance == null) {
            return null;
        }

        return map(instance);
    }

    @Override
    public String generateName(String prefix) {
        if (Strings.isNullOrEmpty(prefix)) {
            prefix = Constants.KUBE_DEFAULT_INSTANCE_NAME_PREFIX;
        }

        // The names are read once, so each candidate is checked against this snapshot only, not
        // against names stored while the loop runs.
        List<String> instanceNames = instanceRepository.getAllNames(null);
        String name;

        // Draws a new random suffix until the name is unused; for prefix "build" the result has
        // the form "build-<suffix>". A null or empty prefix has already been replaced by the
        // default prefix above.
        do {
            String suffix = Utils.getRandomInstanceNameSuffix(Constants.AGENT_NAME_SUFFIX_LENGTH);
            name = String.format("%s-%s", prefix, suffix);
        } while (instanceNames.contains(name));

        return name;
    }

    @Override
    public List<InstanceStateDto> getInstanceStates() {
        List<Instance> instances = instanceRepository.getAll();
        List<InstanceStateDto> instanceStateDtos = new ArrayList<>();

        for (Instance instance : instances) {
            // Actions are worked out fresh for each instance, so the current license result is
            // reflected in every entry.
            List<InstanceAction> allowedActions = getAllowedActions(instance);

            instanceStateDtos.add(InstanceStateDto.create(
                    instance.id,
                    instance.currentState,
                    instance.desiredState,
                    allowedActions,
                    instance.stateMessage));
        }

        return instanceStateDtos;
    }

    @Override
    public List<InstanceAction> getAllowedActions(String id) {
        Instance instance = instanceRepository.get(id);

        if (instance == null) {
            // An unknown id gives an empty list rather than null, unlike getInstanceDto.
            return new ArrayList<>();
        }

        return getAllowedActions(instance);
    }

    @Override
    public InstanceDeleteDto getInstanceDeleteDto(String id) {
        Instance instance = instanceRepository.get(id);

        if (instance == null) {
            return null;
        }

        // No agent with the instance's name counts as inactive, just as an agent that exists but
        // is not building does.
        BuildAgent agent = getAgentFor(instance);
        if (agent == null) {
            return InstanceDeleteDto.inactive();
        }

        AgentStatus agentStatus = agent.getAgentStatus();
        // Only a building agent yields an active result, carrying the build's display name and
        // URL.
        if (agentStatus instanceof AgentBuildingStatus agentBuildingStatus) {

            return InstanceDeleteDto.active(
                    agentBuildingStatus.getDisplayName(),
                    agentBuildingStatus.getUrl());
        }

        return InstanceDeleteDto.inactive();
    }

    @Override
    public BuildAgent findAgentFor(Instance instance, List<BuildAgent> agents) {
        // Null or empty inputs give null. The first agent with an equal name wins, so any later
        // agent with the same name is never returned.
        if (instance == null || agents == null || agents.isEmpty()) {
            return null;
        }

        for (BuildAgent agent : agents) {
            if (agent.getName().equals(instance.name)) {
                return agent;
            }
        }

        return null;
    }

    @Override
    public Instance findInstanceFor(BuildAgent agent, List<Instance> instances) {
        if (agent == null || instances == null || instances.isEmpty()) {
            return null;
        }

        for (Instance instance : instances) {
            if (instance.name.equals(agent.getName())) {
                return instance;
            }
        }

        return null;
    }

    @Override
    public BuildAgent getAgentFor(Instance instance) {
        // Each call fetches the whole remote agent list; findAgentFor lets a caller reuse one
        // fetched list across many instances.
        List<BuildAgent> agents = agentManager.getAllRemoteAgents();

        return findAgentFor(instance, agents);
    }

    @Override
    public boolean isStartable(Instance instance) {
        // Each is* check rebuilds the full action list, so the license rule applies: isStartable
        // is false whenever the license check fails, whatever the states are.
        List<InstanceAction> allowedActions = getAllowedActions(instance);

        return allowedActions.contains(InstanceAction.START);
    }

    @Override
    public boolean isStoppable(Instance instance) {
        List<InstanceAction> allowedActions = getAllowedActions(instance);

        return allowedActions.contains(InstanceAction.STOP);
    }

    @Override
    public boolean isEditable(Instance instance) {
        List<InstanceAction> allowedActions = getAllowedActions(instance);

        return allowedActions.contains(InstanceAction.EDIT);
    }

    /**
     * The pool test compares references with !=, and the result is sorted by InstanceDto's natural
     * ordering.
     */
    private List<InstanceDto> getInstanceDtos(boolean isPoolFiltered, InstancePool pool) {
        List<Instance> instances = instanceRepository.getAll();
        List<InstanceDto> instanceDtos = new ArrayList<>();

        for (Instance instance : instances) {
            if (isPoolFiltered && instance.pool != pool) {
                continue;
            }

            InstanceDto instanceDto = map(instance);
            instanceDtos.add(instanceDto);
        }

        Collections.sort(instanceDtos);
        return instanceDtos;
    }

    private InstanceDto map(Instance instance) {
        List<InstanceAction> allowedActions = getAllowedActions(instance);
        // The mapper copies only fields whose names match exactly; the fields set below are filled
        // in by hand.
        InstanceDto instanceDto = mapper.map(instance, InstanceDto.class);

        // Map fields not handled by the mapper
        instanceDto.pool = instance.pool.getKey();
        instanceDto.poolName = instance.pool.toString();
        instanceDto.size = instance.size.getKey();
        instanceDto.sizeName = instance.size.getShortString();
        instanceDto.specMerge = instance.nodeAssignment;
        // Built the same way as in getInstanceStates, so both views report the same allowed
        // actions.
        instanceDto.state = InstanceStateDto.create(
                instance.id,
                instance.currentState,
                instance.desiredState,
                allowedActions,
                instance.stateMessage);

        resolve(instanceDto);
        return instanceDto;
    }

    private void resolve(InstanceDto instanceDto) {
        // If the cluster or image is not found, the name field is left as the mapper set it.
        Cluster cluster = clusterRepository.get(instanceDto.clusterId);
        if (cluster != null) {
            instanceDto.clusterName = cluster.name;
        }

        Image image = imageRepository.get(instanceDto.imageId);
        if (image != null) {
            instanceDto.imageName = image.name;
        }
    }

    /**
     * Rule table, for example: desired ACTIVE with current LOADING gives [DELETE, STOP]; desired
     * INACTIVE with current CREATED gives [DELETE, START, EDIT]; desired DELETED with current
     * ERROR gives [PURGE]. Any combination not listed adds nothing beyond DELETE under ACTIVE or
     * INACTIVE, and nothing at all under DELETED.
     */
    private List<InstanceAction> getAllowedActions(Instance instance) {
        List<InstanceAction> allowedActions = new ArrayList<>();

        switch (instance.desiredState) {
            case ACTIVE:
                allowedActions.add(InstanceAction.DELETE);

                switch (instance.currentState) {
                    case DEPLOYING:
                    case LOADING:
                    case ACTIVE:
                    // An instance in ERROR that should be running can still be stopped.
                    case ERROR:
                        allowedActions.add(InstanceAction.STOP);
                        break;
                }

                break;

            case INACTIVE:
                allowedActions.add(InstanceAction.DELETE);

                switch (instance.currentState) {
                    // ERROR under desired INACTIVE allows START but not EDIT, unlike INACTIVE or
                    // CREATED.
                    case ERROR:
                        allowedActions.add(InstanceAction.START);
                        break;

                    case INACTIVE:
                    case CREATED:
                        allowedActions.add(InstanceAction.START);
                        allowedActions.add(InstanceAction.EDIT);
                        break;
                }

                break;

            // DELETE is not offered here; the only action is PURGE, and only from ERROR.
            case DELETED:
                switch (instance.currentState) {
                    case ERROR:
                        allowedActions.add(InstanceAction.PURGE);
                        break;
                }

                break;
        }

        // Applied last so that it overrides every branch above. Only START is removed, so STOP,
        // EDIT, DELETE and PURGE stay available without a valid license.
        if (!licenseChecker.isPluginLicenseValid()) {
            allowedActions.remove(InstanceAction.START);
        }

        return allowedActions;
    }
}
