package io.raldavio.ksb.models.domain.cluster;

import org.apache.commons.lang.NotImplementedException;

public enum ClusterPurpose {
  AGENTS("agents") {
    @Override
    public String toString() {
      return "Agents";
    }
  },
  BUILDS("builds") {
    @Override
    public String toString() {
      return "Builds";
    }
  };

  /**
   * Stored key, kept separate from the display label.
   */
  private final String key;

  ClusterPurpose(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Accepts only the lowercase keys; null, labels such as "Agents" and unknown keys throw
   * NotImplementedException.
   */
  public static ClusterPurpose fromKey(final String key) {
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case "agents":
        return AGENTS;
      case "builds":
        return BUILDS;
      default:
        throw new NotImplementedException();
    }
  }
}
