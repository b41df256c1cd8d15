// Stand-in for the host's ErrorCollection type, with only the members the plug-in uses.
package com.atlassian.bamboo.utils.error;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
