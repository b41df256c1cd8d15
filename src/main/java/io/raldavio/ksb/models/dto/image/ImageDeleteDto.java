/*
 * Reports a deletion verdict derived from an instance count.
 */
package io.raldavio.ksb.models.dto.image;

public class ImageDeleteDto {
	public static ImageDeleteDto create(int instanceCount) {
		ImageDeleteDto dto = new ImageDeleteDto();
		// True only at exactly zero, so create(2) yields canDelete false.
		dto.canDelete = instanceCount == 0;
		dto.instanceCount = instanceCount;
		return dto;
	}

	private ImageDeleteDto() {}

	public boolean canDelete;

	public int instanceCount;
}
