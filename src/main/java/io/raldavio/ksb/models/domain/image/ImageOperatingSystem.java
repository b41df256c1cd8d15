/*
 * Maps an image operating system to and from the lowercase key that Image stores, with fromKey the
 * inverse of getKey.
 */
package io.raldavio.ksb.models.domain.image;

import org.apache.commons.lang.NotImplementedException;

public enum ImageOperatingSystem {

  LINUX("linux"),
  WINDOWS("windows");

  private final String key;

  ImageOperatingSystem(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  public static ImageOperatingSystem fromKey(String key) {
    // A null key raises the same NotImplementedException as an unknown key, instead of the
    // NullPointerException a switch on null would throw.
    if (key == null) {
      throw new NotImplementedException();
    }

    switch (key) {
      case "linux":
        return LINUX;
      case "windows":
        return WINDOWS;
      default:
        throw new NotImplementedException();
    }
  }

}
