/*
 * Maps a row of the Cluster table, keyed by a string ID the caller supplies, to one unbounded,
 * non-null text column holding the cluster's data.
 */
package io.raldavio.ksb.models.database;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Cluster")
public interface DbCluster extends DbEntity, RawEntity<String> {

  @NotNull
  @PrimaryKey("ID")
  String getID();

  void setID(String id);

  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getData();

  void setData(String data);
}
