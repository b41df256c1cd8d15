/*
 * Describes a Kubernetes cluster connection: API server URL, certificate authority, namespace and
 * credentials. It also holds the cluster's purpose, whether it applies globally or only to the
 * listed scope keys, and its last known state.
 */
package io.raldavio.ksb.models.domain.cluster;

import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.domain.auth.AuthData;

import java.util.List;

public class Cluster {

  public String id;
  public String name;
  public String apiServerUrl;
  public String certificateAuthority;
  public String namespace;
  public AuthData authData;
  public ClusterPurpose purpose;
  public boolean isScopeGlobal;
  public List<String> scopeKeys;
  public ClusterState state;

  public Cluster() {
  }

  public Cluster(String id, String name, String apiServerUrl, String certificateAuthority, String namespace,
      AuthData authData, ClusterPurpose purpose, boolean isScopeGlobal, List<String> scopeKeys, ClusterState state) {
    this.id = id;
    this.name = name;
    this.apiServerUrl = apiServerUrl;
    this.certificateAuthority = certificateAuthority;
    this.namespace = namespace;
    this.authData = authData;
    this.purpose = purpose;
    this.isScopeGlobal = isScopeGlobal;
    // Stores the caller's list reference directly, so later changes to that list show up here.
    this.scopeKeys = scopeKeys;
    this.state = state;
  }

  /**
   * Falls back to the default namespace constant when the namespace is null or empty, so "" and
   * null behave the same.
   */
  public String getNamespaceOrDefault() {
    return Strings.isNullOrEmpty(namespace) ? Constants.KUBE_DEFAULT_NAMESPACE : namespace;
  }
}
