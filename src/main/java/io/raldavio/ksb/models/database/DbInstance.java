/*
 * Maps a row of the Instance table, keyed by a string ID the caller supplies, to an optional name
 * and unbounded, non-null data text.
 */
package io.raldavio.ksb.models.database;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Instance")
public interface DbInstance extends DbEntity, RawEntity<String> {

  @NotNull
  @PrimaryKey("ID")
  String getID();

  void setID(String id);

  /**
   * Unlike data, this column has no NotNull constraint, so the name may be absent.
   */
  @StringLength(StringLength.UNLIMITED)
  String getName();

  void setName(String name);

  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getData();

  void setData(String data);
}
