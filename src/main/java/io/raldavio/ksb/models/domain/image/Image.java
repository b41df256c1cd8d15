/*
 * Holds an image definition with optional registry credentials. The typed constructor stores the
 * operating system as its string key, isPrivate reports whether both credentials are filled,
 * getServer takes the registry part of agentImage, and copyCredentials moves username and password
 * over from another Image.
 */
package io.raldavio.ksb.models.domain.image;

import com.google.common.base.Strings;

public class Image {

  public String id;

  public String name;

  public String agentImage;

  public String operatingSystem;

  public boolean useDinD;

  public String dockerImage;

  public String username;

  public String password;

  public Image() {

  }

  public Image(String id, String name, String agentImage, ImageOperatingSystem operatingSystem, boolean useDinD,
      String dockerImage, String username, String password) {
    this.id = id;
    this.name = name;
    this.agentImage = agentImage;
    this.operatingSystem = operatingSystem.getKey();
    this.useDinD = useDinD;
    this.dockerImage = dockerImage;
    this.username = username;
    this.password = password;
  }

  public boolean isPrivate() {
    // Both must be non-empty, so a username with an empty password counts as not private.
    return !Strings.isNullOrEmpty(this.username) && !Strings.isNullOrEmpty(this.password);
  }

  public String getServer() {
    // Takes the first slash-separated segment, e.g. "host:5000/team/agent" gives "host:5000". A
    // name with no slash comes back whole.
    String[] parts = this.agentImage.split("/");
    return parts[0];
  }

  public void copyCredentials(Image image) {
    this.username = image.username;
    this.password = image.password;
  }

}
