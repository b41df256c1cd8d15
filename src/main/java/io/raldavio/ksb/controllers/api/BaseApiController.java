/*
 * Shared base for the REST controllers. It checks whether the caller is an administrator, reads
 * the caller's name, and builds each JAX-RS Response that the subclasses return. Entity bodies go
 * through the injected Serializer. If serialization throws a SerializationException, the method
 * returns a 500 carrying the exception message rather than letting the exception escape. Error
 * texts are looked up in the Translator by message key.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public abstract class BaseApiController {

	protected final UserManager userManager;
	protected final Translator translator;
	protected final Serializer serializer;

	protected BaseApiController(UserManager userManager,
								Translator translator,
								Serializer serializer) {
		this.userManager = userManager;
		this.translator = translator;
		this.serializer = serializer;
	}

	/**
	 * Grants access when the remote user is either a system admin or an admin. An anonymous
	 * request (null profile) yields false, and both checks test for null before reading the user
	 * key.
	 */
	protected boolean isSystemAdmin(HttpServletRequest request) {
		final UserProfile user = userManager.getRemoteUser(request);

		boolean isSystemAdmin = user != null && this.userManager.isSystemAdmin(user.getUserKey());
		boolean isAdmin = user != null && this.userManager.isAdmin(user.getUserKey());

		return isSystemAdmin || isAdmin;
	}

	protected String getUsername(HttpServletRequest request) {
		final UserProfile user = userManager.getRemoteUser(request);
		// Anonymous requests yield UNKNOWN_USERNAME instead of null.
		return user == null ? Constants.UNKNOWN_USERNAME : user.getUsername();
	}

	protected Response okResponse() {
		return Response
			.ok()
			.build();
	}

	/**
	 * Serializes the entity first so the body is a string. If serialization fails, the caller gets
	 * a 500 instead of a 200.
	 */
	protected Response okResponse(Object entity) {
		String body;
		try {
			body = this.serializer.serialize(entity);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		return Response
			.ok(body)
			.build();
	}

	protected Response badRequestResponse() {
		return Response
			.status(Response.Status.BAD_REQUEST)
			.build();
	}

	protected Response idNotGuidResponse() {
		return badRequestResponse(
			new FieldErrorDto(
				"id",
				this.translator.get("error.not_guid", "id")
			)
		);
	}

	/**
	 * Wraps the single error in a one-element list, so this 400 has the same list-shaped body as
	 * the list overload.
	 */
	protected Response badRequestResponse(FieldErrorDto error) {
		List<FieldErrorDto> errors = new ArrayList<>();
		errors.add(error);
		return badRequestResponse(errors);
	}

	protected Response badRequestResponse(List<FieldErrorDto> errors) {
		String body;
		try {
			body = this.serializer.serialize(errors);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		return Response
			.status(Response.Status.BAD_REQUEST)
			.entity(body)
			.build();
	}

	protected Response unauthorizedResponse() {
		return Response
			.status(Response.Status.UNAUTHORIZED)
			.entity(this.translator.get("error.sys_admin"))
			.build();
	}

	protected Response notFoundResponse() {
		return Response
			.status(Response.Status.NOT_FOUND)
			.entity(this.translator.get("error.not_found"))
			.build();
	}

	protected Response notAcceptableResponse(String error) {
		return Response
			.status(Response.Status.NOT_ACCEPTABLE)
			.entity(error)
			.build();
	}

	/**
	 * The body is only the exception's message, which is null if the exception carries none.
	 */
	protected Response internalServerErrorResponse(Exception ex) {
		return Response
			.status(Response.Status.INTERNAL_SERVER_ERROR)
			.entity(ex.getMessage())
			.build();
	}
}
