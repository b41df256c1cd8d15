/*
 * Names the pools an instance can belong to. Each pool maps to a key from Constants through getKey
 * and back through fromKey, and toString gives its display label.
 */
package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum InstancePool {

  MANUAL(Constants.KUBE_INSTANCE_POOL_MANUAL) {
    @Override
    public String toString() {
      return "Manual";
    }
  },
  TASK(Constants.KUBE_INSTANCE_POOL_TASK) {
    @Override
    public String toString() {
      return "Task";
    }
  },
  AUTOMATIC(Constants.KUBE_INSTANCE_POOL_AUTOMATIC) {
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

  public static InstancePool fromKey(String key) {
    // A null key is rejected with the same NotImplementedException as an unknown one, instead of
    // the NullPointerException a switch on null would raise.
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case Constants.KUBE_INSTANCE_POOL_MANUAL: return MANUAL;
      case Constants.KUBE_INSTANCE_POOL_TASK: return TASK;
      case Constants.KUBE_INSTANCE_POOL_AUTOMATIC: return AUTOMATIC;
      default:
        throw new NotImplementedException();
    }
  }

}
