/*
 * Describes whether an instance is active, with a label and URL only in the active case. The
 * private constructor leaves the two factories as the only way to build one.
 */
package io.raldavio.ksb.models.dto.instance;

public class InstanceDeleteDto {
	public static InstanceDeleteDto inactive() {
		return new InstanceDeleteDto(false, null, null);
	}

	public static InstanceDeleteDto active(String label, String url) {
		return new InstanceDeleteDto(true, label, url);
	}

	private InstanceDeleteDto(boolean isActive, String label, String url) {
		this.isActive = isActive;
		this.label = label;
		this.url = url;
	}

	public boolean isActive;

	public String label;

	public String url;
}
