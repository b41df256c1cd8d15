package io.raldavio.ksb.models.domain.event;

import org.apache.commons.lang.NotImplementedException;

public enum EventType {
  /**
   * toString is a category label and is not unique, so several constants share "CLUSTER" or
   * "INSTANCE"; use getKey to tell them apart.
   */
  CLUSTER_ONLINE("cluster_online") {
    @Override
    public String toString() {
      return "CLUSTER";
    }
  },
  CLUSTER_OFFLINE("cluster_offline") {
    @Override
    public String toString() {
      return "CLUSTER";
    }
  },
  /**
   * INSTANCE_STATE is stored as "instance_transition", not as its constant name.
   */
  INSTANCE_STATE("instance_transition") {
    @Override
    public String toString() {
      return "INSTANCE";
    }
  },
  INSTANCE_ACTION("instance_action") {
    @Override
    public String toString() {
      return "INSTANCE";
    }
  },
  INSTANCE_DELETE("instance_delete") {
    @Override
    public String toString() {
      return "INSTANCE";
    }
  };

  private final String key;

  EventType(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Null or unknown keys throw NotImplementedException.
   */
  public static EventType fromKey(final String key) {
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case "cluster_online":
        return CLUSTER_ONLINE;
      case "cluster_offline":
        return CLUSTER_OFFLINE;
      case "instance_transition":
        return INSTANCE_STATE;
      case "instance_action":
        return INSTANCE_ACTION;
      case "instance_delete":
        return INSTANCE_DELETE;
      default:
        throw new NotImplementedException();
    }
  }
}
