/*
 * Carries a base URL and three flags: remote agents enabled, plugin license valid and instance
 * creation allowed. Each is exposed through a getter.
 */
package io.raldavio.ksb.models.dto.instance;

public class InstanceCheckDto {
	public String getBaseUrl() {
		return baseUrl;
	}

	public boolean getRemoteAgentsEnabled() {
		return remoteAgentsEnabled;
	}

	public boolean getIsPluginLicenseValid() {
		return isPluginLicenseValid;
	}

	public boolean getCanCreateInstance() {
		return canCreateInstance;
	}

	public String baseUrl;

	public boolean remoteAgentsEnabled;

	public boolean isPluginLicenseValid;

	public boolean canCreateInstance;
}
