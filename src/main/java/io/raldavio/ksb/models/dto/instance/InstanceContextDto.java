/*
 * Bundles one instance with the cluster and image choices, given as key-value lists.
 */
package io.raldavio.ksb.models.dto.instance;

import io.raldavio.ksb.models.dto.KeyValueDto;

import java.util.List;

public class InstanceContextDto {
	public InstanceDto instance;

	public List<KeyValueDto> clusters;

	public List<KeyValueDto> images;
}
