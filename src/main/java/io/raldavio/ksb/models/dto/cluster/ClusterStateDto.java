/*
 * Flattens a ClusterState into its key, display name and color, optionally tagged with an id.
 */
package io.raldavio.ksb.models.dto.cluster;

import io.raldavio.ksb.models.domain.cluster.ClusterState;

public class ClusterStateDto {
	public static ClusterStateDto create(String id, ClusterState state) {
		// Builds the state fields first and then adds the id on top.
		ClusterStateDto dto = create(state);
		dto.id = id;
		return dto;
	}

	public static ClusterStateDto create(ClusterState state) {
		ClusterStateDto dto = new ClusterStateDto();
		// A null state is reported as UNKNOWN instead of failing on the lookups below.
		if(state == null) {
			state = ClusterState.UNKNOWN;
		}
		dto.key = state.getKey();
		dto.name = state.toString();
		dto.color = state.getColor();
		return dto;
	}

	public String getKey() { return key; }
	public String getName() { return name; }
	public String getColor() { return color; }

	public String id;

	public String key;

	public String name;

	public String color;
}
