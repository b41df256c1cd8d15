/*
 * Builds a setting from a DbSetting or from raw fields, with its value typed by SettingType.
 * create parses the stored text into a String, Boolean, Integer or Float, and setValue converts
 * later updates the same way. createNew passes id 0.
 */
package io.raldavio.ksb.models.domain.setting;

import io.raldavio.ksb.models.database.DbSetting;

import org.apache.commons.lang.NotImplementedException;

public class Setting {

  public static Setting create(DbSetting dbSetting) {
    return create(dbSetting.getID(), dbSetting.getName(), dbSetting.getScope(), dbSetting.getType(), dbSetting.getValue());
  }

  public static Setting createNew(String name, String scope, String type, String value) {
    return create(0, name, scope, type, value);
  }

  public static Setting create(int id, String name, String scope, String type, String value) {
    Setting setting = new Setting();
    setting.id = id;
    setting.name = name;
    setting.scope = scope;
    // An unknown type key throws NotImplementedException before any value is parsed.
    setting.type = SettingType.fromKey(type);

    switch (setting.type) {
      case STRING:
        setting.value = value;
        break;
      case BOOLEAN:
        // Boolean.valueOf gives true only for "true" in any letter case and false for anything
        // else, including null. The Integer and Float branches instead throw on text that is not a
        // number, e.g. "12a".
        setting.value = Boolean.valueOf(value);
        break;
      case INTEGER:
        setting.value = Integer.valueOf(value);
        break;
      case FLOAT:
        setting.value = Float.valueOf(value);
        break;
      default:
        throw new NotImplementedException();
    }

    return setting;
  }

  private int id;
  private String name;
  private String scope;
  private SettingType type;
  private Object value;

  private Setting() {

  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getScope() {
    return this.scope;
  }

  public SettingType getType() {
    return this.type;
  }

  public Object getValue() {
    return this.value;
  }

  /**
   * Converts through toString, so any object whose text parses is accepted, e.g. the Integer 1 on
   * a BOOLEAN setting becomes false. STRING settings store the object unchanged, and null throws
   * NullPointerException for the other three types.
   */
  public void setValue(Object value) {
    switch (getType()) {
      case STRING:
        this.value = value;
        break;
      case BOOLEAN:
        this.value = Boolean.valueOf(value.toString());
        break;
      case INTEGER:
        this.value = Integer.valueOf(value.toString());
        break;
      case FLOAT:
        this.value = Float.valueOf(value.toString());
        break;
      default:
        throw new NotImplementedException();
    }
  }
}
