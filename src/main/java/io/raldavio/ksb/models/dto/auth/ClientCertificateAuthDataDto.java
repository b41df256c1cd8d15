/*
 * Carries a client certificate and an optional key, tagging the base with the CLIENT_CERTIFICATE
 * strategy key and name.
 */
package io.raldavio.ksb.models.dto.auth;

import io.raldavio.ksb.models.domain.auth.AuthStrategy;

public class ClientCertificateAuthDataDto extends AuthDataDto {
	public ClientCertificateAuthDataDto() {}

	/**
	 * Certificate-only form; it delegates with a null key so the strategy fields still get set.
	 */
	public ClientCertificateAuthDataDto(String clientCertificate) {
		this(clientCertificate, null);
	}

	public ClientCertificateAuthDataDto(String clientCertificate, String clientKey) {
		super(AuthStrategy.CLIENT_CERTIFICATE);
		this.clientCertificate = clientCertificate;
		this.clientKey = clientKey;
	}

	public String clientCertificate;

	public String clientKey;
}
