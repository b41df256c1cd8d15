/*
 * Stores each plugin Event delivered to it by the event publisher in the EventRepository, after
 * logging the event's type at debug level. The event object received is the one stored.
 */
package io.raldavio.ksb.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.repositories.EventRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("logEventListener")
public class LogEventListener extends BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(LogEventListener.class);
    private final EventRepository eventRepository;

    @Autowired
    public LogEventListener(
            @BambooImport EventPublisher eventPublisher,
            EventRepository eventRepository) {
        super(eventPublisher);
        this.eventRepository = eventRepository;
    }

    @EventListener
    public void onEvent(Event event) {
        // The message is built with String.format before the logger checks its level, so the
        // formatting runs even when debug output is off.
        logger.debug(String.format("Received event %s", event.type));
        eventRepository.add(event);
    }

}
