/*
 * Maps a Setting row that uses the framework's generated integer ID; each row has a unique,
 * non-null name plus non-null scope, type and unbounded value text.
 */
package io.raldavio.ksb.models.database;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("Setting")
public interface DbSetting extends Entity {

  @NotNull
  @Unique
  String getName();

  void setName(String name);

  @NotNull
  String getScope();

  void setScope(String scope);

  @NotNull
  String getType();

  void setType(String type);

  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getValue();

  void setValue(String value);
}
