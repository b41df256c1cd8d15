/*
 * Bundles an instance with its cluster, connection, image, server identity and naming identifier
 * so they can be passed around as one object; every field is public and starts null.
 */
package io.raldavio.ksb.models.domain.instance;

import io.raldavio.ksb.kubernetes.KubeConnection;
import io.raldavio.ksb.kubernetes.models.KubeIdentifier;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.image.Image;

public class InstanceContext {
  public Instance instance;
  public Cluster cluster;
  public KubeConnection connection;
  public Image image;
  public String serverId;
  public String serverBaseUrl;
  /**
   * Naming convention for objects related to the instance.
   */
  public KubeIdentifier kubeIdentifier;
}
