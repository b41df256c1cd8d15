/*
 * Maps a row of the Event table, keyed by a string ID the caller supplies, to one unbounded,
 * non-null text column holding the event's data.
 */
package io.raldavio.ksb.models.database;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Event")
public interface DbEvent extends DbEntity, RawEntity<String> {

  @NotNull
  @PrimaryKey("ID")
  String getID();

  void setID(String id);

  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getData();

  void setData(String data);
}
