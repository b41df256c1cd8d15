/*
 * Enumerates the lifecycle states of an instance. Each state is tied to a key from Constants and
 * gets a display label from toString. getColor maps the state to a lozenge suffix from AuiUtils so
 * it can be shown in the UI.
 */
package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.utils.aui.AuiLozengeColor;
import io.raldavio.ksb.utils.aui.AuiUtils;

public enum InstanceState {

  CREATED(Constants.KUBE_INSTANCE_STATE_CREATED) {
    @Override
    public String toString() {
      return "Created";
    }
  },
  DEPLOYING(Constants.KUBE_INSTANCE_STATE_DEPLOYING) {
    @Override
    public String toString() {
      return "Deploying";
    }
  },
  LOADING(Constants.KUBE_INSTANCE_STATE_LOADING) {
    @Override
    public String toString() {
      return "Loading";
    }
  },
  ACTIVE(Constants.KUBE_INSTANCE_STATE_ACTIVE) {
    @Override
    public String toString() { return "Active"; }
  },
  INACTIVE(Constants.KUBE_INSTANCE_STATE_INACTIVE) {
    @Override
    public String toString() { return "Inactive"; }
  },
  DELETED(Constants.KUBE_INSTANCE_STATE_DELETED) {
    @Override
    public String toString() { return "Deleted"; }
  },
  ERROR(Constants.KUBE_INSTANCE_STATE_ERROR) {
    @Override
    public String toString() { return "Error"; }
  };

  /**
   * Machine key from Constants, kept separate from the display label that toString returns.
   */
  private final String key;

  private InstanceState(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * ACTIVE is green and INACTIVE orange. The three states on the way up (CREATED, DEPLOYING,
   * LOADING) are blue, and DELETED is grey. ERROR, and any state without its own case, falls
   * through to red.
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
    default:
        return AuiUtils.getLozengeSuffix(AuiLozengeColor.RED);
    }
  }

}
