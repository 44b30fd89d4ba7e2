/*
 * Checked exception for failures on the link to the MCF; its message is meant to be shown as is in
 * the portal.
 */
package com.evveno.fasofec.connecteur.transport;

/** Erreur de la liaison avec le MCF, exprimée en français clair pour le portail. */
public class ErreurTransport extends Exception {

    private static final long serialVersionUID = 1L;

    public ErreurTransport(String message) {
        super(message);
    }

    public ErreurTransport(String message, Throwable cause) {
        super(message, cause);
    }
}
