/*
 * Names what a cluster is used for, running agents or builds, and pairs each stored key constant
 * with a display label.
 */
package io.raldavio.ksb.models.domain.cluster;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum ClusterPurpose {
  AGENTS(Constants.KUBE_CLUSTER_PURPOSE_AGENTS) {
    @Override
    public String toString() {
      return "Agents";
    }
  },
  BUILDS(Constants.KUBE_CLUSTER_PURPOSE_BUILDS) {
    @Override
    public String toString() {
      return "Builds";
    }
  };

  private final String key;

  ClusterPurpose(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Inverse of getKey; a null or unrecognized key throws NotImplementedException, so this method
   * never returns null.
   */
  public static ClusterPurpose fromKey(final String key) {
    // Checked separately because a string switch on null would throw NullPointerException.
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case Constants.KUBE_CLUSTER_PURPOSE_AGENTS:
        return AGENTS;
      case Constants.KUBE_CLUSTER_PURPOSE_BUILDS:
        return BUILDS;
      default:
        throw new NotImplementedException();
    }
  }
}
