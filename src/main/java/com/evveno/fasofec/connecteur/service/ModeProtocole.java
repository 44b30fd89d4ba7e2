/*
 * Lists the ways the connector can reach the device; FabriqueProtocole switches on these values,
 * refusing OFFICIEL and building a protocol for the other three.
 */
package com.evveno.fasofec.connecteur.service;

/**
 * Comment parler au dispositif.
 *
 * <p>{@link #SIMULATION} passe par une liaison ; {@link #SIMULATION_INTEGREE}
 * simule le MCF dans le connecteur lui-même, sans liaison.
 */
public enum ModeProtocole {
    SIMULATION,
    SIMULATION_INTEGREE,
    /**
     * Le protocole de l'annexe « Protocoles MCF-SFE » v1.1 (SECEF BF ST 1.1).
     */
    FISNANO,
    /**
     * Protocole générique de la DGI ; ce mode est refusé à l'exécution. Pour un
     * MCF réel, réglez {@link #FISNANO}.
     */
    OFFICIEL
}
