/*
 * Lets callers read the data text of any entity that implements it in the same way.
 */
package io.raldavio.ksb.models.database;

public interface DbEntity {
  String getData();
}
