/*
 * Looks up text by key, with an overload that takes extra arguments.
 */
package io.raldavio.ksb.services;

public interface Translator {
    String get(final String key);

    String get(final String key, final Object... args);
}
