/*
 * Adapts a PortSerie to the TransportMcf contract, using fixed link settings. Writing opens the
 * port on demand, but reading never does. Whenever a read or write fails or hits end of stream,
 * the port is closed, so later calls see a closed link.
 */
package com.evveno.fasofec.connecteur.transport;

import java.util.Objects;

/**
 * Transport série vers le MCF : adaptateur de {@link PortSerie}. En
 * production l'implémentation est {@link PortJSerialComm} (jSerialComm) ;
 * les tests lui injectent une doublure en mémoire.
 */
public final class TransportSerie implements TransportMcf {

    private final LiaisonSerie liaison;
    private final PortSerie port;

    public TransportSerie(LiaisonSerie liaison, PortSerie port) {
        this.liaison = Objects.requireNonNull(liaison, "liaison");
        this.port = Objects.requireNonNull(port, "port");
    }

    /** Transport de production adossé au vrai port série du poste. */
    public static TransportSerie jSerialComm(LiaisonSerie liaison) {
        return new TransportSerie(liaison, new PortJSerialComm());
    }

    public LiaisonSerie liaison() {
        return liaison;
    }

    @Override
    public synchronized void ouvrir() throws ErreurTransport {
        // The port is opened only when it reports closed, so repeated calls leave an open port
        // alone.
        if (!port.ouvert()) {
            port.ouvrir(liaison);
        }
    }

    @Override
    public synchronized void ecrire(byte[] octets) throws ErreurTransport {
        // Opening here lets a write recover after an earlier loss.
        ouvrir();
        try {
            port.ecrire(octets);
        } catch (ErreurTransport perte) {
            // The port is closed before the error is thrown again, so the next write reopens it.
            port.fermer();
            throw perte;
        }
    }

    @Override
    public synchronized int lire(byte[] tampon, int delaiMs) throws ErreurTransport {
        // A port that was lost, for example when the cable is pulled, is closed here so its state
        // stays consistent. Reading never reopens it.
        if (!port.ouvert()) {
            port.fermer();
            return -1;
        }
        int lus;
        try {
            // A zero or negative delay is passed on as 1 ms.
            lus = port.lire(tampon, Math.max(1, delaiMs));
        } catch (ErreurTransport perte) {
            port.fermer();
            throw perte;
        }
        if (lus < 0) {
            // Flux terminé (port perdu) : fermer, toute lecture future rendra
            // -1 sans rien relire.
            port.fermer();
        }
        return lus;
    }

    @Override
    public synchronized boolean ouvert() {
        return port.ouvert();
    }

    @Override
    public String description() {
        return liaison.description();
    }

    @Override
    public synchronized void close() {
        port.fermer();
    }
}
