/*
 * Exception raised by every Canal call, carrying a Nature that classifies the failure and the HTTP
 * status behind it.
 */
package com.evveno.fasofec.connecteur.canal;

/** Échec d'un appel au canal relevé/résultat. */
public class ErreurCanal extends Exception {

    private static final long serialVersionUID = 1L;

    /** Nature de l'échec. */
    public enum Nature {
        /** Connecteur non autorisé (401) : jeton refusé par la plateforme. */
        NON_AUTORISE,
        /** Plateforme injoignable, en erreur ou réponse illisible. */
        INDISPONIBLE,
        /** Requête rejetée par la plateforme. */
        REFUSEE
    }

    private final Nature nature;
    /**
     * 0 when no response arrived (I/O failure or interruption); 200 when the response came back
     * but its body could not be read.
     */
    private final int statut;

    public ErreurCanal(Nature nature, int statut, String message) {
        super(message);
        this.nature = nature;
        this.statut = statut;
    }

    public Nature nature() {
        return nature;
    }

    public int statut() {
        return statut;
    }
}
