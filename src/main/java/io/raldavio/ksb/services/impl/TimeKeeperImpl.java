/*
 * Supplies the current moment, either as an Instant or as milliseconds since the Unix epoch,
 * behind an injectable interface.
 */
package io.raldavio.ksb.services.impl;

import io.raldavio.ksb.services.TimeKeeper;

import java.time.Instant;

import org.springframework.stereotype.Component;

@Component("timeKeeper")
public class TimeKeeperImpl
    implements TimeKeeper
{
    public Instant utcNow(){
        return Instant.now();
    }

    public long utcNowMs(){
        return System.currentTimeMillis();
    }
}
