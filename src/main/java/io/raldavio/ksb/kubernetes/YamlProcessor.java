package io.raldavio.ksb.kubernetes;

import io.raldavio.ksb.kubernetes.models.YamlProcessResult;
import io.raldavio.ksb.kubernetes.models.YamlValidationResult;

/**
 * Pods and their spec fragments travel as YAML strings; merge lays a fragment over a base.
 */
public interface YamlProcessor {
    YamlValidationResult isValid(String yaml);

    YamlProcessResult merge(String baseYaml, String fragmentYaml);

    YamlProcessResult ensureSpecWrapped(String yaml);
}
