/*
 * Transfer object for an instance: its cluster and image references, state, pool, idle-stop flag,
 * size, storage and a spec merge string. Display getters ellipsize names to
 * TABLE_FIELD_MAX_DISPLAY_LENGTH and show storage with a GB suffix. Instances sort by name.
 */
package io.raldavio.ksb.models.dto.instance;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.utils.Utils;

public class InstanceDto implements Comparable<InstanceDto> {
	public InstanceDto() {}

	public InstanceDto(
			String id,
			String name,
			String clusterId,
			String clusterName,
			String imageId,
			InstanceStateDto state,

			String pool,
			String poolName,

			boolean stopWhenIdle,
			String size,
			String sizeName,
			int storage,
			String storageClass,
			String specMerge) {
		this.id = id;
		this.name = name;
		this.clusterId = clusterId;
		this.clusterName = clusterName;
		this.imageId = imageId;
		this.state = state;

		this.pool = pool;
		this.poolName = poolName;

		this.stopWhenIdle = stopWhenIdle;
		this.size = size;
		this.sizeName = sizeName;
		this.storage = storage;
		this.storageClass = storageClass;
		this.specMerge = specMerge;
	}

	public String getId() { return id; }

	public String getName() { return name; }

	public String getDisplayName() {
		return Utils.ellipsize(getName(), Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	public String getDisplayClusterName() {
		return Utils.ellipsize(clusterName, Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	/**
	 * imageName is not a constructor parameter, so this shows a value only after the field is
	 * assigned directly.
	 */
	public String getDisplayImageName() {
		return Utils.ellipsize(imageName, Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	public InstanceStateDto getState() { return state; }

	public String getPoolName() { return poolName; }

	public boolean getStopWhenIdle() { return stopWhenIdle; }

	public String getSizeName() { return sizeName; }

	public int getStorage() { return storage; }

	/**
	 * %s renders the int as decimal text, so a storage of 20 becomes "20 GB".
	 */
	public String getDisplayStorage() {
		return String.format("%s GB", storage);
	}

	public String getStorageClass() { return storageClass; }

	public String getSpecMerge() { return specMerge; }

	/**
	 * Case-sensitive natural String order on name, so "Zeta" precedes "alpha".
	 */
	public @Override int compareTo(InstanceDto other) {
		return this.name.compareTo(other.name);
	}

	public String id;

	public String name;

	public String clusterId;

	public String clusterName;

	public String imageId;

	/**
	 * The constructor leaves this null; it is set only by direct assignment.
	 */
	public String imageName;

	public InstanceStateDto state;

	public String pool;

	public String poolName;

	public boolean stopWhenIdle;

	public String size;

	public String sizeName;

	public int storage;

	public String storageClass;

	public String specMerge;
}
