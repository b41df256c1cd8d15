/*
 * Lists the actions that can be applied to an instance, each pairing a key from Constants, read
 * through getKey, with a capitalized display label from toString.
 */
package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.Constants;

public enum InstanceAction {

  START(Constants.KUBE_INSTANCE_ACTION_START) {
    @Override
    public String toString() {
      return "Start";
    }
  },
  STOP(Constants.KUBE_INSTANCE_ACTION_STOP) {
    @Override
    public String toString() {
      return "Stop";
    }
  },
  EDIT(Constants.KUBE_INSTANCE_ACTION_EDIT) {
    @Override
    public String toString() {
      return "Edit";
    }
  },
  DELETE(Constants.KUBE_INSTANCE_ACTION_DELETE) {
    @Override
    public String toString() {
      return "Delete";
    }
  },
  PURGE(Constants.KUBE_INSTANCE_ACTION_PURGE) {
    @Override
    public String toString() {
      return "Purge";
    }
  };

  /**
   * toString is overridden for display, so code that needs the machine key must call getKey, not
   * toString or name().
   */
  private final String key;

  private InstanceAction(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

}
