/*
 * Reports a deletion verdict derived from an instance count.
 */
package io.raldavio.ksb.models.dto.cluster;

public class ClusterDeleteDto {
	public static ClusterDeleteDto create(int instanceCount) {
		ClusterDeleteDto dto = new ClusterDeleteDto();
		// True only at exactly zero, so create(3) yields canDelete false with instanceCount 3.
		dto.canDelete = instanceCount == 0;
		dto.instanceCount = instanceCount;
		return dto;
	}

	private ClusterDeleteDto() {}

	public boolean canDelete;

	public int instanceCount;
}
