package io.raldavio.ksb.models.domain.auth;

import org.apache.commons.lang.NotImplementedException;

public enum AuthStrategy {
  CLIENT_CERTIFICATE("client_certificate") {
    @Override
    public String toString() {
      return "Client Certificate";
    }
  },
  TOKEN("token") {
    @Override
    public String toString() {
      return "Token";
    }
  };

  /**
   * Stable key used by fromKey; toString returns only the display label.
   */
  private final String key;

  AuthStrategy(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * A null or unknown key throws NotImplementedException instead of returning null.
   */
  public static AuthStrategy fromKey(final String key) {
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case "client_certificate":
        return CLIENT_CERTIFICATE;
      case "token":
        return TOKEN;
      default:
        throw new NotImplementedException();
    }
  }
}
