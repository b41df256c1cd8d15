package io.raldavio.ksb.services;

import java.time.Instant;

/**
 * Source of the current time in UTC, as an Instant or as epoch milliseconds.
 */
public interface TimeKeeper {
    /**
     * Gets the current date and time as UTC
     */
    Instant utcNow();

    /**
     * Gets the current date and time as UTC milliseconds epoch value
     */
    long utcNowMs();
}
