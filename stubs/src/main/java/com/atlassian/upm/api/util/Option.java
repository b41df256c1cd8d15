// Stand-in for the host's Option type, with only the members the plug-in uses.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;

public final class Option<T> implements Iterable<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public T getOrElse(T other) {
        return value == null ? other : value;
    }

    @Override
    public Iterator<T> iterator() {
        return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
    }
}
