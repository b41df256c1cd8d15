/*
 * Exposes the event log over REST under /event, and each endpoint first requires an admin caller,
 * answering 401 otherwise. Reads go through EventService, which turns stored events into DTOs,
 * while writes and deletes go straight to EventRepository. A new event gets its id and creation
 * time on the server. The response is then reread through the service so it matches what reads
 * return.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Strings;

import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.models.domain.event.EventType;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.event.EventCreateDto;
import io.raldavio.ksb.models.dto.event.EventDto;
import io.raldavio.ksb.repositories.EventRepository;
import io.raldavio.ksb.services.EventService;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.TimeKeeper;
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
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/event")
public class EventApiController extends BaseApiController {

	private final Validator validator;
	private final TimeKeeper timeKeeper;
	private final EventService eventService;
	private final EventRepository eventRepository;

	@Inject
	public EventApiController(@BambooImport UserManager userManager,
							  Translator translator,
							  Serializer serializer,
							  Validator validator,
							  TimeKeeper timeKeeper,
							  EventService eventService,
							  EventRepository eventRepository) {
		super(userManager, translator, serializer);
		this.validator = validator;
		this.timeKeeper = timeKeeper;
		this.eventService = eventService;
		this.eventRepository = eventRepository;
	}

	@GET
	public Response getAll(@Context HttpServletRequest request,
						   @QueryParam("since") String sinceId) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		// A non-empty since id must name a stored event, or the call answers 404. Null or empty
		// passes through, and the service is called with it unchanged.
		if (!Strings.isNullOrEmpty(sinceId)) {
			Event event = this.eventRepository.get(sinceId);
			if (event == null) {
				return notFoundResponse();
			}
		}

		List<EventDto> eventDtos = this.eventService.getEventDtos(sinceId);
		return okResponse(eventDtos);
	}

	@GET
	@Path("/{id}")
	public Response get(@Context HttpServletRequest request,
						@PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		// Builds the same 400 body as idNotGuidResponse in the base class, inline.
		if (!this.validator.isGuid(id)) {
			return badRequestResponse(
				new FieldErrorDto(
					"id",
					this.translator.get("error.not_guid", "id")
				)
			);
		}

		EventDto eventDto = this.eventService.getEventDto(id);
		if (eventDto == null) {
			return notFoundResponse();
		}

		return okResponse(eventDto);
	}

	@POST
	public Response add(@Context HttpServletRequest request,
						String input) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		EventCreateDto eventCreateDto;
		try {
			eventCreateDto = this.serializer.deserialize(input, EventCreateDto.class);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		Event event = new Event();
		// The client supplies only type and parameters. The id and createdAt (UTC milliseconds
		// from TimeKeeper) are set here, and the type key is converted by EventType.fromKey.
		event.id = Utils.generateGuid();
		event.createdAt = this.timeKeeper.utcNowMs();
		event.type = EventType.fromKey(eventCreateDto.type);
		event.parameters = eventCreateDto.parameters;

		try {
			this.eventRepository.add(event);
		} catch (Exception ex) {
			return internalServerErrorResponse(ex);
		}

		// Reread through the service so the response has the same shape as GET /event/{id}.
		EventDto result = this.eventService.getEventDto(event.id);
		return okResponse(result);
	}

	@DELETE
	public Response deleteAll(@Context HttpServletRequest request) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		// The list is read before the loop, so events added in the meantime are not deleted.
		List<Event> events = this.eventRepository.getAll();

		// Deletes one event at a time. If a delete throws, the loop stops with a 500, and events
		// already deleted stay deleted.
		try {
			for (Event event : events) {
				this.eventRepository.delete(event.id);
			}

			return okResponse();
		} catch (Exception ex) {
			return internalServerErrorResponse(ex);
		}
	}

	@DELETE
	@Path("/{id}")
	public Response delete(@Context HttpServletRequest request,
						   @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		try {
			boolean deleted = this.eventRepository.delete(id);
			// A false result from the repository falls through to the 404 below.
			if (deleted) {
				return okResponse();
			}
		} catch (Exception ex) {
			return internalServerErrorResponse(ex);
		}

		return notFoundResponse();
	}
}
