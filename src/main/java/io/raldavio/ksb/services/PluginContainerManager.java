/*
 * Fetches components by identifier and type, and autowires given objects.
 */
package io.raldavio.ksb.services;

public interface PluginContainerManager {
    <T> T getComponent(final String identifier, final Class<T> requiredType);
    void autowireComponent(final Object component);
}
