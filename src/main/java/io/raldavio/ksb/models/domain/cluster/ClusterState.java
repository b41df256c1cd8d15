/*
 * Tracks whether a cluster is reachable, pairing each stored key with a display label and an AUI
 * lozenge colour.
 */
package io.raldavio.ksb.models.domain.cluster;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.utils.aui.AuiLozengeColor;
import io.raldavio.ksb.utils.aui.AuiUtils;

public enum ClusterState {
  UNKNOWN(Constants.KUBE_CLUSTER_STATE_UNKNOWN) {
    @Override
    public String toString() {
      return "Unknown";
    }
  },
  ONLINE(Constants.KUBE_CLUSTER_STATE_ONLINE) {
    @Override
    public String toString() {
      return "Online";
    }
  },
  OFFLINE(Constants.KUBE_CLUSTER_STATE_OFFLINE) {
    @Override
    public String toString() {
      return "Offline";
    }
  };

  private final String key;

  ClusterState(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Maps each state to a lozenge colour suffix: UNKNOWN is grey and ONLINE is green. OFFLINE
   * reaches the default branch and shows red, as would any value without its own case.
   */
  public String getColor() {
    switch (this) {
      case UNKNOWN:
        return AuiUtils.getLozengeSuffix(AuiLozengeColor.GREY);
      case ONLINE:
        return AuiUtils.getLozengeSuffix(AuiLozengeColor.GREEN);
      default:
        return AuiUtils.getLozengeSuffix(AuiLozengeColor.RED);
    }
  }
}
