package io.raldavio.ksb.models.domain.instance;

import org.apache.commons.lang.NotImplementedException;

/**
 * The key is the stored value; toString is only a display label.
 */
public enum InstancePool {

  MANUAL("manual") {
    @Override
    public String toString() {
      return "Manual";
    }
  },
  TASK("task") {
    @Override
    public String toString() {
      return "Task";
    }
  },
  AUTOMATIC("automatic") {
    @Override
    public String toString() { return "Automatic"; }
  };

  private final String key;

  private InstancePool(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * A null or unknown key throws NotImplementedException, so this never returns null.
   */
  public static InstancePool fromKey(String key) {
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case "manual": return MANUAL;
      case "task": return TASK;
      case "automatic": return AUTOMATIC;
      default:
        throw new NotImplementedException();
    }
  }

}
