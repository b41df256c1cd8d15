package io.raldavio.ksb.models.domain.cluster;

import io.raldavio.ksb.utils.aui.AuiLozengeColor;
import io.raldavio.ksb.utils.aui.AuiUtils;

public enum ClusterState {
  UNKNOWN("unknown") {
    @Override
    public String toString() {
      return "Unknown";
    }
  },
  /**
   * Keys differ from constant names: ONLINE is stored as "connected" and OFFLINE as
   * "disconnected".
   */
  ONLINE("connected") {
    @Override
    public String toString() {
      return "Online";
    }
  },
  OFFLINE("disconnected") {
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
   * Any state other than UNKNOWN and ONLINE gets the red suffix.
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
