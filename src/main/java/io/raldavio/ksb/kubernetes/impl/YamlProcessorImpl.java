package io.raldavio.ksb.kubernetes.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.kubernetes.YamlProcessor;
import io.raldavio.ksb.kubernetes.models.YamlProcessResult;
import io.raldavio.ksb.kubernetes.models.YamlValidationResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Validates, wraps and merges the pod spec fragments of instances (their node assignment). Only
 * plain YAML types are read, and every fragment must be a mapping at its top level.
 */
@BambooComponent("yamlProcessor")
public class YamlProcessorImpl implements YamlProcessor {
    private static final String SPEC = "spec";
    private static final String NOT_A_MAPPING = "The YAML must be a mapping of keys to values";

    @Override
    public YamlValidationResult isValid(final String yaml) {
        try {
            if (!(load(yaml) instanceof Map)) {
                return YamlValidationResult.forInvalid(NOT_A_MAPPING);
            }
        } catch (final YAMLException ex) {
            return YamlValidationResult.forInvalid(ex.getMessage());
        }

        return YamlValidationResult.forValid();
    }

    /**
     * A fragment whose only top-level key is "spec" comes back unchanged; any other mapping comes
     * back nested under "spec".
     */
    @Override
    public YamlProcessResult ensureSpecWrapped(final String yaml) {
        final Object fragment;
        try {
            fragment = load(yaml);
        } catch (final YAMLException ex) {
            return YamlProcessResult.forFailure(ex.getMessage());
        }

        if (!(fragment instanceof Map)) {
            return YamlProcessResult.forFailure(NOT_A_MAPPING);
        }

        final Map<?, ?> map = (Map<?, ?>) fragment;
        if (map.size() == 1 && map.containsKey(SPEC)) {
            return YamlProcessResult.forSuccess(yaml);
        }

        final Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put(SPEC, map);
        return YamlProcessResult.forSuccess(dump(wrapped));
    }

    /**
     * Lays the fragment over the base: mappings merge key by key at every depth, and any other
     * value of the fragment, such as a scalar or a list, replaces the base's value.
     */
    @Override
    public YamlProcessResult merge(final String baseYaml, final String fragmentYaml) {
        final Object base;
        final Object fragment;
        try {
            base = load(baseYaml);
            fragment = load(fragmentYaml);
        } catch (final YAMLException ex) {
            return YamlProcessResult.forFailure(ex.getMessage());
        }

        if (!(base instanceof Map) || !(fragment instanceof Map)) {
            return YamlProcessResult.forFailure(NOT_A_MAPPING);
        }

        return YamlProcessResult.forSuccess(dump(mergeValues(base, fragment)));
    }

    @SuppressWarnings("unchecked")
    private Object mergeValues(final Object base, final Object overlay) {
        if (!(base instanceof Map) || !(overlay instanceof Map)) {
            return overlay;
        }

        final Map<Object, Object> merged = new LinkedHashMap<>((Map<Object, Object>) base);
        for (final Map.Entry<Object, Object> entry : ((Map<Object, Object>) overlay).entrySet()) {
            merged.put(entry.getKey(), mergeValues(merged.get(entry.getKey()), entry.getValue()));
        }
        return merged;
    }

    private Object load(final String yaml) {
        return new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
    }

    private String dump(final Object value) {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(value);
    }
}
