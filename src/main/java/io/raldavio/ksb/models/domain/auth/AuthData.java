/*
 * Base credential holder that records the strategy key; apply adds nothing here, and subclasses
 * override it.
 */
package io.raldavio.ksb.models.domain.auth;

import io.fabric8.kubernetes.client.ConfigBuilder;

public class AuthData {

  public String strategy;

  public AuthData() {
  }

  public AuthData(AuthStrategy strategy) {
    this.strategy = strategy.getKey();
  }

  public void apply(ConfigBuilder clientConfig) {
  }
}
