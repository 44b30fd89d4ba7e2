/*
 * Parity modes, each with the one-letter code used in descriptions like 8N1.
 */
package com.evveno.fasofec.connecteur.transport;

public enum Parite {
    AUCUNE('N'),
    PAIRE('E'),
    IMPAIRE('O');

    private final char lettre;

    Parite(char lettre) {
        this.lettre = lettre;
    }

    public char lettre() {
        return lettre;
    }
}
