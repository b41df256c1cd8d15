package io.raldavio.ksb.services;

import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.image.ImageDto;
import io.raldavio.ksb.models.dto.instance.InstanceCreateDto;
import io.raldavio.ksb.models.dto.instance.InstanceUpdateDto;

import java.util.List;

public interface ModelValidator {
    /**
     * Each overload returns the field errors found in the DTO. The ID lists are what its
     * references are checked against.
     */
    List<FieldErrorDto> validate(final InstanceCreateDto dto, final List<String> clusterIds, final List<String> imageIds);

    List<FieldErrorDto> validate(final InstanceUpdateDto dto, final List<String> imageIds);

    List<FieldErrorDto> validate(final ImageDto dto, final List<String> knownNames, boolean isUpdate, boolean withCredentials);

    /**
     * The flags tell an update from an add, and whether the CA and the auth data are being changed.
     */
    List<FieldErrorDto> validate(final ClusterDto dto, final List<String> knownNames, final boolean isUpdate, final boolean withChangeCa, final boolean withChangeAuth);
}
