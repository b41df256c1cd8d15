package io.raldavio.ksb.kubernetes.models;

/**
 * Built through the factories, the error message is null exactly when the YAML is valid.
 */
public class YamlValidationResult {
    private final boolean isValid;
    private final String errorMessage;

    public static YamlValidationResult forValid() {
        return new YamlValidationResult(true, null);
    }

    public static YamlValidationResult forInvalid(String errorMessage) {
        return new YamlValidationResult(false, errorMessage);
    }

    public YamlValidationResult(boolean isValid, String errorMessage) {
        this.isValid = isValid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
