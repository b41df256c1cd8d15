/*
 * Records a timestamped event with a type and free-form string parameters; events sort by creation
 * time.
 */
package io.raldavio.ksb.models.domain.event;

import java.util.Map;

public class Event implements Comparable<Event> {

  public String id;
  public Long createdAt;
  public EventType type;
  public Map<String, String> parameters;

  public Event() {
  }

  public Event(String id, Long createdAt, EventType type, Map<String, String> parameters) {
    this.id = id;
    this.createdAt = createdAt;
    this.type = type;
    this.parameters = parameters;
  }

  /**
   * Compares createdAt values; a null createdAt on either side throws NullPointerException, so
   * events need timestamps before they are sorted.
   */
  @Override
  public int compareTo(Event other) {
    return this.createdAt.compareTo(other.createdAt);
  }
}
