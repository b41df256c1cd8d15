/*
 * Lifecycle control for scheduled jobs: register, unregister, start and stop.
 */
package io.raldavio.ksb.services;

public interface JobScheduler {
    void register();

    void unregister();

    void start();

    void stop();
}
