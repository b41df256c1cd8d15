/*
 * Serves instance-scoped plugin settings stored through the repository, and checks edited values
 * before they are saved. Each read first seeds a setting with its default when no row with that
 * name and instance scope exists, so later reads see either the default or a stored value.
 * getInstanceSettingDtos seeds all three settings, loads every row and maps each one to a DTO,
 * while each typed getter seeds and reads a single setting. validate sends each DTO, by its name,
 * to a per-setting check that appends a translated invalid-value error.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.domain.setting.Setting;
import io.raldavio.ksb.models.domain.setting.SettingType;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.setting.SettingDto;
import io.raldavio.ksb.repositories.SettingRepository;
import io.raldavio.ksb.services.Mapper;
import io.raldavio.ksb.services.SettingService;
import io.raldavio.ksb.services.Translator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("settingService")
public class SettingServiceImpl
    implements SettingService
{
    private final SettingRepository settingRepository;
    private final Translator translator;
    private final Mapper mapper;

    @Autowired
    public SettingServiceImpl(
            final SettingRepository settingRepository,
            final Translator translator,
            final Mapper mapper)
    {
        this.settingRepository = settingRepository;
        this.translator = translator;
        this.mapper = mapper;
    }

    /**
     * Because every setting is seeded first, the returned list holds the three known settings even
     * on an empty store, plus any other rows that getAll returns.
     */
    public List<SettingDto> getInstanceSettingDtos() {
        ensureSeeded();
        final List<Setting> settings = settingRepository.getAll();
        return mapAll(settings);
    }

    /**
     * Seeding before the lookup puts a row with this name and instance scope in place, so the
     * lookup does not come back empty on first use.
     */
    public int instanceIdleTimeInMin() {
        ensureInstanceIdleTimeInMinSeeded();
        final Setting instanceIdleTimeInMin =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_IDLE_TIME_MIN, Constants.SETTING_SCOPE_INSTANCE);
        return (int) instanceIdleTimeInMin.getValue();
    }

    /**
     * Follows the same seed-then-read sequence as the idle time, here for the grace period.
     */
    public int instanceGracePeriodInMin() {
        ensureInstanceGracePeriodInMinSeeded();
        final Setting instanceGracePeriodInMin =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN, Constants.SETTING_SCOPE_INSTANCE);
        return (int) instanceGracePeriodInMin.getValue();
    }

    /**
     * The seeded default for this setting carries the STRING type, unlike the two integer
     * settings, so its value is read back as a String.
     */
    public String instanceAutoStartMode() {
        ensureInstanceAutoStartModeSeeded();
        final Setting instanceAutoStartMode =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_AUTO_START_MODE, Constants.SETTING_SCOPE_INSTANCE);
        return (String) instanceAutoStartMode.getValue();
    }

    /**
     * Validates all settings and returns all validation errors.
     * @param settings The settings to validate.
     * @return A list of validation errors. An empty list will be returned if no validation errors occurred.
     */
    public List<FieldErrorDto> validate(final List<SettingDto> settings){
        // Every DTO is checked and errors accumulate instead of stopping at the first one. For
        // example, an idle time of "abc" plus an out-of-range grace period yields two errors, and
        // an empty input list yields an empty result.
        final List<FieldErrorDto> errors = new ArrayList<>();
        for(final SettingDto setting : settings){
            switch(setting.name){
                case Constants.SETTING_INSTANCE_IDLE_TIME_MIN:
                    validateInstanceIdleTimeInMin(setting, errors);
                    break;
                case Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN:
                    validateInstanceGracePeriodInMin(setting, errors);
                    break;
                case Constants.SETTING_INSTANCE_AUTO_START_MODE:
                    validateInstanceAutoStartMode(setting, errors);
                    break;
                // A name outside the three known settings aborts the whole validation with an
                // exception instead of adding a field error.
                default:
                    throw new NotImplementedException();
            }
        }
        return errors;
    }

    /**
     * Seeds the three settings in a fixed order. Each step adds its row only when the lookup finds
     * none, so repeated calls add nothing new.
     */
    private void ensureSeeded(){
        ensureInstanceIdleTimeInMinSeeded();
        ensureInstanceGracePeriodInMinSeeded();
        ensureInstanceAutoStartModeSeeded();
    }

    private void ensureInstanceIdleTimeInMinSeeded(){
        Setting instanceIdleTimeSetting =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_IDLE_TIME_MIN, Constants.SETTING_SCOPE_INSTANCE);
        if(instanceIdleTimeSetting == null){
            // The default integer is passed as its decimal string, together with the INTEGER type
            // key.
            instanceIdleTimeSetting =
                Setting.createNew(
                    Constants.SETTING_INSTANCE_IDLE_TIME_MIN,
                    Constants.SETTING_SCOPE_INSTANCE,
                    SettingType.INTEGER.getKey(),
                    Integer.toString(Constants.DEFAULT_INSTANCE_IDLE_TIME_MIN));
            settingRepository.add(instanceIdleTimeSetting);
        }
    }

    private void validateInstanceIdleTimeInMin(final SettingDto setting, final List<FieldErrorDto> errors){
        try {
            // The value is parsed from its string form, so a DTO holding either the number 15 or
            // the text "15" parses. Text such as "abc" or "1.5" throws and lands in the catch
            // below.
            final int value = Integer.parseInt(setting.value.toString());
            // Both bounds are inclusive: a value equal to MIN or MAX is accepted, and one below or
            // above adds a single error.
            if(value < Constants.MIN_INSTANCE_IDLE_TIME_MIN || value > Constants.MAX_INSTANCE_IDLE_TIME_MIN){
                errors.add(invalidValueError(Constants.SETTING_INSTANCE_IDLE_TIME_MIN));
            }
        } catch(NumberFormatException ex) {
            errors.add(invalidValueError(Constants.SETTING_INSTANCE_IDLE_TIME_MIN));
        }
    }

    private void ensureInstanceGracePeriodInMinSeeded(){
        Setting instanceGracePeriodSetting =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN, Constants.SETTING_SCOPE_INSTANCE);
        if(instanceGracePeriodSetting == null){
            instanceGracePeriodSetting =
                Setting.createNew(
                    Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN,
                    Constants.SETTING_SCOPE_INSTANCE,
                    SettingType.INTEGER.getKey(),
                    Integer.toString(Constants.DEFAULT_INSTANCE_GRACE_PERIOD_MIN));
            settingRepository.add(instanceGracePeriodSetting);
        }
    }

    /**
     * Uses the same parse-then-range check as the idle time, with the grace period's own MIN and
     * MAX bounds.
     */
    private void validateInstanceGracePeriodInMin(final SettingDto setting, final List<FieldErrorDto> errors){
        try {
            final int value = Integer.parseInt(setting.value.toString());
            if(value < Constants.MIN_INSTANCE_GRACE_PERIOD_MIN || value > Constants.MAX_INSTANCE_GRACE_PERIOD_MIN){
                errors.add(invalidValueError(Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN));
            }
        } catch(NumberFormatException ex) {
            errors.add(invalidValueError(Constants.SETTING_INSTANCE_GRACE_PERIOD_MIN));
        }
    }

    private void ensureInstanceAutoStartModeSeeded(){
        Setting instanceAutoStartMode =
            settingRepository.getByNameAndScope(Constants.SETTING_INSTANCE_AUTO_START_MODE, Constants.SETTING_SCOPE_INSTANCE);
        if(instanceAutoStartMode == null){
            instanceAutoStartMode =
                Setting.createNew(
                    Constants.SETTING_INSTANCE_AUTO_START_MODE,
                    Constants.SETTING_SCOPE_INSTANCE,
                    SettingType.STRING.getKey(),
                    Constants.DEFAULT_INSTANCE_AUTO_START_MODE);
            settingRepository.add(instanceAutoStartMode);
        }
    }

    private void validateInstanceAutoStartMode(final SettingDto setting, final List<FieldErrorDto> errors){
        // The value is compared with equals against the two allowed mode constants. A String must
        // match one of them exactly, including case, and a value of another type such as a number
        // does not match.
        if(setting.value.equals(Constants.INSTANCE_AUTO_START_MODE_CONSERVATIVE) || setting.value.equals(Constants.INSTANCE_AUTO_START_MODE_AGGRESSIVE)){
            // value is good
        } else {
            errors.add(invalidValueError(Constants.SETTING_INSTANCE_AUTO_START_MODE));
        }
    }

    /**
     * The message key is prefixed by the translator, giving
     * "io.raldavio.ksb.error.invalid_value".
     */
    private FieldErrorDto invalidValueError(final String field){
        // Each error pairs the setting name, used as the field, with the same translated message,
        // so callers tell errors apart by field.
        return new FieldErrorDto(
            field,
            translator.get("error.invalid_value"));
    }

    /**
     * Converts each entity with the injected Mapper, keeping the repository's order; an empty list
     * yields an empty list.
     */
    private List<SettingDto> mapAll(final List<Setting> settings){
        final List<SettingDto> settingDtos = new ArrayList<>();
        for(final Setting setting : settings){
            final SettingDto settingDto = mapper.map(setting, SettingDto.class);
            settingDtos.add(settingDto);
        }
        return settingDtos;
    }
}
