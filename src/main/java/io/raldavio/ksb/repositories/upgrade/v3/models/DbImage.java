/*
 * Active Objects entity for the Image table. Its string ID primary key is set by the caller, and
 * the whole image is stored in one non-null, unlimited-length Data column.
 */
package io.raldavio.ksb.repositories.upgrade.v3.models;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Image")
public interface DbImage extends DbEntity, RawEntity<String> {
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
