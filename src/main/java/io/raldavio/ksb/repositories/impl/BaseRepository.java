/*
 * Shared base for repositories that keep each item as one serialized string on a database entity.
 * It turns entities into items and items into strings through the injected serializer, and wraps
 * the Bamboo secret encryption service for single field values.
 */
package io.raldavio.ksb.repositories.impl;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import io.raldavio.ksb.models.database.DbEntity;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import org.apache.log4j.Logger;

public class BaseRepository<T> {

  private static final Logger logger = Logger.getLogger(
    BaseRepository.class
  );
  private final SecretEncryptionService encryptionService;
  private final Serializer serializer;

  protected BaseRepository(
    SecretEncryptionService encryptionService,
    Serializer serializer
  ) {
    this.encryptionService = encryptionService;
    this.serializer = serializer;
  }

  /**
   * A read failure is logged and becomes null, so every caller must handle a null item; the cast
   * to T is unchecked, so clazz must match the repository's item type.
   */
  protected T hydrate(DbEntity entity, Class clazz) {
    try {
      return (T) this.serializer.deserialize(entity.getData(), clazz);
    } catch (SerializationException ex) {
      logger.error(ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Unlike hydrate, a write failure is logged and rethrown unchecked, so the caller's write stops
   * instead of storing nothing useful.
   */
  protected String dehydrate(T item) {
    try {
      return this.serializer.serialize(item);
    } catch (SerializationException ex) {
      logger.error(ex.getMessage(), ex);
      throw new RuntimeException(ex);
    }
  }

  // Values that are already encrypted are left untouched
  protected String encryptValue(String value) {
    if (value != null && !encryptionService.isEncrypted(value)) {
      return encryptionService.encrypt(value);
    }

    return value;
  }

  /**
   * Null values, and values the service does not recognise as encrypted, come back unchanged, so
   * plain stored values pass through as they are.
   */
  protected String decryptValue(String value) {
    if (value != null && encryptionService.isEncrypted(value)) {
      return encryptionService.decrypt(value);
    }

    return value;
  }
}
