/*
 * Reads images from ImageRepository and turns them into DTOs: full sorted DTOs with defaults
 * filled in, sorted id/name pairs, the ids in that order, and the number of instances still using
 * an image for a delete check. Each method reloads the repository contents on every call. The DTO
 * lists use the DTOs' own Comparable ordering.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.models.domain.image.ImageOperatingSystem;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.dto.KeyValueDto;
import io.raldavio.ksb.models.dto.image.ImageDeleteDto;
import io.raldavio.ksb.models.dto.image.ImageDto;
import io.raldavio.ksb.repositories.ImageRepository;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.ImageService;
import io.raldavio.ksb.services.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "imageService")
public class ImageServiceImpl implements ImageService {

    private final Mapper mapper;
    private final ImageRepository imageRepository;
    private final InstanceRepository instanceRepository;

    @Autowired
    public ImageServiceImpl(
            final Mapper mapper,
            final ImageRepository imageRepository,
            final InstanceRepository instanceRepository) {

        this.mapper = mapper;
        this.imageRepository = imageRepository;
        this.instanceRepository = instanceRepository;
    }

    @Override
    public List<ImageDto> getImageDtos() {
        List<Image> images = imageRepository.getAll();

        List<ImageDto> imageDtos = new ArrayList<>();
        for (Image image : images) {
            ImageDto imageDto = map(image);
            imageDtos.add(imageDto);
        }

        Collections.sort(imageDtos);  // relies on Comparable<ImageDto> implementation
        return imageDtos;
    }

    @Override
    public List<KeyValueDto> getImageKeyValueDtos() {
        // Unlike the cluster lists, images are never filtered here, so every stored image appears
        // as an id/name pair.
        List<Image> images = imageRepository.getAll();

        List<KeyValueDto> keyValueDtos = new ArrayList<>();
        for (Image image : images) {
            KeyValueDto keyValueDto = new KeyValueDto(image.id, image.name);
            keyValueDtos.add(keyValueDto);
        }

        Collections.sort(keyValueDtos);  // relies on Comparable<KeyValueDto> implementation
        return keyValueDtos;
    }

    @Override
    public List<String> getImageIds() {
        List<KeyValueDto> images = getImageKeyValueDtos();
        // The ids follow the sorted key/value order, not repository order.
        return images
                .stream()
                .map(KeyValueDto::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public ImageDto getImageDto(final String id) {
        Image image = imageRepository.get(id);
        if (image == null) {
            return null;
        }

        return map(image);
    }

    @Override
    public boolean hasImages() {
        // The full image list is loaded only to test whether it is empty.
        List<Image> images = imageRepository.getAll();
        return !images.isEmpty();
    }

    @Override
    public ImageDeleteDto getImageDeleteDto(final String id) {
        Image image = imageRepository.get(id);
        if (image == null) {
            return null;
        }

        // Scans every stored instance and counts those whose imageId equals this image's id. For
        // example, two instances built from the image give a count of two.
        List<Instance> instances = instanceRepository.getAll();
        int instanceCount = 0;

        for (Instance instance : instances) {
            if (instance.imageId.equals(image.id)) {
                instanceCount++;
            }
        }

        return ImageDeleteDto.create(instanceCount);
    }

    /**
     * After the mapper copies the matching fields, privacy is taken from image.isPrivate(). A
     * missing operating system is replaced by the LINUX key, so images saved without one are shown
     * with that key.
     */
    private ImageDto map(final Image image) {
        ImageDto imageDto = mapper.map(image, ImageDto.class);
        imageDto.isPrivate = image.isPrivate();
        imageDto.operatingSystem = image.operatingSystem == null
                ? ImageOperatingSystem.LINUX.getKey() // default for images without an operating system
                : image.operatingSystem;

        return imageDto;
    }

}
