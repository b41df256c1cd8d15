/*
 * Lists event kinds about clusters and instances, each with a stored key constant; toString
 * returns the subject the event concerns, not a label for each type.
 */
package io.raldavio.ksb.models.domain.event;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum EventType {
  /**
   * Both cluster events return the same subject text, so toString alone cannot tell online from
   * offline; use the enum value or getKey for that.
   */
  CLUSTER_ONLINE(Constants.EVENT_CLUSTER_ONLINE) {
    @Override
    public String toString() {
      return Constants.EVENT_SUBJECT_CLUSTER;
    }
  },
  CLUSTER_OFFLINE(Constants.EVENT_CLUSTER_OFFLINE) {
    @Override
    public String toString() {
      return Constants.EVENT_SUBJECT_CLUSTER;
    }
  },
  /**
   * The three instance events likewise share one subject text.
   */
  INSTANCE_STATE(Constants.EVENT_INSTANCE_STATE) {
    @Override
    public String toString() {
      return Constants.EVENT_SUBJECT_INSTANCE;
    }
  },
  INSTANCE_ACTION(Constants.EVENT_INSTANCE_ACTION) {
    @Override
    public String toString() {
      return Constants.EVENT_SUBJECT_INSTANCE;
    }
  },
  INSTANCE_DELETE(Constants.EVENT_INSTANCE_DELETE) {
    @Override
    public String toString() {
      return Constants.EVENT_SUBJECT_INSTANCE;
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
   * Reverse of getKey for all five keys; a null or unknown key throws NotImplementedException
   * instead of returning null.
   */
  public static EventType fromKey(final String key) {
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case Constants.EVENT_CLUSTER_ONLINE:
        return CLUSTER_ONLINE;
      case Constants.EVENT_CLUSTER_OFFLINE:
        return CLUSTER_OFFLINE;
      case Constants.EVENT_INSTANCE_STATE:
        return INSTANCE_STATE;
      case Constants.EVENT_INSTANCE_ACTION:
        return INSTANCE_ACTION;
      case Constants.EVENT_INSTANCE_DELETE:
        return INSTANCE_DELETE;
      default:
        throw new NotImplementedException();
    }
  }
}
