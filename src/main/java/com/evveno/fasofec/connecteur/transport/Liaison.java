package com.evveno.fasofec.connecteur.transport;

/**
 * Paramètres de liaison vers le terminal MCF : port série ou réseau
 * (chaîne {@code hôte:port}).
 */
public sealed interface Liaison permits LiaisonSerie, LiaisonReseau {

    /** Description lisible de la liaison, affichée dans les états du connecteur. */
    String description();
}
