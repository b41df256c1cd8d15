/*
 * Request fields for creating an instance; storage is typed Object here, unlike the int storage in
 * InstanceDto.
 */
package io.raldavio.ksb.models.dto.instance;

public class InstanceCreateDto {
	public String prefix;

	public String clusterId;

	public String imageId;

	public String pool;

	public boolean stopWhenIdle;

	public boolean shouldStart;

	public String size;

	public Object storage;

	public String storageClass;

	public String specMerge;
}
