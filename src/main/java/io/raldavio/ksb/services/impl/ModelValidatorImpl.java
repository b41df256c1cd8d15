/*
 * Checks the form data for instances, images and clusters, and returns a list of field errors.
 * Each entry pairs a field name with a message from the translator. Every public validate method
 * starts an empty list and passes it to private helpers that append to it, so failed rules are
 * collected rather than thrown. Format checks go to the Validator and YAML checks go to the
 * YamlProcessor. The allowed ids and the names already taken come from the caller as lists, and an
 * empty result means the model passed.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.YamlProcessor;
import io.raldavio.ksb.kubernetes.models.YamlValidationResult;
import io.raldavio.ksb.models.domain.auth.AuthStrategy;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.image.ImageOperatingSystem;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceSize;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.auth.AuthDataDto;
import io.raldavio.ksb.models.dto.auth.ClientCertificateAuthDataDto;
import io.raldavio.ksb.models.dto.auth.TokenAuthDataDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.image.ImageDto;
import io.raldavio.ksb.models.dto.instance.InstanceCreateDto;
import io.raldavio.ksb.models.dto.instance.InstanceUpdateDto;
import io.raldavio.ksb.services.ModelValidator;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.services.Validator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("modelValidator")
public class ModelValidatorImpl implements ModelValidator {

  private final Translator translator;

  private final Validator validator;

  private final YamlProcessor yamlProcessor;

  /**
   * All three collaborators are injected here and only read afterwards, so one instance can serve
   * every validate call.
   */
  @Autowired
  public ModelValidatorImpl(Translator translator, Validator validator, YamlProcessor yamlProcessor) {
    this.translator = translator;
    this.validator = validator;
    this.yamlProcessor = yamlProcessor;
  }


  @Override
  public List<FieldErrorDto> validate(InstanceCreateDto model, List<String> clusterIds, List<String> imageIds) {
    List<FieldErrorDto> errors = new ArrayList<>();

    // The prefix is optional, so only a non-empty prefix must be a DNS label.
    if (!Strings.isNullOrEmpty(model.prefix) && !validator.isDnsLabel(model.prefix)) {
      errors.add(new FieldErrorDto("prefix", translator.get("error.invalid_dns_label")));
    }

    // fromKey reports an unknown pool by throwing, and any exception here becomes a pool error,
    // including one for a null key.
    try {
      InstancePool.fromKey(model.pool);
    } catch (Exception ex) {
      errors.add(new FieldErrorDto("pool", translator.get("error.instance_invalid_pool")));
    }

    // The branches run from empty, to format, to membership, so clusterId gets at most one error.
    // For example, "abc" gets only not_guid, and the id list is never consulted for it.
    if (Strings.isNullOrEmpty(model.clusterId)) {
      errors.add(new FieldErrorDto("clusterId", translator.get("error.is_empty", "Cluster")));
    } else if (!validator.isGuid(model.clusterId)) {
      errors.add(new FieldErrorDto("clusterId", translator.get("error.not_guid", "Cluster id")));
    } else if (!clusterIds.contains(model.clusterId)) {
      errors.add(new FieldErrorDto("clusterId", translator.get("error.invalid_value")));
    }

    validateImage(errors, model.imageId, imageIds);
    validateInstanceSize(errors, model.size);

    boolean isValidStorage;

    try {
      // Parsing the value's text accepts any value whose text is a whole number. Valid range is 1
      // to 1024 inclusive. For example "1024" passes, while "0", "2048", "10.5" and an unset value
      // ("null") are rejected.
      int storage = Integer.parseInt(String.valueOf(model.storage));
      isValidStorage = storage >= Constants.PVC_MIN_STORAGE_SIZE_GB && storage <= Constants.PVC_MAX_STORAGE_SIZE_GB;
    } catch (NumberFormatException ex) {
      isValidStorage = false;
    }

    if (!isValidStorage) {
      errors.add(new FieldErrorDto("storage", translator.get("error.invalid_value")));
    }

    // The storage class is optional, and a non-empty value is checked with the DNS subdomain rule.
    if (!Strings.isNullOrEmpty(model.storageClass) && !validator.isDnsSubdomain(model.storageClass)) {
      errors.add(new FieldErrorDto("storageClass", translator.get("error.invalid_dns_label")));
    }

    // Spec merge runs last, so any YAML error follows the field errors above it.
    validateSpecMerge(errors, model.specMerge);

    return errors;
  }

  @Override
  public List<FieldErrorDto> validate(InstanceUpdateDto model, List<String> imageIds) {
    List<FieldErrorDto> errors = new ArrayList<>();

    validateImage(errors, model.imageId, imageIds);
    validateInstanceSize(errors, model.size);
    validateSpecMerge(errors, model.specMerge);

    return errors;
  }

  @Override
  public List<FieldErrorDto> validate(ImageDto model, List<String> knownNames, boolean isUpdate, boolean withCredentials) {
    List<FieldErrorDto> errors = new ArrayList<>();

    validateId(errors, model.id, isUpdate);
    validateName(errors, model.name, knownNames);

    if (!validator.isDockerImageName(model.agentImage)) {
      errors.add(new FieldErrorDto("agentImage", translator.get("error.invalid_image_name")));
    }

    // A docker image name is required only for a Linux image that uses DinD, and it is ignored for
    // every other combination.
    if (model.operatingSystem.equals(ImageOperatingSystem.LINUX.getKey()) && model.useDinD &&
      !validator.isDockerImageName(model.dockerImage)) {
      errors.add(new FieldErrorDto("dockerImage", translator.get("error.invalid_image_name")));
    }

    // A username and a password must be given together. A lone value flags the missing one, and
    // two empty values pass.
    if (withCredentials)
    {
      if (Strings.isNullOrEmpty(model.username) && !Strings.isNullOrEmpty(model.password)) {
        errors.add(new FieldErrorDto("username", translator.get("error.no_username")));
      }

      if (Strings.isNullOrEmpty(model.password) && !Strings.isNullOrEmpty(model.username)) {
        errors.add(new FieldErrorDto("password", translator.get("error.no_password")));
      }
    }

    return errors;
  }

  @Override
  public List<FieldErrorDto> validate(ClusterDto model, List<String> knownNames, boolean isUpdate, boolean withChangeCa, boolean withChangeAuth) {
    List<FieldErrorDto> errors = new ArrayList<>();

    validateId(errors, model.id, isUpdate);
    validateName(errors, model.name, knownNames);

    // An empty purpose and an unknown purpose give different messages, and fromKey is only tried
    // on a non-empty value.
    if (Strings.isNullOrEmpty(model.purpose)) {
      errors.add(new FieldErrorDto("purpose", translator.get("error.is_empty", "Purpose")));
    } else {
      try {
        ClusterPurpose.fromKey(model.purpose);
      } catch (Exception ex) {
        errors.add(new FieldErrorDto("purpose", translator.get("error.invalid_value")));
      }
    }

    if (!validator.isUrl(model.apiServerUrl)) {
      errors.add(new FieldErrorDto("apiServerUrl", translator.get("error.invalid_url")));
    }

    // The namespace is optional, and a non-empty one must be a DNS label.
    if (!Strings.isNullOrEmpty(model.namespace) && !validator.isDnsLabel(model.namespace)) {
      errors.add(new FieldErrorDto("namespace", translator.get("error.invalid_dns_label")));
    }

    // The certificate authority is checked only when it is being changed and is non-empty, so a
    // blank one is allowed.
    if (withChangeCa && !Strings.isNullOrEmpty(model.certificateAuthority) &&
      !validator.isX509Certificate(model.certificateAuthority)) {
      errors.add(new FieldErrorDto("certificateAuthority", translator.get("error.invalid_certificate")));
    }

    if (withChangeAuth)
    {
      AuthDataDto authDataDto = model.authData;
      AuthStrategy authStrategy = null;

      if (Strings.isNullOrEmpty(authDataDto.strategy)) {
        errors.add(new FieldErrorDto("authData-strategy", translator.get("error.is_empty", "Authentication")));
      } else {
        try {
          authStrategy = AuthStrategy.fromKey(authDataDto.strategy);
        } catch (Exception ex) {
          errors.add(new FieldErrorDto("authData-strategy", translator.get("error.invalid_value")));
        }
      }

      // Without a known strategy there is no subtype to check, so the strategy error is the only
      // auth error reported.
      if (authStrategy == null) {
        return errors;
      }

      // The casts rely on authData being the subtype that matches its strategy key: a client
      // certificate DTO for CLIENT_CERTIFICATE and a token DTO for TOKEN.
      switch (authStrategy)
      {
        case CLIENT_CERTIFICATE:
          ClientCertificateAuthDataDto clientCertificateAuthenticationDataDto =
            (ClientCertificateAuthDataDto) authDataDto;
          validateClientCertificateAuthenticationData(errors, clientCertificateAuthenticationDataDto);
          break;
        case TOKEN:
          TokenAuthDataDto tokenAuthenticationDataDto = (TokenAuthDataDto) authDataDto;
          validateTokenAuthenticationData(errors, tokenAuthenticationDataDto);
          break;
      }
    }

    return errors;
  }

  /**
   * When updating, the id must be a GUID. When creating, it must be null or empty, because the id
   * is not supplied by the client.
   */
  private void validateId(List<FieldErrorDto> errors, String id, boolean isUpdate) {
    if (isUpdate) {
      if (!validator.isGuid(id)) {
        errors.add(new FieldErrorDto("id", translator.get("error.not_guid", "Id")));
      }
    } else {
      if (id != null && !id.isEmpty()) {
        errors.add(new FieldErrorDto("id", translator.get("error.should_be_empty", "Id")));
      }
    }
  }

  /**
   * A null knownNames skips the uniqueness check. The match is an exact, case-sensitive list
   * lookup.
   */
  private void validateName(List<FieldErrorDto> errors, String name, List<String> knownNames) {
    if (Strings.isNullOrEmpty(name)) {
      errors.add(new FieldErrorDto("name", translator.get("error.is_empty", "Name")));
    } else if (knownNames != null){
      if (knownNames.contains(name)) {
        errors.add(new FieldErrorDto("name", translator.get("error.in_use", "Name")));
      }
    }
  }

  private void validateClientCertificateAuthenticationData(
          List<FieldErrorDto> errors, ClientCertificateAuthDataDto model) {
    if (!validator.isX509Certificate(model.clientCertificate)) {
      errors.add(new FieldErrorDto("authData-clientCertificate", translator.get("error.invalid_certificate")));
    }

    // The client key must parse as an RSA private key, and other key types are reported as
    // invalid.
    if (!validator.isRSAPrivateKey(model.clientKey)) {
      errors.add(new FieldErrorDto("authData-clientKey", translator.get("error.invalid_key")));
    }
  }

  private void validateTokenAuthenticationData(List<FieldErrorDto> errors, TokenAuthDataDto model) {
    if (Strings.isNullOrEmpty(model.token)) {
      errors.add(new FieldErrorDto("authData-token", translator.get("error.is_empty", "Token")));
    }

    // JWT.decode only parses the token's header, payload and signature parts, without verifying
    // the signature. A token that is not in JWT form therefore gets invalid_token.
    try {
      JWT.decode(model.token);
    } catch (JWTDecodeException exception){
      errors.add(new FieldErrorDto("authData-token", translator.get("error.invalid_token")));
    }
  }


  /**
   * This uses the same three-step chain as clusterId, so imageId gets at most one error, and the
   * list of allowed ids is only used for well-formed GUIDs.
   */
  private void validateImage(List<FieldErrorDto> errors, String imageId, List<String> imageIds) {
    if (Strings.isNullOrEmpty(imageId)) {
      errors.add(new FieldErrorDto("imageId", translator.get("error.is_empty", "Image")));
    } else if (!validator.isGuid(imageId)) {
      errors.add(new FieldErrorDto("imageId", translator.get("error.not_guid", "Image id")));
    } else if (!imageIds.contains(imageId)) {
      errors.add(new FieldErrorDto("imageId", translator.get("error.invalid_value")));
    }
  }

  /**
   * Any exception from fromKey, including one for a null or unknown size, becomes a size error.
   */
  private void validateInstanceSize(List<FieldErrorDto> errors, String size) {
    try {
      InstanceSize.fromKey(size);
    } catch (Exception ex) {
      errors.add(new FieldErrorDto("size", translator.get("error.instance_invalid_size")));
    }
  }

  private void validateSpecMerge(List<FieldErrorDto> errors, String specMerge) {
    // An empty spec merge is allowed. For a non-empty one, the message comes from the YAML
    // processor as it is, not through the translator.
    if (!Strings.isNullOrEmpty(specMerge)) {
      YamlValidationResult yamlValidationResult = yamlProcessor.isValid(specMerge);

      if (!yamlValidationResult.isValid())
      {
        errors.add(new FieldErrorDto("specMerge", yamlValidationResult.getErrorMessage()));
      }
    }
  }

}
