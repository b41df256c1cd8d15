/*
 * Input for creating an event: a type plus named string parameters.
 */
package io.raldavio.ksb.models.dto.event;

import java.util.HashMap;

public class EventCreateDto {
	public String type;

	public HashMap<String, String> parameters;
}
