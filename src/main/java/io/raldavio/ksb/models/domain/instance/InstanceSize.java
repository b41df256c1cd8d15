/*
 * Defines three instance sizes, each with a key from Constants. toString gives a label with memory
 * and CPU, getShortString gives the bare size word, and fromKey turns a stored key back into a
 * constant.
 */
package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum InstanceSize {

  SMALL(Constants.KUBE_INSTANCE_SIZE_SMALL) {
    @Override
    public String toString() { return "Small (512MB RAM - 0.25 CPU)"; }
  },
  MEDIUM(Constants.KUBE_INSTANCE_SIZE_MEDIUM) {
    @Override
    public String toString() { return "Medium (1024MB RAM - 0.5 CPU)"; }
  },
  LARGE(Constants.KUBE_INSTANCE_SIZE_LARGE) {
    @Override
    public String toString() { return "Large (2048MB RAM - 1.0 CPU)"; }
  };

  private final String key;

  private InstanceSize(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  public String getShortString() {
    // Switches on the key rather than on this, so it relies on each constant's key matching one of
    // these cases; with the three constants shown, the default is never reached.
    switch (getKey()) {
      case Constants.KUBE_INSTANCE_SIZE_SMALL: return "Small";
      case Constants.KUBE_INSTANCE_SIZE_MEDIUM: return "Medium";
      case Constants.KUBE_INSTANCE_SIZE_LARGE: return "Large";
      default:
        throw new NotImplementedException();
    }
  }

  public static InstanceSize fromKey(String key) {
    // Null and unrecognized keys both throw NotImplementedException.
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case Constants.KUBE_INSTANCE_SIZE_SMALL: return SMALL;
      case Constants.KUBE_INSTANCE_SIZE_MEDIUM: return MEDIUM;
      case Constants.KUBE_INSTANCE_SIZE_LARGE: return LARGE;
      default:
        throw new NotImplementedException();
    }
  }

}
