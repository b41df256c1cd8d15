/*
 * Carries a token, tagging the base with the TOKEN strategy key and name.
 */
package io.raldavio.ksb.models.dto.auth;

import io.raldavio.ksb.models.domain.auth.AuthStrategy;

public class TokenAuthDataDto extends AuthDataDto {
	public TokenAuthDataDto() {}

	public TokenAuthDataDto(String token) {
		super(AuthStrategy.TOKEN);
		this.token = token;
	}

	public String token;
}
