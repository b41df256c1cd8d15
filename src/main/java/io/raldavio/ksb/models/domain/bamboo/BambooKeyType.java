/*
 * Classifies a Bamboo key string as a project, plan, deployment or environment, judged by its
 * first character and its dash-separated parts. The first part is kept as the parent key and any
 * second part as the child key. Instances come only from the from factory.
 */
package io.raldavio.ksb.models.domain.bamboo;

import com.google.common.base.Strings;

public class BambooKeyType {

  private BambooType type;
  private String parentKey;
  private String childKey;

  public static BambooKeyType from(String input) {
    // Null or empty input yields null, and so does a key with three or more parts.
    if (Strings.isNullOrEmpty(input)) {
      return null;
    }

    char firstChar = input.charAt(0);
    // split drops trailing empty strings, so "PROJ-" has one part and becomes a PROJECT.
    String[] parts = input.split("-");
    BambooKeyType bambooKeyType = new BambooKeyType();

    // A leading digit marks deployment keys: "123" becomes DEPLOYMENT with parent 123, and "123-4"
    // becomes ENVIRONMENT with parent 123 and child 4.
    if (Character.isDigit(firstChar)) {
      if (parts.length == 1) {
        bambooKeyType.type = BambooType.DEPLOYMENT;
        bambooKeyType.parentKey = parts[0];
      } else if (parts.length == 2) {
        bambooKeyType.type = BambooType.ENVIRONMENT;
        bambooKeyType.parentKey = parts[0];
        bambooKeyType.childKey = parts[1];
      } else {
        return null;
      }
    } else {
      // Otherwise "PROJ" is a PROJECT, and "PROJ-PLAN" is a PLAN with parent PROJ and child PLAN.
      if (parts.length == 1) {
        bambooKeyType.type = BambooType.PROJECT;
        bambooKeyType.parentKey = parts[0];
      } else if (parts.length == 2) {
        bambooKeyType.type = BambooType.PLAN;
        bambooKeyType.parentKey = parts[0];
        bambooKeyType.childKey = parts[1];
      } else {
        return null;
      }
    }

    return bambooKeyType;
  }

  private BambooKeyType() {
  }

  public BambooType getType() {
    return type;
  }

  public String getParentKey() {
    return parentKey;
  }

  public String getChildKey() {
    return childKey;
  }
}
