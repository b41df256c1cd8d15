/*
 * Reads events for a cluster or by event ID, and publishes new events tied to a cluster ID. The
 * publish methods cover the cluster going online or offline, instance state transitions from one
 * state to another, instance actions and instance deletion.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.models.dto.event.EventDto;

import java.util.List;

public interface EventService {
    List<EventDto> getEventDtos(String clusterId);

    EventDto getEventDto(String id);

    void publishClusterOnline(String clusterId);

    void publishClusterOffline(String clusterId);

    void publishInstanceStateTransition(String clusterId, InstanceState from, InstanceState to, String triggeredBy);

    void publishInstanceAction(String clusterId, InstanceAction action, String triggeredBy);

    /**
     * Differs from the overload above only by the extra failureMessage argument.
     */
    void publishInstanceAction(String clusterId, InstanceAction action, String triggeredBy, String failureMessage);

    void publishInstanceDelete(String clusterId);
}
