/*
 * Resolves plugin message keys through the host's I18nResolver after prefixing them with the
 * plugin namespace. It can also fill the resolved text's format placeholders from arguments.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.message.I18nResolver;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.services.Translator;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("translator")
public class TranslatorImpl
    implements Translator
{
    private final I18nResolver i18n;

    @Autowired
    public TranslatorImpl(
        @BambooImport final I18nResolver i18n)
    {
        this.i18n = i18n;
    }

    public String get(final String key){
        // Keys get the plugin prefix, e.g. "error.invalid_value" becomes
        // "io.raldavio.ksb.error.invalid_value".
        return i18n.getText(String.format("%s.%s", Constants.NAMESPACE, key));
    }

    /**
     * Resolves the text first and then applies String.format, so placeholders use format syntax.
     * For example, a text of "Took %d min" with the argument 5 gives "Took 5 min".
     */
    public String get(final String key, final Object... args){
        final String translation = get(key);
        return String.format(translation, args);
    }
}
