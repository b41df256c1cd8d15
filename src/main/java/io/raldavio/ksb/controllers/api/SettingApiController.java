/*
 * Offers system administrators a read of the instance settings and a batch update of settings
 * under /setting. put parses a JSON list of SettingDto, validates the whole list through
 * settingService, and then writes each setting in turn through settingRepository.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.reflect.TypeToken;

import io.raldavio.ksb.models.domain.setting.Setting;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.setting.SettingDto;
import io.raldavio.ksb.repositories.SettingRepository;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.SettingService;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/setting")
public class SettingApiController extends BaseApiController {

    private final SettingRepository settingRepository;
    private final SettingService settingService;

    @Inject
    public SettingApiController(@BambooImport final UserManager userManager,
                                final Translator translator,
                                final Serializer serializer,
                                final SettingRepository settingRepository,
                                final SettingService settingService) {
        super(userManager, translator, serializer);
        this.settingRepository = settingRepository;
        this.settingService = settingService;
    }

    @GET
    @Path("/instance")
    public Response getInstance(@Context final HttpServletRequest request) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        final List<SettingDto> settingDtos = this.settingService.getInstanceSettingDtos();
        // Only the settings the service returns for instances are listed here.
        return this.okResponse(settingDtos);
    }

    @PUT
    public Response put(@Context final HttpServletRequest request,
                        final String input) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();

        // The anonymous TypeToken subclass captures the generic List<SettingDto> type, which a
        // plain class literal cannot express, so the serializer can build a typed list.
        final Type type = new TypeToken<List<SettingDto>>() { }.getType();
        List<SettingDto> settingDtos;
        try {
            settingDtos = this.serializer.deserialize(input, type);
        } catch (final SerializationException ex) {
            return this.internalServerErrorResponse(ex);
        }

        // The whole batch is validated before any write, so a single invalid entry leaves every
        // setting unchanged.
        final List<FieldErrorDto> validationResult = this.settingService.validate(settingDtos);
        if (!validationResult.isEmpty()) {
            return this.badRequestResponse(validationResult);
        }

        // settings are valid!

        for (final SettingDto settingDto : settingDtos) {
            final int id = settingDto.id;
            // The loop stops at the first unknown id, but settings written earlier in the list
            // stay saved; for ids [1, 99], setting 1 is updated and then 404 is returned.
            if (!this.settingRepository.exists(id)) return this.notFoundResponse();

            final Setting setting = this.settingRepository.get(id);
            try {
                // A failure in setValue or update returns 500, with the same partial result:
                // earlier entries keep their new values.
                setting.setValue(settingDto.value);
                this.settingRepository.update(id, setting);
            } catch (final Exception ex) {
                return this.internalServerErrorResponse(ex);
            }
        }

        // The response echoes the request's DTOs rather than re-reading the stored settings.
        return this.okResponse(settingDtos);
    }
}
