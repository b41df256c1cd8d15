/*
 * Builds timeline events for clusters and instances and renders stored events as readable
 * messages. Each publish method creates an Event with a fresh GUID, the current UTC time in
 * milliseconds and a type, fills its string parameter map under fixed keys, and hands it to the
 * EventPublisher. The read methods load events from EventRepository and map each to an EventDto. A
 * per-type formatter builds the message from those same parameter keys, so a key written by a
 * publisher must match the key its formatter reads.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.models.domain.event.EventType;
import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.models.dto.event.EventDto;
import io.raldavio.ksb.repositories.EventRepository;
import io.raldavio.ksb.services.EventService;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "eventService")
public class EventServiceImpl implements EventService {

    /**
     * Each publisher writes these keys and the matching formatter reads them back. If the two
     * sides disagree, the lookup yields null and String.format prints "null" in the message.
     */
    private static final String EVENT_PARAM_CLUSTER_NAME = "event-param-cluster-name";
    private static final String EVENT_PARAM_INSTANCE_NAME = "event-param-instance-name";
    private static final String EVENT_PARAM_INSTANCE_STATE_FROM = "event-param-instance-state-from";
    private static final String EVENT_PARAM_INSTANCE_STATE_TO = "event-param-instance-state-to";
    private static final String EVENT_PARAM_INSTANCE_ACTION = "event-param-instance-action";
    private static final String EVENT_PARAM_INSTANCE_ACTOR = "event-param-instance-actor";
    private static final String EVENT_PARAM_INSTANCE_MESSAGE = "event-param-instance-message";

    private final EventPublisher eventPublisher;
    private final EventRepository eventRepository;
    private final TimeKeeper timeKeeper;

    @Autowired
    public EventServiceImpl(
            @BambooImport final EventPublisher eventPublisher,
            final EventRepository eventRepository,
            final TimeKeeper timeKeeper) {

        this.eventPublisher = eventPublisher;
        this.eventRepository = eventRepository;
        this.timeKeeper = timeKeeper;
    }

    @Override
    public List<EventDto> getEventDtos(final String sinceId) {
        List<Event> events = eventRepository.getAll();
        // Events are put in the reverse of Event's natural order, so the since-ID cut below keeps
        // the entries that come before that event in this order.
        Collections.sort(events, Collections.reverseOrder()); // needed for filtering by since ID

        List<EventDto> eventDtos = new ArrayList<>();
        for (Event event : events) {
            EventDto eventDto = map(event);
            eventDtos.add(eventDto);
        }

        // return only events newer than the one provided via since ID
        if (!eventDtos.isEmpty() && !Strings.isNullOrEmpty(sinceId)) {
            // For example, with ordered ids [e5, e4, e3] and sinceId e4, the index is 1 and only
            // [e5] is returned. A sinceId of e5 gives an empty list, and an unknown id returns the
            // full list.
            int index = -1;
            for (int i = 0; i < eventDtos.size(); i++) {
                if (eventDtos.get(i).id.equals(sinceId)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // subList returns a view backed by the list built above, not a separate copy.
                eventDtos = eventDtos.subList(0, index);
            }

            return eventDtos;
        }

        return eventDtos;
    }

    @Override
    public EventDto getEventDto(final String id) {
        Event event = eventRepository.get(id);
        if (event == null) {
            return null;
        }

        return map(event);
    }

    @Override
    public void publishClusterOnline(final String cluster) {
        Event event = create(EventType.CLUSTER_ONLINE);
        event.parameters.put(EVENT_PARAM_CLUSTER_NAME, cluster);

        eventPublisher.publish(event);
    }

    @Override
    public void publishClusterOffline(final String cluster) {
        Event event = create(EventType.CLUSTER_OFFLINE);
        event.parameters.put(EVENT_PARAM_CLUSTER_NAME, cluster);

        eventPublisher.publish(event);
    }

    @Override
    public void publishInstanceStateTransition(final String instanceName, final InstanceState fromState, final InstanceState toState, final String message) {
        Event event = create(EventType.INSTANCE_STATE);
        event.parameters.put(EVENT_PARAM_INSTANCE_NAME, instanceName);
        // Both states are stored in their string form, so fromState and toState must be non-null
        // here.
        event.parameters.put(EVENT_PARAM_INSTANCE_STATE_FROM, fromState.toString());
        event.parameters.put(EVENT_PARAM_INSTANCE_STATE_TO, toState.toString());
        // A null or empty message leaves its key out, which the formatter also treats as no
        // message.
        if (!Strings.isNullOrEmpty(message)) {
            // silently truncate message to at most 250 characters
            String truncated = Utils.ellipsize(message, Constants.MAX_EVENT_MESSAGE_LENGTH);
            event.parameters.put(EVENT_PARAM_INSTANCE_MESSAGE, truncated);
        }

        eventPublisher.publish(event);
    }

    @Override
    public void publishInstanceAction(final String instanceName, final InstanceAction action, final String actor) {
        publishInstanceAction(instanceName, action, actor, null);
    }

    @Override
    public void publishInstanceAction(final String instanceName, final InstanceAction action, final String actor, final String message) {
        Event event = create(EventType.INSTANCE_ACTION);
        event.parameters.put(EVENT_PARAM_INSTANCE_NAME, instanceName);
        event.parameters.put(EVENT_PARAM_INSTANCE_ACTION, action.toString());
        event.parameters.put(EVENT_PARAM_INSTANCE_ACTOR, actor);
        // The action message is stored as given, without the ellipsizing applied to state
        // transitions.
        if (!Strings.isNullOrEmpty(message)) {
            event.parameters.put(EVENT_PARAM_INSTANCE_MESSAGE, message);
        }

        eventPublisher.publish(event);
    }

    @Override
    public void publishInstanceDelete(final String instanceName) {
        Event event = create(EventType.INSTANCE_DELETE);
        event.parameters.put(EVENT_PARAM_INSTANCE_NAME, instanceName);

        eventPublisher.publish(event);
    }

    /**
     * Every event gets its own new parameter map, so parameters added in one publish call never
     * reach another event.
     */
    private Event create(final EventType type) {
        Event event = new Event();
        event.id = Utils.generateGuid();
        event.createdAt = timeKeeper.utcNowMs();
        event.type = type;
        event.parameters = new HashMap<>();

        return event;
    }

    private EventDto map(final Event event) {
        EventDto eventDto = new EventDto();
        eventDto.id = event.id;
        // createdAt is held as epoch milliseconds and formatted into text only here, when the
        // event is shown.
        eventDto.createdAt = Utils.getDefaultDateTimeFormat(new Date(event.createdAt));

        switch (event.type) {
            case CLUSTER_ONLINE:
                setClusterOnlineMessage(eventDto, event);
                break;
            case CLUSTER_OFFLINE:
                setClusterOfflineMessage(eventDto, event);
                break;
            case INSTANCE_STATE:
                setInstanceStateMessage(eventDto, event);
                break;
            case INSTANCE_ACTION:
                setInstanceActionMessage(eventDto, event);
                break;
            case INSTANCE_DELETE:
                setInstanceDeleteStateMessage(eventDto, event);
                break;
            default:
                // A type without a case here makes map throw NotImplementedException, which ends
                // the whole getEventDtos call.
                throw new NotImplementedException();
        }

        // Every message gets its type's string form as a bracketed prefix. For example, an online
        // event for cluster "c1" reads "[<type>] Cluster 'c1' came online".
        eventDto.message = String.format("[%s] %s", event.type.toString(), eventDto.message);
        return eventDto;
    }

    private void setClusterOnlineMessage(final EventDto eventDto, final Event event) {
        String clusterName = event.parameters.get(EVENT_PARAM_CLUSTER_NAME);
        eventDto.message = String.format("Cluster '%s' came online", clusterName);
    }

    private void setClusterOfflineMessage(final EventDto eventDto, final Event event) {
        String clusterName = event.parameters.get(EVENT_PARAM_CLUSTER_NAME);
        eventDto.message = String.format("Cluster '%s' went offline", clusterName);
    }

    private void setInstanceStateMessage(final EventDto eventDto, final Event event) {
        String instanceName = event.parameters.get(EVENT_PARAM_INSTANCE_NAME);
        String stateFrom = event.parameters.get(EVENT_PARAM_INSTANCE_STATE_FROM);
        String stateTo = event.parameters.get(EVENT_PARAM_INSTANCE_STATE_TO);
        String message = event.parameters.get(EVENT_PARAM_INSTANCE_MESSAGE);

        eventDto.message = String.format("Instance '%s' transitioned from '%s' to '%s'",
                instanceName,
                stateFrom,
                stateTo);

        // A stored message is appended after a colon, for example "Instance 'i1' transitioned from
        // 'A' to 'B': disk full".
        if (!Strings.isNullOrEmpty(message)) {
            eventDto.message = String.format("%s: %s", eventDto.message, message);
        }
    }

    private void setInstanceActionMessage(final EventDto eventDto, final Event event) {
        String instanceName = event.parameters.get(EVENT_PARAM_INSTANCE_NAME);
        String action = event.parameters.get(EVENT_PARAM_INSTANCE_ACTION);
        String actor = event.parameters.get(EVENT_PARAM_INSTANCE_ACTOR);
        String message = event.parameters.get(EVENT_PARAM_INSTANCE_MESSAGE);

        eventDto.message = String.format("Action '%s' executed by '%s' on instance '%s'",
                action,
                actor,
                instanceName);

        // For actions the stored message goes in parentheses instead, for example "Action 'X'
        // executed by 'u' on instance 'i1' (reason)".
        if (!Strings.isNullOrEmpty(message)) {
            eventDto.message = String.format("%s (%s)", eventDto.message, message);
        }
    }

    private void setInstanceDeleteStateMessage(final EventDto eventDto, final Event event) {
        String instanceName = event.parameters.get(EVENT_PARAM_INSTANCE_NAME);
        eventDto.message = String.format("Instance '%s' was deleted", instanceName);
    }

}
