/*
 * Immutable result of processing YAML: on success it holds the YAML and a null error message, and
 * on failure it holds the message and null YAML.
 */
package io.raldavio.ksb.kubernetes.models;

public class YamlProcessResult {
    private final boolean isSuccess;
    private final String yaml;
    private final String errorMessage;

    public static YamlProcessResult forSuccess(String yaml) {
        return new YamlProcessResult(true, yaml, null);
    }

    public static YamlProcessResult forFailure(String errorMessage) {
        return new YamlProcessResult(false, null, errorMessage);
    }


    /**
     * The public constructor does not enforce the pairing the factories keep, so callers using it
     * directly can build any combination of flag, YAML and message.
     */
    public YamlProcessResult(boolean isSuccess, String yaml, String errorMessage) {
        this.isSuccess = isSuccess;
        this.yaml = yaml;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getYaml() {
        return yaml;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
