/*
 * Common read access to the data column of the version 1 table layouts.
 */
package io.raldavio.ksb.repositories.upgrade.v1.models;

public interface DbEntity {

    String getData();
}
