/*
 * Active Objects entity for the Setting table, keyed by Entity's generated integer ID. Each row
 * holds a unique name with a scope, a type and an unlimited-length value, and all four are
 * required.
 */
package io.raldavio.ksb.repositories.upgrade.v3.models;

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
