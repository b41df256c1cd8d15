/*
 * Stores clusters in the DbCluster table as an ID plus a serialized DATA string, with the
 * certificate authority and the auth strategy's credentials encrypted. Reads hydrate and then
 * decrypt; writes encrypt the given cluster in place and then dehydrate it. Name lookups and scope
 * edits work in memory over getAll, and scope edits write clusters back through update, which
 * re-encrypts the decrypted values getAll returned.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.database.DbCluster;
import io.raldavio.ksb.models.domain.auth.AuthStrategy;
import io.raldavio.ksb.models.domain.auth.ClientCertificateAuthData;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.bamboo.BambooType;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.services.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("clusterRepository")
public class ClusterRepositoryImpl
  extends BaseRepository<Cluster>
  implements ClusterRepository {

  /**
   * Each call below runs its own transaction, so methods that read and then write, such as delete
   * or deleteScope, are not atomic as a whole.
   */
  private final ActiveObjects ao;

  @Autowired
  public ClusterRepositoryImpl(
    @BambooImport ActiveObjects ao,
    @BambooImport SecretEncryptionService encryptionService,
    Serializer serializer
  ) {
    super(encryptionService, serializer);
    this.ao = ao;
  }

  /**
   * Reads the whole table on each call. Every row is hydrated, then decrypted in place. A row
   * whose data can't be read is left out.
   */
  public List<Cluster> getAll() {
    DbCluster[] dbClusters = ao.executeInTransaction(() ->
      ao.find(DbCluster.class)
    );

    List<Cluster> clusters = new ArrayList<>();

    for (DbCluster dbCluster : dbClusters) {
      Cluster cluster = hydrate(dbCluster, Cluster.class);
      // decrypt passes null through, so the check below is what drops unreadable rows.
      Cluster decryptedCluster = decrypt(cluster);

      if (decryptedCluster != null) {
        clusters.add(decryptedCluster);
      }
    }

    return clusters;
  }

  /**
   * Returns null when no row has this id, or its data can't be read.
   */
  public Cluster get(String id) {
    DbCluster dbCluster = ao.executeInTransaction(() ->
      ao.get(DbCluster.class, id)
    );

    Cluster decryptedCluster = null;
    if (dbCluster != null) {
      Cluster cluster = hydrate(dbCluster, Cluster.class);
      decryptedCluster = decrypt(cluster);
    }
    return decryptedCluster;
  }

  @Override
  public Cluster getByName(String name) {
    List<Cluster> clusters = getAll();
    for (Cluster cluster : clusters) {
      if (cluster.name.equals(name)) {
        return cluster;
      }
    }

    return null;
  }

  @Override
  public List<String> getAllNames(String excludeId) {
    List<String> names = new ArrayList<>();
    List<Cluster> clusters = getAll();

    for (Cluster cluster : clusters) {
      if (cluster.id.equals(excludeId)) {
        continue;
      }

      names.add(cluster.name);
    }

    return names;
  }

  /**
   * encrypt changes the given cluster in place, so afterwards the caller's object holds encrypted
   * secrets; the id goes to the ID column and the whole encrypted cluster to DATA.
   */
  public void add(Cluster cluster) {
    Cluster encryptedCluster = encrypt(cluster);
    ao.executeInTransaction(() -> {
      return ao.create(
        DbCluster.class,
        new DBParam("ID", encryptedCluster.id),
        new DBParam("DATA", dehydrate(encryptedCluster))
      );
    });
  }

  /**
   * Expects a row with this id to exist; its DATA is replaced whole, and the given cluster is
   * encrypted in place as in add.
   */
  public void update(String id, Cluster cluster) {
    Cluster encryptedCluster = encrypt(cluster);
    ao.executeInTransaction(() -> {
      DbCluster dbCluster = ao.get(DbCluster.class, id);
      dbCluster.setData(dehydrate(encryptedCluster));
      dbCluster.save();

      return dbCluster;
    });
  }

  public boolean exists(String id) {
    DbCluster dbCluster = ao.executeInTransaction(() ->
      ao.get(DbCluster.class, id)
    );
    return dbCluster != null;
  }

  /**
   * true means the first transaction found a row, which the second then deletes; false leaves the
   * table untouched.
   */
  public boolean delete(String id) {
    if (exists(id)) {
      ao.executeInTransaction(() -> {
        DbCluster dbCluster = ao.get(DbCluster.class, id);
        ao.delete(dbCluster);

        return dbCluster;
      });

      return true;
    }
    return false;
  }

  @Override
  public void deleteScope(String key, BambooType type) {
    boolean foundMatch = false;
    String id;

    List<Cluster> clusters = getAll();
    for (Cluster cluster : clusters) {
      if (cluster.purpose != ClusterPurpose.BUILDS) {
        continue;
      }

      id = cluster.id;
      List<String> newScopeKeys = new ArrayList<>();

      // Deployments also drop keys prefixed with the key, environments keys suffixed with it
      for (String scopeKey : cluster.scopeKeys) {
        // With key AB and keys [AB, ABC, XAB]: DEPLOYMENT keeps [XAB], ENVIRONMENT keeps [ABC],
        // and any other type keeps [ABC, XAB] because only the exact match is dropped.
        if (scopeKey.equals(key)) {
          foundMatch = true;
          continue;
        }

        if (type == BambooType.DEPLOYMENT && scopeKey.startsWith(key)) {
          foundMatch = true;
          continue;
        }

        if (type == BambooType.ENVIRONMENT && scopeKey.endsWith(key)) {
          foundMatch = true;
          continue;
        }

        newScopeKeys.add(scopeKey);
      }

      if (foundMatch) {
        cluster.scopeKeys = newScopeKeys;
        // update re-encrypts the decrypted cluster that getAll returned, so stored secrets stay
        // encrypted.
        update(id, cluster);
      }
    }
  }

  @Override
  public void moveScope(String fromKey, String toKey) {
    String id;
    List<Cluster> clusters = getAll();

    for (Cluster cluster : clusters) {
      if (cluster.purpose != ClusterPurpose.BUILDS) {
        continue;
      }

      id = cluster.id;

      if (cluster.scopeKeys.contains(fromKey)) {
        cluster.scopeKeys.remove(fromKey);
        cluster.scopeKeys.add(toKey);

        update(id, cluster);
      }
    }
  }

  /**
   * Encrypts in place and returns the same object. certificateAuthority is encrypted before the
   * strategy is checked, so an unhandled strategy throws NotImplementedException after that field
   * has changed but before anything is written. authData's class must match its strategy key, e.g.
   * TOKEN needs TokenAuthData, or the cast fails.
   */
  private Cluster encrypt(Cluster cluster) {
    cluster.certificateAuthority = encryptValue(cluster.certificateAuthority);

    AuthStrategy strategy = AuthStrategy.fromKey(cluster.authData.strategy);
    switch (strategy) {
      case CLIENT_CERTIFICATE:
        ClientCertificateAuthData ccAuthData =
          (ClientCertificateAuthData) cluster.authData;
        ccAuthData.clientCertificate = encryptValue(
          ccAuthData.clientCertificate
        );
        ccAuthData.clientKey = encryptValue(ccAuthData.clientKey);
        break;
      case TOKEN:
        TokenAuthData tokenAuthData = (TokenAuthData) cluster.authData;
        tokenAuthData.token = encryptValue(tokenAuthData.token);
        break;
      default:
        throw new NotImplementedException();
    }

    return cluster;
  }

  /**
   * Unlike encrypt, an unhandled strategy is not an error here; its auth data is returned as
   * stored. A null cluster, from a row that can't be read, stays null.
   */
  private Cluster decrypt(Cluster cluster) {
    if (cluster == null) {
      return null;
    }

    cluster.certificateAuthority = decryptValue(cluster.certificateAuthority);

    AuthStrategy strategy = AuthStrategy.fromKey(cluster.authData.strategy);
    switch (strategy) {
      case CLIENT_CERTIFICATE:
        ClientCertificateAuthData ccAuthData =
          (ClientCertificateAuthData) cluster.authData;
        ccAuthData.clientCertificate = decryptValue(
          ccAuthData.clientCertificate
        );
        ccAuthData.clientKey = decryptValue(ccAuthData.clientKey);
        break;
      case TOKEN:
        TokenAuthData tokenAuthData = (TokenAuthData) cluster.authData;
        tokenAuthData.token = decryptValue(tokenAuthData.token);
        break;
    }

    return cluster;
  }
}
