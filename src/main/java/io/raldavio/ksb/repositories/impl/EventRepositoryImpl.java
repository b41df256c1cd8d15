/*
 * Stores events in the DbEvent table as an ID plus a serialized DATA string, with no encryption
 * and no update path: events are added, read, checked and deleted. Reads hydrate and writes
 * dehydrate through BaseRepository.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.database.DbEvent;
import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.repositories.EventRepository;
import io.raldavio.ksb.services.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("eventRepository")
public class EventRepositoryImpl
  extends BaseRepository<Event>
  implements EventRepository {

  private final ActiveObjects ao;

  @Autowired
  public EventRepositoryImpl(
    @BambooImport ActiveObjects ao,
    @BambooImport SecretEncryptionService encryptionService,
    Serializer serializer
  ) {
    super(encryptionService, serializer);
    this.ao = ao;
  }

  /**
   * Unlike the cluster and image repositories, an unreadable row is not filtered out: hydrate's
   * null is added to the list, so callers may see null entries.
   */
  public List<Event> getAll() {
    DbEvent[] dbEvents = ao.executeInTransaction(() -> ao.find(DbEvent.class));

    List<Event> events = new ArrayList<>();

    for (DbEvent dbEvent : dbEvents) {
      Event event = hydrate(dbEvent, Event.class);
      events.add(event);
    }

    return events;
  }

  /**
   * Returns null both when no row has this id and when its data can't be read.
   */
  public Event get(String id) {
    DbEvent dbEvent = ao.executeInTransaction(() ->
      ao.get(DbEvent.class, id)
    );

    Event event = null;
    if (dbEvent != null) {
      event = hydrate(dbEvent, Event.class);
    }
    return event;
  }

  public void add(Event event) {
    // The event's id becomes the row's ID and the whole event is serialized into DATA; a
    // serialization failure surfaces as an unchecked exception.
    ao.executeInTransaction(() -> {
      return ao.create(
        DbEvent.class,
        new DBParam("ID", event.id),
        new DBParam("DATA", dehydrate(event))
      );
    });
  }

  public boolean exists(String id) {
    DbEvent dbEvent = ao.executeInTransaction(() ->
      ao.get(DbEvent.class, id)
    );
    return dbEvent != null;
  }

  /**
   * The existence check and the removal run in separate transactions; false comes back without
   * touching the table when no row matches.
   */
  public boolean delete(String id) {
    if (exists(id)) {
      ao.executeInTransaction(() -> {
        DbEvent dbEvent = ao.get(DbEvent.class, id);
        ao.delete(dbEvent);

        return dbEvent;
      });

      return true;
    }
    return false;
  }
}
