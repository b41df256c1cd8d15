/*
 * Lists the four Bamboo entity kinds, each with a lowercase string key, and fromKey maps these
 * keys back to values.
 */
package io.raldavio.ksb.models.domain.bamboo;

import org.apache.commons.lang.NotImplementedException;

public enum BambooType {
  PROJECT("project"),
  PLAN("plan"),
  DEPLOYMENT("deployment"),
  ENVIRONMENT("environment");

  private final String key;

  BambooType(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Unknown keys throw NotImplementedException; this method has no null check, so a null key fails
   * with NullPointerException from the string switch.
   */
  public static BambooType fromKey(final String key) {
    switch (key) {
      case "project":
        return PROJECT;
      case "plan":
        return PLAN;
      case "deployment":
        return DEPLOYMENT;
      case "environment":
        return ENVIRONMENT;
      default:
        throw new NotImplementedException();
    }
  }
}
