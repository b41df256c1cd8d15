/*
 * Version 1 layout of the Event table: a caller-assigned string primary key ID and one non-null,
 * unlimited-length data column, which the version 1 upgrade empties.
 */
package io.raldavio.ksb.repositories.upgrade.v1.models;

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

    @Override
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getData();

    void setData(String data);
}
