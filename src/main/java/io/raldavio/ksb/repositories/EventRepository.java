/*
 * Storage contract for events: list, get, add, exists and delete, with no update operation.
 */
package io.raldavio.ksb.repositories;

import io.raldavio.ksb.models.domain.event.Event;

import java.util.List;

public interface EventRepository {
  List<Event> getAll();

  Event get(String id);

  void add(Event event);

  boolean exists(String id);

  boolean delete(String id);
}
