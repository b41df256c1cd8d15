/*
 * Transfer object for an image: its name, agent image and operating system, the useDinD flag with
 * a Docker image, a username and password, and a private flag. Display getters shorten the name,
 * the agent image and the Docker image with Utils.ellipsize to TABLE_FIELD_MAX_DISPLAY_LENGTH.
 * Instances sort by name.
 */
package io.raldavio.ksb.models.dto.image;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.utils.Utils;

public class ImageDto implements Comparable<ImageDto> {
	public ImageDto() {}

	public ImageDto(
			String id,
			String name,
			String agentImage,
			String operatingSystem,

			boolean useDinD,
			String dockerImage,
			String username,
			String password,
			boolean withCredentials,
			boolean isPrivate) {
		this.id = id;
		this.name = name;
		this.agentImage = agentImage;
		this.operatingSystem = operatingSystem;

		this.useDinD = useDinD;
		this.dockerImage = dockerImage;
		this.username = username;
		this.password = password;
		this.withCredentials = withCredentials;

		this.isPrivate = isPrivate;
	}

	public String getId() { return id; }

	public String getName() { return name; }

	public String getDisplayName() {
		return Utils.ellipsize(getName(), Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	public String getAgentImage() { return agentImage; }

	/**
	 * Only the name, the agent image and the Docker image have display variants; the operating
	 * system is returned as is.
	 */
	public String getDisplayAgentImage() {
		return Utils.ellipsize(agentImage, Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	public String getOperatingSystem() { return operatingSystem; }

	public boolean getUseDinD() { return useDinD; }

	public String getDockerImage() { return dockerImage; }

	public String getDisplayDockerImage() {
		return Utils.ellipsize(dockerImage, Constants.TABLE_FIELD_MAX_DISPLAY_LENGTH);
	}

	public boolean getIsPrivate() { return isPrivate; }

	/**
	 * Sorted by name in String's case-sensitive natural order, so "Zeta" precedes "alpha".
	 */
	public @Override int compareTo(ImageDto other) {
		return this.name.compareTo(other.name);
	}

	public String id;

	public String name;

	public String agentImage;

	public String operatingSystem;

	public boolean useDinD;

	public String dockerImage;

	public String username;

	public String password;

	/**
	 * Stored apart from username and password, so it is not derived from whether they are set.
	 */
	public boolean withCredentials;

	public boolean isPrivate;
}
