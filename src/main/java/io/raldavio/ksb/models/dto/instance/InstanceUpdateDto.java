/*
 * Update request: an instance id plus new image, idle-stop, start, size and spec merge values.
 */
package io.raldavio.ksb.models.dto.instance;

public class InstanceUpdateDto {
	public String id;

	public String imageId;

	public boolean stopWhenIdle;

	public boolean shouldStart;

	public String size;

	public String specMerge;
}
