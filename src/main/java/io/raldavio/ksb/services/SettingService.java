/*
 * Exposes instance settings as DTOs and as typed values: idle time and grace period in minutes,
 * and the auto-start mode. It also validates a list of setting DTOs into field errors.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.setting.SettingDto;

import java.util.List;

public interface SettingService {
    List<SettingDto> getInstanceSettingDtos();

    int instanceIdleTimeInMin();

    int instanceGracePeriodInMin();

    String instanceAutoStartMode();

    List<FieldErrorDto> validate(final List<SettingDto> dtos);
}
