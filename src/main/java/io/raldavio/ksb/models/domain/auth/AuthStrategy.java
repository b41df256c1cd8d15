/*
 * Lists the two supported Kubernetes authentication strategies, each pairing a stored key constant
 * with a display label from toString.
 */
package io.raldavio.ksb.models.domain.auth;

import io.raldavio.ksb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum AuthStrategy {
  CLIENT_CERTIFICATE(Constants.KUBE_AUTH_STRATEGY_CLIENT_CERTIFICATE) {
    @Override
    public String toString() {
      return "Client Certificate";
    }
  },
  TOKEN(Constants.KUBE_AUTH_STRATEGY_TOKEN) {
    @Override
    public String toString() {
      return "Token";
    }
  };

  private final String key;

  AuthStrategy(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Reverse of getKey: a null or unmatched key throws NotImplementedException instead of returning
   * null, so callers must pass a known key.
   */
  public static AuthStrategy fromKey(final String key) {
    // Checked first because a switch on a null string would throw NullPointerException.
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case Constants.KUBE_AUTH_STRATEGY_CLIENT_CERTIFICATE:
        return CLIENT_CERTIFICATE;
      case Constants.KUBE_AUTH_STRATEGY_TOKEN:
        return TOKEN;
      default:
        throw new NotImplementedException();
    }
  }
}
