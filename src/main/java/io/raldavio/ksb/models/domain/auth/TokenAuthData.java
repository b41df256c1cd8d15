/*
 * Bearer-token credentials with strategy TOKEN; apply passes the token unchanged to the fabric8
 * builder as its OAuth token.
 */
package io.raldavio.ksb.models.domain.auth;

import io.fabric8.kubernetes.client.ConfigBuilder;

public class TokenAuthData extends AuthData {

  public String token;

  public TokenAuthData() {
  }

  public TokenAuthData(String token) {
    super(AuthStrategy.TOKEN);
    this.token = token;
  }

  @Override
  public void apply(ConfigBuilder clientConfig) {
    clientConfig.withOauthToken(token);
  }
}
