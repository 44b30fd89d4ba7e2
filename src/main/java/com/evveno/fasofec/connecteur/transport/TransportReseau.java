/*
 * Raw TCP link to the MCF. The socket and its two streams are set together when the connection
 * opens and cleared together on close. Writing opens the link on demand, but reading never does.
 * Any input/output failure closes the socket, so the next ouvrir or ecrire starts a fresh
 * connection.
 */
package com.evveno.fasofec.connecteur.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;

/**
 * Transport TCP brut vers le MCF.
 */
public final class TransportReseau implements TransportMcf {

    /** Délai d'établissement de la connexion TCP. */
    private static final int DELAI_CONNEXION_MS = 3000;

    private final LiaisonReseau liaison;
    private Socket socket;
    private InputStream entree;
    private OutputStream sortie;

    public TransportReseau(LiaisonReseau liaison) {
        this.liaison = Objects.requireNonNull(liaison, "liaison");
    }

    @Override
    public synchronized void ouvrir() throws ErreurTransport {
        // Calling ouvrir on a live connection does nothing.
        if (ouvert()) {
            return;
        }
        // The fields are assigned only once the connection and both streams are ready, so a
        // failure leaves the link closed.
        Socket nouvelle = new Socket();
        try {
            nouvelle.connect(new InetSocketAddress(liaison.hote(), liaison.port()), DELAI_CONNEXION_MS);
            // Turns off Nagle's algorithm, so short frames leave at once instead of waiting to be
            // grouped.
            nouvelle.setTcpNoDelay(true);
            entree = nouvelle.getInputStream();
            sortie = nouvelle.getOutputStream();
            socket = nouvelle;
        } catch (IOException echec) {
            // A socket that failed part-way is closed before the error is raised.
            fermerSilencieusement(nouvelle);
            throw new ErreurTransport("MCF injoignable à " + liaison.description()
                    + " : vérifiez qu'il est allumé, relié au réseau local, et son adresse.", echec);
        }
    }

    @Override
    public synchronized void ecrire(byte[] octets) throws ErreurTransport {
        // A write after a loss reconnects here.
        ouvrir();
        try {
            sortie.write(octets);
            sortie.flush();
        } catch (IOException perte) {
            // Closing on failure lets the next write reconnect instead of reusing a broken socket.
            close();
            throw new ErreurTransport("Liaison réseau avec le MCF perdue ("
                    + liaison.description() + ").", perte);
        }
    }

    @Override
    public synchronized int lire(byte[] tampon, int delaiMs) throws ErreurTransport {
        // A closed link reads as dead; a read never reconnects.
        if (!ouvert()) {
            return -1;
        }
        try {
            // A socket timeout of 0 would block forever, so the delay is raised to at least 1 ms.
            socket.setSoTimeout(Math.max(1, delaiMs));
            int lus = entree.read(tampon);
            // End of stream means the MCF closed the connection. The socket is released and -1 is
            // returned.
            if (lus < 0) {
                close();
            }
            return lus;
        } catch (SocketTimeoutException delai) {
            return 0;
        } catch (IOException perte) {
            close();
            throw new ErreurTransport("Liaison réseau avec le MCF perdue ("
                    + liaison.description() + ").", perte);
        }
    }

    @Override
    public synchronized boolean ouvert() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public String description() {
        return liaison.description();
    }

    @Override
    public synchronized void close() {
        // Safe to call when already closed, because fermerSilencieusement ignores null.
        fermerSilencieusement(socket);
        socket = null;
        entree = null;
        sortie = null;
    }

    private static void fermerSilencieusement(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // Fermeture idempotente : rien à remonter.
            }
        }
    }
}
