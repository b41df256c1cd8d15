package io.raldavio.ksb.models.dto;

/**
 * One validation error: the field it belongs to and a translated message. 400 bodies are lists of
 * these.
 */
public class FieldErrorDto {
	public FieldErrorDto() {}

	public FieldErrorDto(String field, String message) {
		this.field = field;
		this.message = message;
	}

	public String field;

	public String message;
}
