package com.evveno.fasofec.connecteur;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** Horloge que le test avance à la main. */
public final class HorlogeReglable extends Clock {

    private Instant maintenant = Instant.parse("2026-12-01T08:00:00Z");

    @Override
    public ZoneId getZone() {
        return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
        return this;
    }

    @Override
    public Instant instant() {
        return maintenant;
    }

    public void avancer(Duration duree) {
        maintenant = maintenant.plus(duree);
    }
}
