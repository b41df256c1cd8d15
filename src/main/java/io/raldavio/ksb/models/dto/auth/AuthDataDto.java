/*
 * Base transfer object holding an auth strategy's key and display text, both copied from an
 * AuthStrategy; subclasses add the strategy's credentials.
 */
package io.raldavio.ksb.models.dto.auth;

import io.raldavio.ksb.models.domain.auth.AuthStrategy;

public class AuthDataDto {
	public AuthDataDto() {}

	public AuthDataDto(AuthStrategy authStrategy) {
		this.strategy = authStrategy.getKey();
		this.strategyName = authStrategy.toString();
	}

	public String getStrategy() {
		return strategy;
	}

	public String getStrategyName() {
		return strategyName;
	}

	public String strategy;

	public String strategyName;
}
