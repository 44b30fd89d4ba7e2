/*
 * Lists the four MCF states, each paired with a French label that libelle() returns for display.
 */
package com.evveno.fasofec.connecteur.mcf;

/**
 * État du MCF.
 * {@link #ACTIF} est le seul état autorisant la certification.
 */
public enum EtatMcf {
    NON_ACTIVE("non activé"),
    ACTIF("actif"),
    BLOQUE("bloqué"),
    DESACTIVE("désactivé");

    private final String libelle;

    EtatMcf(String libelle) {
        this.libelle = libelle;
    }

    public String libelle() {
        return libelle;
    }
}
