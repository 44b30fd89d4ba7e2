/*
 * Blocking serial port contract that TransportSerie relies on. The real port and the in-memory
 * double both follow the same read results: bytes read, 0 on timeout, -1 at end of stream.
 */
package com.evveno.fasofec.connecteur.transport;

/**
 * Abstraction d'un port série bloquant, calquée sur {@code SerialPort} de
 * jSerialComm. Permet de tester le transport {@link TransportSerie} sans
 * matériel réel : en production, {@link PortJSerialComm} l'implémente.
 */
public interface PortSerie {

    /** Ouvre le port selon les paramètres. */
    void ouvrir(LiaisonSerie liaison) throws ErreurTransport;

    /**
     * Lit jusqu'à {@code tampon.length} octets, bloque au plus {@code delaiMs}.
     *
     * @return octets lus (≥ 1), {@code 0} si rien au terme du délai, ou -1 si
     *         le flux est terminé (port perdu, câble tiré).
     */
    int lire(byte[] tampon, int delaiMs) throws ErreurTransport;

    /** Écrit l'intégralité de la trame. */
    void ecrire(byte[] octets) throws ErreurTransport;

    /**
     * Reports whether the port can still be used; a lost port reports false.
     */
    boolean ouvert();

    /** Ferme le port ; sans effet s'il est déjà fermé. */
    void fermer();
}
