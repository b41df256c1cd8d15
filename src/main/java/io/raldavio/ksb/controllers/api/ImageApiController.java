/*
 * Provides REST endpoints under /image that let a system administrator list, read, create, update
 * and delete images. Create and update both parse the JSON body into an ImageDto and check it
 * against the names already stored through modelValidator, then hand it to storeImage. storeImage
 * maps the DTO to an Image, normalizes the operating system and docker-in-docker fields, and
 * either adds the image under a new guid or updates it. An update keeps the stored credentials
 * when the request carries none.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;

import io.raldavio.ksb.models.domain.image.Image;
import io.raldavio.ksb.models.domain.image.ImageOperatingSystem;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.image.ImageDeleteDto;
import io.raldavio.ksb.models.dto.image.ImageDto;
import io.raldavio.ksb.repositories.ImageRepository;
import io.raldavio.ksb.services.ImageService;
import io.raldavio.ksb.services.Mapper;
import io.raldavio.ksb.services.ModelValidator;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.services.Validator;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;

/**
 * Every endpoint below starts by checking isSystemAdmin and returns the unauthorized response
 * before doing any other work.
 */
@Path("/image")
public class ImageApiController extends BaseApiController {

    private final Validator validator;
    private final Mapper mapper;
    private final ModelValidator modelValidator;
    private final ImageService imageService;
    private final ImageRepository imageRepository;

    @Inject
    public ImageApiController(@BambooImport final UserManager userManager,
                              final Translator translator,
                              final Serializer serializer,
                              final Validator validator,
                              final Mapper mapper,
                              final ModelValidator modelValidator,
                              final ImageService imageService,
                              final ImageRepository imageRepository) {
        super(userManager, translator, serializer);
        this.validator = validator;
        this.mapper = mapper;
        this.modelValidator = modelValidator;
        this.imageService = imageService;
        this.imageRepository = imageRepository;
    }

    @GET
    public Response getAll(@Context final HttpServletRequest request) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<ImageDto> imageDtos = this.imageService.getImageDtos();
        return this.okResponse(imageDtos);
    }

    @GET
    @Path("/{id}")
    public Response get(@Context final HttpServletRequest request,
                        @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        // validate id is a guid
        if (!this.validator.isGuid(id)) {
            // A malformed id is rejected with a field error keyed "id" before any lookup, so it
            // never reaches the service.
            return this.badRequestResponse(new FieldErrorDto("id",
                    this.translator.get("error.not_guid", "id")));
        }

        final ImageDto imageDto = this.imageService.getImageDto(id);
        // A null from the service means no image has this id, which maps to 404.
        if (imageDto == null) return this.notFoundResponse();
        return this.okResponse(imageDto);
    }

    @POST
    public Response add(@Context final HttpServletRequest request,
                        final String input) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        ImageDto imageDto;
        try {
            imageDto = this.serializer.deserialize(input, ImageDto.class);
        } catch (final SerializationException ex) {
            // A body that cannot be deserialized is reported as a server error, not as a bad
            // request.
            return this.internalServerErrorResponse(ex);
        }

        // The stored names are passed so the validator can check the new name against them; add
        // passes null here, while update passes the image's own id.
        final List<String> knownNames = this.imageRepository.getAllNames(null);
        // The two flags are fixed here as false and true, whereas update passes true and the
        // request's own withCredentials value.
        final List<FieldErrorDto> validationResult = this.modelValidator.validate(imageDto,
                knownNames, false, true);

        if (!validationResult.isEmpty()) {
            return this.badRequestResponse(validationResult);
        }

        // image is valid!

        return this.storeImage(imageDto, false);
    }

    @PUT
    @Path("/{id}")
    public Response update(@Context final HttpServletRequest request,
                           final String input,
                           @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        ImageDto imageDto;
        try {
            imageDto = this.serializer.deserialize(input, ImageDto.class);
        } catch (final SerializationException ex) {
            return this.internalServerErrorResponse(ex);
        }

        // The body must carry an id equal to the path id, so a missing or mismatched id gives 400
        // before existence is checked and 404 can occur.
        if (imageDto.id == null || !imageDto.id.equals(id)) {
            return this.badRequestResponse(new FieldErrorDto("id",
                    this.translator.get("error.unexpected_id", "id")));
        }

        if (!this.imageRepository.exists(id)) return this.notFoundResponse();

        final List<String> knownNames = this.imageRepository.getAllNames(id);
        final boolean withCredentials = imageDto.withCredentials;
        final List<FieldErrorDto> validationResult = this.modelValidator.validate(imageDto,
                knownNames, true, withCredentials);

        if (!validationResult.isEmpty()) {
            return this.badRequestResponse(validationResult);
        }

        // image is valid!

        return this.storeImage(imageDto, true);
    }

    @GET
    @Path("/{id}/delete")
    public Response canDelete(@Context final HttpServletRequest request,
                              @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        // This read-only GET reports what deleting the image would involve without deleting it;
        // null means the id is unknown.
        final ImageDeleteDto imageDeleteDto = this.imageService.getImageDeleteDto(id);
        if (imageDeleteDto == null) return this.notFoundResponse();
        return this.okResponse(imageDeleteDto);
    }

    @DELETE
    @Path("/{id}")
    public Response delete(@Context final HttpServletRequest request,
                           @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        try {
            // false from the repository means nothing was removed and gives 404; any exception it
            // throws becomes 500.
            final boolean deleted = this.imageRepository.delete(id);
            if (deleted) return this.okResponse();
            return this.notFoundResponse();
        } catch (final Exception ex) {
            return this.internalServerErrorResponse(ex);
        }
    }

    /**
     * Shared by add and update, called only after validation has passed; the response is built
     * from the Image as stored, so it reflects every normalization below.
     */
    private Response storeImage(final ImageDto imageDto,
                                final boolean isUpdate) {

        final Image image = this.mapper.map(imageDto, Image.class);
        try {
            final ImageOperatingSystem operatingSystem = ImageOperatingSystem
                    .fromKey(imageDto.operatingSystem);
            //noinspection ConstantConditions
            image.operatingSystem = operatingSystem.getKey();
        } catch (final NotImplementedException ex) {
            // fromKey signals an unrecognized key with NotImplementedException, so an unknown
            // operating system falls back to LINUX instead of failing the request.
            image.operatingSystem = ImageOperatingSystem.LINUX.getKey();
        }

        if (!image.useDinD) {
            // The docker image is only kept when docker-in-docker is enabled.
            image.dockerImage = "";
        }

        // Windows always turns docker-in-docker off; for example, Windows with useDinD true and
        // dockerImage "x" is stored with false and "".
        if (image.operatingSystem.equals(ImageOperatingSystem.WINDOWS.getKey())) {
            image.useDinD = false;
            image.dockerImage = "";
        }

        if (isUpdate) {
            final String id = image.id;
            final Image originalImage = this.imageRepository.get(id);
            // When the request carries no credentials, the stored image's credentials are carried
            // over via copyCredentials, so an update leaves them as they were.
            if (!imageDto.withCredentials) {
                image.copyCredentials(originalImage);
            }
            try {
                this.imageRepository.update(id, image);
            } catch (final Exception ex) {
                return this.internalServerErrorResponse(ex);
            }
        } else {
            // The id is always generated on the server, overwriting whatever id the mapped DTO
            // carried.
            image.id = Utils.generateGuid();
            try {
                this.imageRepository.add(image);
            } catch (final Exception ex) {
                return this.internalServerErrorResponse(ex);
            }
        }

        final ImageDto result = this.mapper.map(image, ImageDto.class);
        return this.okResponse(result);
    }
}
