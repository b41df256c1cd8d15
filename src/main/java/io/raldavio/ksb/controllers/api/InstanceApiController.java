/*
 * Provides REST endpoints under /instance that let a system administrator list, inspect, create,
 * update, start, stop, delete, purge and reconcile instances. Create and update first persist an
 * Instance record, then call instanceController.control(id) to act on it. Create removes the
 * record again if control fails. The start, stop, delete and purge actions are first checked
 * against instanceService.getAllowedActions and refused with 400 when not permitted. Each is then
 * passed to instanceController with the requesting username, and the handler returns a freshly
 * read InstanceDto.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Strings;

import io.raldavio.ksb.LicenseChecker;
import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.domain.instance.InstanceSize;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.instance.InstanceContextDto;
import io.raldavio.ksb.models.dto.instance.InstanceCreateDto;
import io.raldavio.ksb.models.dto.instance.InstanceDeleteDto;
import io.raldavio.ksb.models.dto.instance.InstanceDto;
import io.raldavio.ksb.models.dto.instance.InstanceStateDto;
import io.raldavio.ksb.models.dto.instance.InstanceUpdateDto;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.ClusterService;
import io.raldavio.ksb.services.ImageService;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.ModelValidator;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.services.Validator;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.InstanceException;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/instance")
public class InstanceApiController extends BaseApiController {

    private final TimeKeeper timeKeeper;
    private final Validator validator;
    private final ModelValidator modelValidator;
    private final ClusterService clusterService;
    private final ImageService imageService;
    private final InstanceService instanceService;
    private final InstanceRepository instanceRepository;
    private final InstanceController instanceController;
    private final LicenseChecker licenseChecker;

    @Inject
    public InstanceApiController(@BambooImport final UserManager userManager,
                                 final Translator translator,
                                 final Serializer serializer,
                                 final TimeKeeper timeKeeper,
                                 final Validator validator,
                                 final ModelValidator modelValidator,
                                 final ClusterService clusterService,
                                 final ImageService imageService,
                                 final InstanceService instanceService,
                                 final InstanceRepository instanceRepository,
                                 final InstanceController instanceController,
                                 final LicenseChecker licenseChecker) {
        super(userManager, translator, serializer);
        this.timeKeeper = timeKeeper;
        this.validator = validator;
        this.modelValidator = modelValidator;
        this.clusterService = clusterService;
        this.imageService = imageService;
        this.instanceService = instanceService;
        this.instanceRepository = instanceRepository;
        this.instanceController = instanceController;
        this.licenseChecker = licenseChecker;
    }

    @GET
    public Response getAll(@Context final HttpServletRequest request) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<InstanceDto> instanceDtos = this.instanceService.getInstanceDtos();
        return this.okResponse(instanceDtos);
    }

    @GET
    @Path("/{id}")
    public Response get(@Context final HttpServletRequest request,
                        @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        // validate id is a guid
        if (!this.validator.isGuid(id)) {
            return this.badRequestResponse(new FieldErrorDto("id",
                    this.translator.get("error.not_guid", "id")));
        }

        final InstanceDto instanceDto = this.instanceService.getInstanceDto(id);
        if (instanceDto == null) return this.notFoundResponse();
        return this.okResponse(instanceDto);
    }

    @GET
    @Path("/context")
    public Response getContext(@Context final HttpServletRequest request,
                               @QueryParam("id") final String id,
                               @QueryParam("purpose") String purpose) {
        // Like every endpoint here, this returns the unauthorized response first when the caller
        // is not a system administrator.
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        if (purpose == null) {
            // With no purpose given, the clusters listed are those for AGENTS.
            purpose = ClusterPurpose.AGENTS.getKey();
        }

        ClusterPurpose clusterPurpose;
        try {
            clusterPurpose = ClusterPurpose.fromKey(purpose);
        } catch (final Exception ex) {
            // An unknown purpose key makes fromKey throw, which is answered with a 400 that has no
            // body.
            return this.badRequestResponse();
        }

        // Collects what a create or edit form needs: clusters for the purpose, all images and,
        // when known, the instance itself.
        final InstanceContextDto instanceContextDto = new InstanceContextDto();
        instanceContextDto.clusters = this.clusterService
                .getClusterForPurposeKeyValueDtos(clusterPurpose);
        instanceContextDto.images = this.imageService.getImageKeyValueDtos();

        // id is optional, and the instance is only filled in when id is non-empty and exists;
        // otherwise that field is left unset and the response is still 200.
        if (!Strings.isNullOrEmpty(id) && this.instanceRepository.exists(id)) {
            instanceContextDto.instance = this.instanceService.getInstanceDto(id);
        }

        return this.okResponse(instanceContextDto);
    }

    @GET
    @Path("/state")
    public Response getState(@Context final HttpServletRequest request) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<InstanceStateDto> instanceStateDtos = this.instanceService.getInstanceStates();
        return this.okResponse(instanceStateDtos);
    }

    @POST
    public Response create(@Context final HttpServletRequest request,
                           final String input) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        InstanceCreateDto instanceCreateDto;
        try {
            instanceCreateDto = this.serializer.deserialize(input, InstanceCreateDto.class);
        } catch (final SerializationException ex) {
            // A body that cannot be deserialized is reported as a server error, not as a bad
            // request.
            return this.internalServerErrorResponse(ex);
        }

        // The existing cluster and image ids are handed to the validator so the chosen cluster and
        // image can be checked against them.
        final List<String> clusterIds = this.clusterService.getClusterIds();
        final List<String> imageIds = this.imageService.getImageIds();
        final List<FieldErrorDto> validationResult = this.modelValidator.validate(instanceCreateDto,
                clusterIds, imageIds);

        if (!validationResult.isEmpty()) {
            return this.badRequestResponse(validationResult);
        }

        // instance is valid!

        if (!this.licenseChecker.isPluginLicenseValid()) {
            // The license is checked only after validation, so invalid input gets 400 even when
            // the license is invalid; an invalid license is reported as 500.
            return this.internalServerErrorResponse(new Exception("Invalid plugin license"));
        }

        final Instance instance = new Instance();
        instance.id = Utils.generateGuid();
        // The name is generated by the service from the requested prefix rather than taken
        // directly from the request.
        instance.name = this.instanceService.generateName(instanceCreateDto.prefix);
        instance.clusterId = instanceCreateDto.clusterId;
        instance.imageId = instanceCreateDto.imageId;
        // Every new instance starts as CREATED; its desired state and startedAt depend on
        // shouldStart, and startedAt stays null unless the instance should start now.
        instance.currentState = InstanceState.CREATED;
        instance.desiredState = instanceCreateDto.shouldStart ?
                InstanceState.ACTIVE :
                InstanceState.INACTIVE;
        instance.startedAt = instanceCreateDto.shouldStart ?
                this.timeKeeper.utcNowMs() :
                null;
        instance.pool = InstancePool.fromKey(instanceCreateDto.pool);
        // stopWhenIdle holds only for the TASK pool; a request for another pool with stopWhenIdle
        // true is stored as false.
        instance.stopWhenIdle = instance.pool == InstancePool.TASK && instanceCreateDto.stopWhenIdle;
        instance.size = InstanceSize.fromKey(instanceCreateDto.size);
        // storage is converted through its string form, so it has to print as a plain integer such
        // as 20.
        instance.storage = Integer.parseInt(instanceCreateDto.storage.toString());
        instance.storageClass = instanceCreateDto.storageClass;
        instance.nodeAssignment = instanceCreateDto.specMerge;

        // The record is saved before control runs, so the controller can act on it by id.
        this.instanceRepository.add(instance);

        try {
            this.instanceController.control(instance.id);
        } catch (final InstanceException ex) {
            // If control fails, the freshly added record is deleted so no instance is left that
            // was never acted on.
            this.instanceRepository.delete(instance.id);
            return this.internalServerErrorResponse(ex);
        }

        final InstanceDto result = this.instanceService.getInstanceDto(instance.id);
        return this.okResponse(result);
    }

    @PUT
    @Path("/{id}")
    public Response update(@Context final HttpServletRequest request,
                           final String input,
                           @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        InstanceUpdateDto instanceUpdateDto;
        try {
            instanceUpdateDto = this.serializer.deserialize(input, InstanceUpdateDto.class);
        } catch (final SerializationException ex) {
            return this.internalServerErrorResponse(ex);
        }

        // Both the path id and the body id must be present and equal; otherwise the request gets
        // 400 before the existence check.
        if (id == null || instanceUpdateDto.id == null || !instanceUpdateDto.id.equals(id)) {
            return this.badRequestResponse(new FieldErrorDto("id",
                    this.translator.get("error.unexpected_id", "id")));
        }

        if (!this.instanceRepository.exists(id)) return this.notFoundResponse();

        // Only image ids are checked; cluster, pool, storage and name are not assigned from the
        // update body, so they keep their stored values.
        final List<String> imageIds = this.imageService.getImageIds();
        final List<FieldErrorDto> validationResult = this.modelValidator.validate(instanceUpdateDto,
                imageIds);

        if (!validationResult.isEmpty()) {
            return this.badRequestResponse(validationResult);
        }

        // instance is valid!

        final Instance instance = this.instanceRepository.get(id);
        // isEditable decides whether the instance's state allows changes; a refusal is reported as
        // 500 with a translated message.
        if (!this.instanceService.isEditable(instance)) {
            return this.internalServerErrorResponse(new Exception(
                    this.translator.get("error.instance_invalid_state")));
        }

        instance.imageId = instanceUpdateDto.imageId;
        // The pool comes from the stored record, so the TASK-only rule for stopWhenIdle applies to
        // the existing pool.
        instance.stopWhenIdle = instance.pool == InstancePool.TASK && instanceUpdateDto.stopWhenIdle;
        instance.size = InstanceSize.fromKey(instanceUpdateDto.size);
        instance.nodeAssignment = instanceUpdateDto.specMerge;
        instance.desiredState = instanceUpdateDto.shouldStart ?
                InstanceState.ACTIVE :
                InstanceState.INACTIVE;
        // The update is saved before control runs; unlike create, a failing control leaves the
        // saved changes in place and only returns 500.
        this.instanceRepository.update(id, instance);

        try {
            this.instanceController.control(instance.id);
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }

        final InstanceDto result = this.instanceService.getInstanceDto(id);
        return this.okResponse(result);
    }

    @POST
    @Path("/{id}/start")
    public Response start(@Context final HttpServletRequest request,
                          final String input,
                          @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        // The service decides which actions fit the instance's current state; START missing from
        // that list gives 400 with no body.
        final List<InstanceAction> allowedActions = this.instanceService.getAllowedActions(id);
        if (!allowedActions.contains(InstanceAction.START)) return this.badRequestResponse();
        try {
            // The requesting username is passed along with the id to the controller.
            this.instanceController.startInstance(id, this.getUsername(request));
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }
        final InstanceDto result = this.instanceService.getInstanceDto(id);
        return this.okResponse(result);
    }

    @POST
    @Path("/{id}/stop")
    public Response stop(@Context final HttpServletRequest request,
                         final String input,
                         @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<InstanceAction> allowedActions = this.instanceService.getAllowedActions(id);
        // Same gating as start, using STOP.
        if (!allowedActions.contains(InstanceAction.STOP)) return this.badRequestResponse();
        try {
            this.instanceController.stopInstance(id, this.getUsername(request));
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }
        final InstanceDto result = this.instanceService.getInstanceDto(id);
        return this.okResponse(result);
    }

    @GET
    @Path("/{id}/delete")
    public Response canDelete(@Context final HttpServletRequest request,
                              @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final InstanceDeleteDto instanceDeleteDto = this.instanceService.getInstanceDeleteDto(id);
        if (instanceDeleteDto == null) return this.notFoundResponse();
        return this.okResponse(instanceDeleteDto);
    }

    @DELETE
    @Path("/{id}")
    public Response delete(@Context final HttpServletRequest request,
                           @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<InstanceAction> allowedActions = this.instanceService.getAllowedActions(id);
        // Same gating, using DELETE; the response afterwards is whatever getInstanceDto returns
        // for the id once the controller has run.
        if (!allowedActions.contains(InstanceAction.DELETE)) return this.badRequestResponse();
        try {
            this.instanceController.deleteInstance(id, this.getUsername(request));
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }
        final InstanceDto result = this.instanceService.getInstanceDto(id);
        return this.okResponse(result);
    }

    @DELETE
    @Path("/{id}/purge")
    public Response purge(@Context final HttpServletRequest request,
                          @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<InstanceAction> allowedActions = this.instanceService.getAllowedActions(id);
        // PURGE is a separate allowed action from DELETE, with its own check and its own
        // controller call.
        if (!allowedActions.contains(InstanceAction.PURGE)) return this.badRequestResponse();
        try {
            this.instanceController.purgeInstance(id, this.getUsername(request));
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }
        final InstanceDto result = this.instanceService.getInstanceDto(id);
        return this.okResponse(result);
    }

    @POST
    @Path("/{id}/control")
    public Response control(@Context final HttpServletRequest request,
                            final String input,
                            @PathParam("id") final String id) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        // Unlike the lifecycle actions, this endpoint skips the allowed-actions check and only
        // requires that the record exists.
        final Instance instance = this.instanceRepository.get(id);
        if (instance == null) return this.notFoundResponse();
        try {
            this.instanceController.control(instance.id);
        } catch (final InstanceException ex) {
            return this.internalServerErrorResponse(ex);
        }
        // On success the response carries no instance data.
        return this.okResponse();
    }
}
