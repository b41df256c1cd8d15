/*
 * Read-side queries over images. Results come back as DTOs, key/value pairs or bare IDs, along
 * with a presence check and delete data by ID.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.dto.KeyValueDto;
import io.raldavio.ksb.models.dto.image.ImageDeleteDto;
import io.raldavio.ksb.models.dto.image.ImageDto;

import java.util.List;

public interface ImageService {
    List<ImageDto> getImageDtos();

    List<KeyValueDto> getImageKeyValueDtos();

    List<String> getImageIds();

    ImageDto getImageDto(String id);

    boolean hasImages();

    ImageDeleteDto getImageDeleteDto(String id);
}
