/*
 * Runs an EmulateurMcf on a daemon thread between two in-memory pipes and exposes the caller's end
 * as a PortSerieMemoire, so the connector can talk to a McfSimule as if over a serial port. close
 * shuts both pipes, which stops servir through an IOException, and then interrupts the thread.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import com.evveno.fasofec.connecteur.transport.PortSerieMemoire;
import com.evveno.fasofec.connecteur.transport.TuyauMemoire;

import java.io.IOException;
import java.time.Clock;

/** Un MCF simulé servi sur un fil démon, derrière un port série en mémoire. */
public final class McfSimuleEnMemoire implements AutoCloseable {

    private final TuyauMemoire versMcf = new TuyauMemoire();

    private final TuyauMemoire depuisMcf = new TuyauMemoire();

    /**
     * The port shares the two pipes that the thread serves: the emulator reads from versMcf and
     * writes to depuisMcf.
     */
    private final PortSerieMemoire port = new PortSerieMemoire(versMcf, depuisMcf);

    private final EmulateurMcf emulateur;
    private final Thread fil;

    public McfSimuleEnMemoire(ReglagesSimulation réglages, Clock horloge) {
        this.emulateur = new EmulateurMcf(new McfSimule(réglages, horloge));
        this.fil = Thread.ofPlatform()
                .daemon() // ne retient pas la terminaison du processus
                .name("mcf-simule-memoire")
                .start(() -> {
                    try {
                        emulateur.servir(versMcf.entree(), depuisMcf.sortie());
                    } catch (IOException simule) {
                        // tuyaux fermés : le service s'arrête
                    }
                });
    }

    public PortSerieMemoire port() {
        return port;
    }

    public McfSimule mcf() {
        return emulateur.mcf();
    }

    @Override
    public void close() {
        versMcf.fermer();
        depuisMcf.fermer();
        // Interrupting also cuts short any McfSimule processing delay running on this thread.
        fil.interrupt();
    }
}
