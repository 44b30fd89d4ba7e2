/*
 * Common contract for a link to the MCF, whether serial or network. Callers open the link, write
 * frames, then read with a timeout. A read of 0 means wait and try again, and -1 means the link is
 * dead and must be opened again.
 */
package com.evveno.fasofec.connecteur.transport;

/**
 * Liaison vers le MCF ; les implémentations sont échangeables.
 *
 * <p>Contrat commun : lire rend 0 au terme du délai de garde sans perte de
 * lien, -1 quand le lien meurt (câble tiré, connexion coupée), et écrire /
 * ouvrir signalent les échecs en {@link ErreurTransport} messagée en
 * français.
 */
public interface TransportMcf extends AutoCloseable {

    /** Ouvre le lien s'il ne l'est pas déjà. */
    void ouvrir() throws ErreurTransport;

    /** Écrit l'intégralité de la trame. */
    void ecrire(byte[] octets) throws ErreurTransport;

    /**
     * Lit des octets, bloque au plus {@code delaiMs}.
     *
     * @return octets lus (≥ 1), {@code 0} si rien au terme du délai, ou -1 si
     *         le lien est mort.
     */
    int lire(byte[] tampon, int delaiMs) throws ErreurTransport;

    /**
     * False once the link has died or been closed.
     */
    boolean ouvert();

    /** Description lisible de la cible, pour les états du connecteur. */
    String description();

    /** Ferme le lien ; sans effet s'il est déjà fermé. */
    @Override
    void close();
}
