/*
 * Queries and rules for instances. It returns DTOs (all or per pool), states, allowed actions and
 * delete data, and generates names per cluster. It also pairs Bamboo build agents with instances
 * and answers whether an instance can be started, stopped or edited.
 */
package io.raldavio.ksb.services;

import com.atlassian.bamboo.v2.build.agent.BuildAgent;

import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.dto.instance.InstanceDeleteDto;
import io.raldavio.ksb.models.dto.instance.InstanceDto;
import io.raldavio.ksb.models.dto.instance.InstanceStateDto;

import java.util.List;

public interface InstanceService {
    List<InstanceDto> getInstanceDtos();

    List<InstanceDto> getInstanceDtos(InstancePool pool);

    InstanceDto getInstanceDto(String id);

    String generateName(String clusterId);

    List<InstanceStateDto> getInstanceStates();

    List<InstanceAction> getAllowedActions(String id);

    InstanceDeleteDto getInstanceDeleteDto(String id);

    /**
     * The two find methods search only the list passed in, so the caller decides which candidates
     * are matched; getAgentFor takes no list.
     */
    Instance findInstanceFor(BuildAgent agent, List<Instance> instances);

    BuildAgent findAgentFor(Instance instance, List<BuildAgent> agents);

    BuildAgent getAgentFor(Instance instance);

    boolean isStartable(Instance instance);

    boolean isStoppable(Instance instance);

    boolean isEditable(Instance instance);
}
