/*
 * Stores images in the DbImage table as an ID plus serialized DATA, with the password as the
 * single encrypted field. Writes encrypt the given image in place and then dehydrate it; reads
 * hydrate and then decrypt. Name lookups scan getAll in memory, so they see decrypted images and
 * skip unreadable rows.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;

import io.raldavio.ksb.models.database.DbImage;
import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.repositories.ImageRepository;
import io.raldavio.ksb.services.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("imageRepository")
public class ImageRepositoryImpl
  extends BaseRepository<Image>
  implements ImageRepository {

  private final ActiveObjects ao;

  @Autowired
  public ImageRepositoryImpl(
    @BambooImport ActiveObjects ao,
    @BambooImport SecretEncryptionService encryptionService,
    Serializer serializer
  ) {
    super(encryptionService, serializer);
    this.ao = ao;
  }

  /**
   * Each row is decrypted in place after hydrating, so returned images hold the plain password.
   * A row whose data can't be read is left out.
   */
  public List<Image> getAll() {
    DbImage[] dbImages = ao.executeInTransaction(() -> ao.find(DbImage.class));

    List<Image> images = new ArrayList<>();

    for (DbImage dbImage : dbImages) {
      Image image = hydrate(dbImage, Image.class);
      Image decryptedImage = decrypt(image);

      if (decryptedImage != null) {
        images.add(decryptedImage);
      }
    }

    return images;
  }

  public Image get(String id) {
    DbImage dbImage = ao.executeInTransaction(() ->
      ao.get(DbImage.class, id)
    );

    Image decryptedImage = null;
    if (dbImage != null) {
      Image image = hydrate(dbImage, Image.class);
      decryptedImage = decrypt(image);
    }
    return decryptedImage;
  }

  @Override
  public Image getByName(String name) {
    List<Image> images = getAll();
    for (Image image : images) {
      if (image.name.equals(name)) {
        return image;
      }
    }

    return null;
  }

  @Override
  public List<String> getAllNames(String excludeId) {
    List<String> names = new ArrayList<>();
    List<Image> images = getAll();

    for (Image image : images) {
      if (image.id.equals(excludeId)) {
        continue;
      }

      names.add(image.name);
    }

    return names;
  }

  /**
   * The caller's image is changed in place, so it holds the encrypted password after this call.
   */
  public void add(Image image) {
    Image encryptedImage = encrypt(image);
    ao.executeInTransaction(() -> {
      return ao.create(
        DbImage.class,
        new DBParam("ID", encryptedImage.id),
        new DBParam("DATA", dehydrate(encryptedImage))
      );
    });
  }

  /**
   * Expects a row with this id to exist; its DATA is overwritten with the newly encrypted image.
   */
  public void update(String id, Image image) {
    Image encryptedImage = encrypt(image);
    ao.executeInTransaction(() -> {
      DbImage dbImage = ao.get(DbImage.class, id);
      dbImage.setData(dehydrate(encryptedImage));
      dbImage.save();

      return dbImage;
    });
  }

  public boolean exists(String id) {
    DbImage dbImage = ao.executeInTransaction(() ->
      ao.get(DbImage.class, id)
    );
    return dbImage != null;
  }

  /**
   * The existence check and the removal run in separate transactions; true only when the check
   * found a row.
   */
  public boolean delete(String id) {
    if (exists(id)) {
      ao.executeInTransaction(() -> {
        DbImage dbImage = ao.get(DbImage.class, id);
        ao.delete(dbImage);

        return dbImage;
      });

      return true;
    }
    return false;
  }

  /**
   * Null or empty passwords are stored as they are, so an image without a password round-trips
   * unchanged; since encryptValue skips values already encrypted, running an image through here
   * twice does not encrypt the password twice.
   */
  private Image encrypt(Image image) {
    if (!Strings.isNullOrEmpty(image.password)) {
      image.password = encryptValue(image.password);
    }

    return image;
  }

  /**
   * Mirrors encrypt, so a null or empty password passes through untouched. A null image, from a
   * row that can't be read, stays null.
   */
  private Image decrypt(Image image) {
    if (image == null) {
      return null;
    }

    if (!Strings.isNullOrEmpty(image.password)) {
      image.password = decryptValue(image.password);
    }

    return image;
  }
}
