/*
 * Transfer object for a cluster's connection settings, auth data, purpose, scope and state. Its
 * display getters shorten text with Utils.ellipsize to TABLE_FIELD_MAX_DISPLAY_LENGTH. When the
 * namespace is blank, it falls back to the Kubernetes default before display. Instances sort by
 * name.
 */
package io.raldavio.ksb.models.dto.cluster;

import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.dto.auth.AuthDataDto;
import io.raldavio.ksb.utils.Utils;

import java.util.List;

public class ClusterDto implements Comparable<ClusterDto> {
	public ClusterDto() {}

	public ClusterDto(
			String id,
			String name,
			String apiServerUrl,
			String certificateAuthority,
			String namespace,
			AuthDataDto authData,

			boolean isConnectionTest,
			boolean withChangeCa,
			boolean withChangeAuth,

			ClusterPurpose purpose,

			boolean isScopeGlobal,
			List<String> scopeKeys,

			ClusterStateDto state) {
		this.id = id;
		this.name = name;
		this.apiServerUrl = apiServerUrl;
		this.certificateAuthority = certificateAuthority;
		this.namespace = namespace;
		this.authData = authData;

		this.isConnectionTest = isConnectionTest;
		this.withChangeCa = withChangeCa;
		this.withChangeAuth = withChangeAuth;

		// purpose must be non-null, because both its key and its toString text are read here; only
		// these two strings are kept, not the enum.
		this.purpose = purpose.getKey();
		this.purposeName = purpose.toString();

		this.isScopeGlobal = isScopeGlobal;
		this.scopeKeys = scopeKeys;

		this.state = state;
	}

	public String getId() { return id; }
	public String getName() {
		return name;
	}
	public String getDisplayName() {
		return Utils.ellipsize(getName(), Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}
	/**
	 * A null or empty namespace maps to Constants.KUBE_DEFAULT_NAMESPACE; any other value, even
	 * one of only spaces, is returned unchanged.
	 */
	public String getNamespaceOrDefault() {
		return Strings.isNullOrEmpty(namespace) ? Constants.KUBE_DEFAULT_NAMESPACE : namespace;
	}
	public String getDisplayNamespace() {
		// Ellipsizes the resolved namespace, so a blank one displays as the default rather than as
		// nothing.
		return Utils.ellipsize(getNamespaceOrDefault(), Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}
	public String getDisplayServer() {
		return Utils.ellipsize(apiServerUrl, Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}
	public AuthDataDto getAuthData() { return authData; }
	public String getPurpose() { return purpose; }
	public String getPurposeName() { return purposeName; }
	public boolean getIsScopeGlobal() { return isScopeGlobal; }
	public List<String> getScopeKeys() { return scopeKeys; }
	/**
	 * Treats a null scope key list as zero keys instead of failing.
	 */
	public int getScopeKeyCount() { return scopeKeys == null ? 0 : scopeKeys.size(); }
	public ClusterStateDto getState() { return state; }

	/**
	 * Orders by name in String's case-sensitive natural order, so "Zeta" sorts before "alpha".
	 */
	public @Override int compareTo(ClusterDto other) {
		return this.name.compareTo(other.name);
	}

	public String id;

	public String name;

	public String apiServerUrl;

	public String certificateAuthority;

	public String namespace;

	public AuthDataDto authData;

	public boolean isConnectionTest;

	public boolean withChangeCa;

	public boolean withChangeAuth;

	public String purpose;

	public String purposeName;

	public boolean isScopeGlobal;

	public List<String> scopeKeys;

	public ClusterStateDto state;
}
