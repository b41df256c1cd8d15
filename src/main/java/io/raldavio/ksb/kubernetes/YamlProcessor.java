package io.raldavio.ksb.kubernetes;

import io.raldavio.ksb.kubernetes.models.YamlProcessResult;
import io.raldavio.ksb.kubernetes.models.YamlValidationResult;

/**
 * Pod templates travel as YAML strings; merge also takes a template id.
 */
public interface YamlProcessor {
    YamlValidationResult isValid(String podTemplate);

    YamlProcessResult merge(String podTemplate, String templateId);

    YamlProcessResult ensureSpecWrapped(String podTemplate);
}
