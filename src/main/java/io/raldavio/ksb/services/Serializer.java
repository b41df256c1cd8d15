/*
 * Converts objects to strings and back. The Type overload lets callers pass generic types, such as
 * parameterized lists, that a Class cannot express.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.lang.reflect.Type;

public interface Serializer {
    String serialize(Object object) throws SerializationException;

    <T> T deserialize(String data, Class<T> type) throws SerializationException;

    <T> T deserialize(String data, Type type) throws SerializationException;
}
