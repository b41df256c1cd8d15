/*
 * Version 2 layout of the Setting table. The Entity base supplies a generated numeric ID, the name
 * must be non-null and unique, scope and type must be non-null, and the value is non-null with
 * unlimited length.
 */
package io.raldavio.ksb.repositories.upgrade.v2.models;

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
