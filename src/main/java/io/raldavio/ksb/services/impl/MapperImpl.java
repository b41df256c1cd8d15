/*
 * Wraps one ModelMapper set up for exact, field-based matching, plus custom type maps for images,
 * clusters and the two auth-data kinds. Mapping from domain to DTO blanks the credential fields:
 * image username and password, cluster certificate authority, client certificate and key, and
 * token. Auth data is polymorphic, so the cluster maps hand it to the AuthDataDto or AuthData type
 * maps. ModelMapper picks those maps by the source's runtime class, and their converters return
 * the concrete subtype. Cluster purpose is turned into a key and display name on the way out, with
 * null treated as AGENTS, and is turned back from its key on the way in.
 */
package io.raldavio.ksb.services.impl;

import io.raldavio.ksb.models.domain.auth.AuthData;
import io.raldavio.ksb.models.domain.auth.AuthStrategy;
import io.raldavio.ksb.models.domain.auth.ClientCertificateAuthData;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.models.dto.auth.AuthDataDto;
import io.raldavio.ksb.models.dto.auth.ClientCertificateAuthDataDto;
import io.raldavio.ksb.models.dto.auth.TokenAuthDataDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.image.ImageDto;
import io.raldavio.ksb.services.Mapper;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.stereotype.Component;

@Component("mapper")
public class MapperImpl implements Mapper {
    /**
     * All type maps are created in the constructor, so the instance is fully set up before any map
     * call.
     */
    private final ModelMapper modelMapper = new ModelMapper();

    public MapperImpl() {
        // Field matching lets ModelMapper copy public fields directly, without getters or setters.
        // STRICT pairs only properties whose names match in full.
        modelMapper.getConfiguration()
                .setFieldMatchingEnabled(true)
                .setMatchingStrategy(MatchingStrategies.STRICT);

        configureMappings();
    }

    @Override
    public <T> T map(Object object, Class<T> type) {
        // The type map is chosen by the object's runtime class and the target type, so a
        // TokenAuthData mapped to AuthDataDto goes through the token converter below.
        return modelMapper.map(object, type);
    }

    private void configureMappings() {
        configureClientCertificateAuthenticationDataMappings();
        configureTokenAuthenticationDataMappings();
        configureClusterMappings();
        configureImageMappings();
    }

    private void configureImageMappings() {
        modelMapper.createTypeMap(Image.class, ImageDto.class)
                .setPostConverter(mappingContext -> {
                    ImageDto destination = mappingContext.getDestination();

                    // Blank the username and password fields
                    destination.username = "";
                    destination.password = "";

                    return destination;
                });
    }

    private void configureClusterMappings() {
        modelMapper.createTypeMap(Cluster.class, ClusterDto.class)
                .setPostConverter(mappingContext -> {
                    ClusterDto destination = mappingContext.getDestination();
                    // Maps the auth data on its own so the auth type maps below choose the
                    // concrete DTO subtype from the source's runtime class.
                    destination.authData = modelMapper.map(mappingContext.getSource().authData, AuthDataDto.class);

                    ClusterPurpose purpose = mappingContext.getSource().purpose;

                    if (purpose == null) {
                        // Clusters without a purpose default to agents
                        purpose = ClusterPurpose.AGENTS;
                    }

                    // Stores both the purpose key and its display string, so a null purpose comes
                    // out as the AGENTS key and name.
                    destination.purpose = purpose.getKey();
                    destination.purposeName = purpose.toString();

                    // Blank the certificateAuthority field
                    destination.certificateAuthority = "";

                    return destination;
                });

        modelMapper.createTypeMap(ClusterDto.class, Cluster.class)
                .setPostConverter(mappingContext -> {
                    Cluster destination = mappingContext.getDestination();
                    // The reverse direction uses the AuthData type maps keyed by the DTO subclass.
                    // Purpose is rebuilt with ClusterPurpose.fromKey, and no AGENTS default is
                    // applied here.
                    destination.authData = modelMapper.map(mappingContext.getSource().authData, AuthData.class);
                    destination.purpose = ClusterPurpose.fromKey(mappingContext.getSource().purpose);

                    return destination;
                });
    }

    private void configureClientCertificateAuthenticationDataMappings() {
        modelMapper.createTypeMap(ClientCertificateAuthData.class, AuthDataDto.class)
                .setConverter(mappingContext -> {
                    ClientCertificateAuthDataDto destination = modelMapper.map(mappingContext.getSource(), ClientCertificateAuthDataDto.class);

                    // strategyName is derived from the strategy key that the nested map copied
                    // over.
                    destination.strategyName = AuthStrategy.fromKey(destination.strategy).toString();

                    // Blank the certificate and key fields
                    destination.clientCertificate = "";
                    destination.clientKey = "";

                    return destination;
                });

        modelMapper.createTypeMap(ClientCertificateAuthDataDto.class, AuthData.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), ClientCertificateAuthData.class));
    }

    private void configureTokenAuthenticationDataMappings() {
        modelMapper.createTypeMap(TokenAuthData.class, AuthDataDto.class)
                .setConverter(mappingContext -> {
                    // Same pattern as the client certificate map: map into the concrete subtype,
                    // then set the display name and blank the token.
                    TokenAuthDataDto destination = modelMapper.map(mappingContext.getSource(), TokenAuthDataDto.class);

                    destination.strategyName = AuthStrategy.fromKey(destination.strategy).toString();

                    // Blank the token field
                    destination.token = "";

                    return destination;
                });

        modelMapper.createTypeMap(TokenAuthDataDto.class, AuthData.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), TokenAuthData.class));
    }
}
