/*
 * Non-instantiable holder of the mention attached to simulated responses.
 */
package com.evveno.fasofec.connecteur.mcf;

/**
 * Constantes du connecteur simulé.
 */
public final class Simulation {

    /** Mention portée par les éléments simulés. */
    public static final String MENTION = "SIMULÉ — non conforme";

    private Simulation() {
    }
}
