/*
 * Gives uniform read access to the Data column of implementing entities.
 */
package io.raldavio.ksb.repositories.upgrade.v3.models;

public interface DbEntity {
    String getData();
}
