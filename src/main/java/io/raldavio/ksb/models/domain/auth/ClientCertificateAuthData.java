/*
 * Client-certificate credentials that are Base64-encoded into the fabric8 client configuration
 * when apply runs.
 */
package io.raldavio.ksb.models.domain.auth;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.client.ConfigBuilder;

import org.apache.commons.codec.binary.Base64;

public class ClientCertificateAuthData extends AuthData {

  public String clientCertificate;
  public String clientKey;

  public ClientCertificateAuthData() {
  }

  /**
   * Certificate-only form; the key stays null, so apply skips it.
   */
  public ClientCertificateAuthData(String clientCertificate) {
    this(clientCertificate, null);
  }

  public ClientCertificateAuthData(String clientCertificate, String clientKey) {
    super(AuthStrategy.CLIENT_CERTIFICATE);
    this.clientCertificate = clientCertificate;
    this.clientKey = clientKey;
  }

  @Override
  public void apply(ConfigBuilder clientConfig) {
    // Encodes the text with the platform default charset; the certificate must be non-null, or
    // getBytes throws NullPointerException.
    clientConfig.withClientCertData(Base64.encodeBase64String(clientCertificate.getBytes()));
    // A null or empty key is left unset, so only the certificate is sent.
    if (!Strings.isNullOrEmpty(clientKey)) {
      clientConfig.withClientKeyData(Base64.encodeBase64String(clientKey.getBytes()));
    }
  }
}
