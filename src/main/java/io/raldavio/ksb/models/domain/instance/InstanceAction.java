package io.raldavio.ksb.models.domain.instance;

/**
 * Each action has a lowercase key for machine use and a capitalised toString label for display,
 * e.g. PURGE gives "purge" and "Purge".
 */
public enum InstanceAction {

  START("start") {
    @Override
    public String toString() {
      return "Start";
    }
  },
  STOP("stop") {
    @Override
    public String toString() {
      return "Stop";
    }
  },
  EDIT("edit") {
    @Override
    public String toString() {
      return "Edit";
    }
  },
  DELETE("delete") {
    @Override
    public String toString() {
      return "Delete";
    }
  },
  PURGE("purge") {
    @Override
    public String toString() {
      return "Purge";
    }
  };

  private final String key;

  private InstanceAction(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

}
