/*
 * Storage contract for images: list, lookup by id or name, names with one id left out, add,
 * update, exists and delete.
 */
package io.raldavio.ksb.repositories;

import io.raldavio.ksb.models.domain.image.Image;

import java.util.List;

public interface ImageRepository {
  List<Image> getAll();

  Image get(String id);

  Image getByName(String name);

  List<String> getAllNames(String excludeId);

  void add(Image image);

  void update(String id, Image image);

  boolean exists(String id);

  boolean delete(String id);
}
