/*
 * In-memory pipe for tests. Each byte is queued as an int from 0 to 255, and the end mark sits in
 * the same queue. A read waits only for its first byte, then takes whatever else is already
 * queued. The stream views wrap the same queue, with blocking reads and immediate writes.
 */
package com.evveno.fasofec.connecteur.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tuyau en mémoire entre le transport et une doublure de MCF :
 * octets écrits d'un côté, disponibles en lecture de l'autre. Une lecture
 * bloquée au-delà du délai rend 0 (au sens du contrat {@link TransportMcf}) ;
 * après {@link #fermer} les octets restants se drainent, puis -1.
 */
public final class TuyauMemoire {

    /**
     * The end mark is -1, which a stored byte can never equal, since bytes are stored masked to
     * 0..255.
     */
    private static final int FIN = -1;

    private final LinkedBlockingQueue<Integer> octets = new LinkedBlockingQueue<>();
    private volatile boolean ferme;

    /** Pousse des octets vers le lecteur. */
    public void ecrire(byte[] donnees) throws IOException {
        if (ferme) {
            throw new IOException("Tuyau fermé");
        }
        for (byte octet : donnees) {
            // Masking keeps bytes apart from the end mark: byte 0xFF, which is -1 as a signed
            // byte, is stored as 255.
            octets.add(octet & 0xFF);
        }
    }

    /**
     * Lit des octets, bloque au plus {@code delaiMs}.
     *
     * @return octets lus (≥ 1), {@code 0} si rien au terme du délai, ou -1
     *         une fois le tuyau fermé et drainé.
     */
    public int lire(byte[] tampon, int delaiMs) {
        Integer premier;
        try {
            // Only the first byte is awaited, and a zero or negative delay is raised to 1 ms.
            premier = octets.poll(Math.max(1, delaiMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and the call reports a timeout.
            return 0;
        }
        if (premier == null) {
            // Nothing arrived: -1 if the pipe is closed, otherwise 0.
            return ferme ? -1 : 0;
        }
        if (premier == FIN) {
            // Réarmer la fin pour les lectures suivantes.
            octets.add(FIN);
            return -1;
        }
        int lus = 0;
        tampon[lus++] = (byte) (int) premier;
        Integer suivant;
        // Drains without waiting and stops before the end mark. For example, with 0x41, 0x42 and
        // the end mark queued and an 8-byte buffer, this call returns 2 and the next returns -1.
        while (lus < tampon.length
                && (suivant = octets.peek()) != null
                && suivant != FIN) {
            octets.poll();
            tampon[lus++] = (byte) (int) suivant;
        }
        return lus;
    }

    /** Ferme le tuyau : les lectures en attente se terminent sur -1. */
    public void fermer() {
        // The flag is set before the mark is queued, so a reader that times out still sees the
        // pipe as closed.
        ferme = true;
        octets.add(FIN);
    }

    /** Vide les octets en attente, en gardant la marque de fin. */
    public void vider() {
        // The end mark survives, so a closed pipe still ends with -1.
        octets.removeIf(octet -> octet != FIN);
    }

    /** Vue InputStream du tuyau (lecture bloquante). */
    public InputStream entree() {
        return new InputStream() {
            @Override
            public int read() {
                try {
                    // Waits with no time limit, unlike lire.
                    Integer octet = octets.take();
                    if (octet == FIN) {
                        // The end mark is put back so later reads also return -1.
                        octets.add(FIN);
                        return -1;
                    }
                    return octet;
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        };
    }

    /** Vue OutputStream du tuyau (écriture immédiate). */
    public OutputStream sortie() {
        return new OutputStream() {
            @Override
            public void write(int octet) throws IOException {
                TuyauMemoire.this.ecrire(new byte[] {(byte) octet});
            }

            @Override
            public void write(byte[] donnees, int debut, int longueur) throws IOException {
                // Only the requested slice is copied, because ecrire sends the whole array it is
                // given.
                byte[] copie = new byte[longueur];
                System.arraycopy(donnees, debut, copie, 0, longueur);
                TuyauMemoire.this.ecrire(copie);
            }
        };
    }
}
