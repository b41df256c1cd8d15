/*
 * Lists the value types a Setting can hold, each with the lowercase key that Setting.create passes
 * to fromKey to choose how stored text is parsed.
 */
package io.raldavio.ksb.models.domain.setting;

import org.apache.commons.lang.NotImplementedException;

public enum SettingType {

  STRING("string"),
  BOOLEAN("boolean"),
  INTEGER("integer"),
  FLOAT("float");

  private final String key;

  SettingType(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  public static SettingType fromKey(String key) {
    // There is no null check here, so null gives a NullPointerException from the switch rather
    // than NotImplementedException.
    switch (key) {
      case "string":
        return STRING;
      case "boolean":
        return BOOLEAN;
      case "integer":
        return INTEGER;
      case "float":
        return FLOAT;
      default:
        throw new NotImplementedException();
    }
  }
}
