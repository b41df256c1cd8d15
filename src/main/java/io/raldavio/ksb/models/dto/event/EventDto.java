/*
 * Read-only view of an event's id, creation time and message, all held as plain strings and
 * exposed through getters.
 */
package io.raldavio.ksb.models.dto.event;

public class EventDto {
	public EventDto() {}

	public EventDto(String id, String createdAt, String message) {
		this.id = id;
		this.createdAt = createdAt;
		this.message = message;
	}

	public String getId() {
		return id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getMessage() {
		return message;
	}

	public String id;

	public String createdAt;

	public String message;
}
