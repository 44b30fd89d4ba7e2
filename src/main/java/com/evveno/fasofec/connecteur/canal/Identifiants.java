/*
 * The pairing credentials: the platform address, the connector's token and its name. A value that
 * cannot serve, such as a missing token, is refused when the record is built.
 */
package com.evveno.fasofec.connecteur.canal;

import java.net.URI;

/**
 * Identifiants du connecteur obtenus à l'appairage.
 *
 * @param plateforme adresse de la plateforme
 * @param jeton      jeton de connexion
 * @param nom        nom du connecteur
 */
public record Identifiants(URI plateforme, String jeton, String nom) {

    public Identifiants {
        if (plateforme == null || plateforme.getHost() == null) {
            throw new IllegalArgumentException("Adresse de la plateforme absente.");
        }
        if (jeton == null || jeton.isBlank()) {
            throw new IllegalArgumentException("Jeton du connecteur absent.");
        }
        if (nom == null) {
            throw new IllegalArgumentException("Nom du connecteur absent.");
        }
    }
}
