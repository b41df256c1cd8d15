/*
 * Turns objects to and from JSON with one Gson instance. That instance has runtime-type adapters
 * for the AuthData and AuthDataDto hierarchies, so the "strategy" field chooses the concrete
 * subclass. Each public method wraps Gson's JsonParseException in SerializationException.
 */
package io.raldavio.ksb.services.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import io.raldavio.ksb.models.domain.auth.AuthData;
import io.raldavio.ksb.models.domain.auth.AuthStrategy;
import io.raldavio.ksb.models.domain.auth.ClientCertificateAuthData;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.dto.auth.AuthDataDto;
import io.raldavio.ksb.models.dto.auth.ClientCertificateAuthDataDto;
import io.raldavio.ksb.models.dto.auth.TokenAuthDataDto;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.lang.reflect.Type;

import org.springframework.stereotype.Component;

@Component("serializer")
public class SerializerImpl implements Serializer {
    private final Gson gson;

    public SerializerImpl() {
        // Configure AuthenticationData adapters
        RuntimeTypeAdapterFactory<AuthData> authenticationDataAdapterFactory = RuntimeTypeAdapterFactory
                .of(AuthData.class, "strategy", true);

        // The base class is registered under its own label, so plain AuthData objects can be
        // written and read. An unregistered class would fail on write with JsonParseException.
        authenticationDataAdapterFactory.registerSubtype(AuthData.class, "");
        // Labels are the AuthStrategy keys, the same keys the Mapper resolves with
        // AuthStrategy.fromKey.
        authenticationDataAdapterFactory.registerSubtype(ClientCertificateAuthData.class, AuthStrategy.CLIENT_CERTIFICATE.getKey());
        authenticationDataAdapterFactory.registerSubtype(TokenAuthData.class, AuthStrategy.TOKEN.getKey());

        RuntimeTypeAdapterFactory<AuthDataDto> authenticationDataDtoAdapterFactory = RuntimeTypeAdapterFactory
                .of(AuthDataDto.class, "strategy", true);

        // Mirrors the domain registrations, so DTOs and domain objects use the same strategy
        // labels.
        authenticationDataDtoAdapterFactory.registerSubtype(AuthDataDto.class, "");
        authenticationDataDtoAdapterFactory.registerSubtype(ClientCertificateAuthDataDto.class, AuthStrategy.CLIENT_CERTIFICATE.getKey());
        authenticationDataDtoAdapterFactory.registerSubtype(TokenAuthDataDto.class, AuthStrategy.TOKEN.getKey());

        // Set up Gson, including the adapters
        // Whole numbers read into Object fields (setting values, instance storage) stay whole, so
        // their text parses as an integer.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(authenticationDataAdapterFactory)
                .registerTypeAdapterFactory(authenticationDataDtoAdapterFactory)
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();
    }

    @Override
    public String serialize(Object object) throws SerializationException {
        try {
            // Writing an auth object whose class has no registered label throws JsonParseException
            // here, which is rethrown as SerializationException.
            return gson.toJson(object);
        } catch (JsonParseException ex) {
            throw new SerializationException(ex);
        }
    }

    @Override
    public <T> T deserialize(String json, Class<T> type) throws SerializationException {
        try {
            // Malformed JSON (JsonSyntaxException, a subclass) and an unknown strategy label both
            // surface as SerializationException.
            return gson.fromJson(json, type);
        } catch (JsonParseException ex) {
            throw new SerializationException(ex);
        }
    }

    @Override
    public <T> T deserialize(String json, Type type) throws SerializationException {
        try {
            // This overload is for generic targets, for example the Type of a TypeToken for a
            // List, which a Class cannot express.
            return gson.fromJson(json, type);
        } catch (JsonParseException ex) {
            throw new SerializationException(ex);
        }
    }
}
