package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.utils.aui.AuiLozengeColor;
import io.raldavio.ksb.utils.aui.AuiUtils;

/**
 * The key is the lowercase machine name; toString is the capitalised display label.
 */
public enum InstanceState {

  CREATED("created") {
    @Override
    public String toString() {
      return "Created";
    }
  },
  DEPLOYING("deploying") {
    @Override
    public String toString() {
      return "Deploying";
    }
  },
  LOADING("loading") {
    @Override
    public String toString() {
      return "Loading";
    }
  },
  ACTIVE("active") {
    @Override
    public String toString() { return "Active"; }
  },
  INACTIVE("inactive") {
    @Override
    public String toString() { return "Inactive"; }
  },
  DELETED("deleted") {
    @Override
    public String toString() { return "Deleted"; }
  },
  ERROR("error") {
    @Override
    public String toString() { return "Error"; }
  };

  private final String key;

  private InstanceState(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Maps each state to an AUI lozenge suffix: green for active, orange for inactive, blue for the
   * three in-progress states, grey for deleted.
   */
  public String getColor() {
    switch (this) {
    case ACTIVE:
      return AuiUtils.getLozengeSuffix(AuiLozengeColor.GREEN);
    case INACTIVE:
      return AuiUtils.getLozengeSuffix(AuiLozengeColor.ORANGE);
    case CREATED:
    case DEPLOYING:
    case LOADING:
      return AuiUtils.getLozengeSuffix(AuiLozengeColor.BLUE);
    case DELETED:
      return AuiUtils.getLozengeSuffix(AuiLozengeColor.GREY);
    // ERROR, and any state added without its own case, shows red.
    default:
        return AuiUtils.getLozengeSuffix(AuiLozengeColor.RED);
    }
  }

}
