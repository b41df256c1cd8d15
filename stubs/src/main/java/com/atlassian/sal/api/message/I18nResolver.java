// Stand-in for the host's I18nResolver type, with only the members the plug-in uses.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
