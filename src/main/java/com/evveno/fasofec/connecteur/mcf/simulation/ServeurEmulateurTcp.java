/*
 * Runs an `EmulateurMcf` behind a TCP listener on its own daemon thread. That thread accepts one
 * client, hands its streams to `emulateur.servir` until the call returns or fails, then accepts
 * the next one. `close` stops the listener, closes the current client so a blocked `servir`
 * returns, and interrupts the thread.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;

/**
 * Exerce l'{@link EmulateurMcf} derrière un serveur TCP : une connexion
 * servie à la fois, et tant que le serveur reste ouvert, la connexion
 * suivante est acceptée à la reconnexion du client.
 */
public final class ServeurEmulateurTcp implements AutoCloseable {

    private final EmulateurMcf emulateur;
    private final ServerSocket ecoute;
    private final Thread fil;
    /**
     * Volatile because the serving thread sets it and `close`, on another thread, reads it.
     */
    private volatile Socket connexion;

    /**
     * @param adresse adresse d'écoute
     * @param port    port ; 0 pour qu'il soit choisi au libre
     */
    public ServeurEmulateurTcp(final EmulateurMcf emulateur,
                               final InetAddress adresse,
                               final int port) throws IOException {
        this.emulateur = Objects.requireNonNull(emulateur, "emulateur");
        // Backlog of 10 pending connections; with port 0 the system chooses a free port, which
        // `port()` then reports.
        this.ecoute = new ServerSocket(port, 10, adresse);
        // Daemon thread, so a listener that is never closed does not keep the JVM running.
        this.fil = Thread.ofPlatform().daemon().name("mcf-simule-tcp").start(this::servir);
    }

    public int port() {
        return this.ecoute.getLocalPort();
    }

    private void servir() {
        while (!this.ecoute.isClosed()) {
            // Try-with-resources closes the client once `servir` ends; after `close`, `accept`
            // throws and the loop test then sees the listener closed and stops.
            try (Socket client = this.ecoute.accept()) {
                this.connexion = client;
                // A `close` that ran between `accept` and the line above did not see this client:
                // the listener is then closed, and the client is closed here without being served.
                if (!this.ecoute.isClosed()) {
                    this.emulateur.servir(client.getInputStream(), client.getOutputStream());
                }
            } catch (final IOException erreur) {
                // connexion rompue ou fermeture : on attend la prochaine
            } finally {
                this.connexion = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the listener first means that when the current client ends, the loop stops
        // instead of waiting for another client.
        this.ecoute.close();
        final Socket courante = this.connexion;
        if (courante != null) {
            courante.close();
        }
        this.fil.interrupt();
    }
}
