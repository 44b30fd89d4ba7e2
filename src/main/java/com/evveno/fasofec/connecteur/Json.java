/*
 * Holds the one Jackson mapper that the platform channel and the simulated MCF share, so that
 * every record is read and written the same way on both sides of a link.
 */
package com.evveno.fasofec.connecteur;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Le mappeur JSON du connecteur.
 */
public final class Json {

    /**
     * Mappeur partagé. Un champ numérique absent ou nul vaut zéro, comme un {@code delaiSecondes}
     * que la plateforme laisse vide.
     */
    public static final JsonMapper MAPPEUR = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .build();

    private Json() {
    }
}
