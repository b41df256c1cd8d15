/*
 * Plain data holder for a setting: an int id, a name and an untyped value.
 */
package io.raldavio.ksb.models.dto.setting;

public class SettingDto {
  public int id;
  public String name;
  public Object value;
}
