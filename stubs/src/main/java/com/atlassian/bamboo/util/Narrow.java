// Stand-in for the host's Narrow type, with only the members the plug-in uses.
package com.atlassian.bamboo.util;

public final class Narrow {
    private Narrow() {
    }

    /**
     * The object as the given type, or null when it is not of that type.
     */
    public static <T> T reinterpret(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
