/*
 * In-memory serial port built on two pipes: one carries bytes written toward the MCF, the other
 * carries bytes read from it. Test code can pull or replug the cable at any time, and the volatile
 * flags let that change reach a reader that is blocked. ouvrir records the link settings and
 * counts each open.
 */
package com.evveno.fasofec.connecteur.transport;

import java.io.IOException;
import java.util.Objects;

/**
 * Doublure en mémoire de {@link PortJSerialComm} pour les tests : simule le
 * débranchement du câble et conserve les paramètres reçus à l'ouverture.
 */
public final class PortSerieMemoire implements PortSerie {

    private final TuyauMemoire versMcf;
    private final TuyauMemoire depuisMcf;
    private volatile boolean ouvert;
    private volatile boolean debranche;
    private volatile LiaisonSerie parametres;
    /**
     * Changed and read only under the instance lock.
     */
    private int ouvertures;

    public PortSerieMemoire(TuyauMemoire versMcf, TuyauMemoire depuisMcf) {
        this.versMcf = Objects.requireNonNull(versMcf, "versMcf");
        this.depuisMcf = Objects.requireNonNull(depuisMcf, "depuisMcf");
    }

    @Override
    public synchronized void ouvrir(LiaisonSerie liaison) throws ErreurTransport {
        // While unplugged, opening fails with the same wording as the real port.
        if (debranche) {
            throw new ErreurTransport("Port " + liaison.port()
                    + " introuvable ou occupé par un autre logiciel : vérifiez que le MCF est"
                    + " branché au poste et que le nom du port est le bon.");
        }
        parametres = liaison;
        ouvert = true;
        ouvertures++;
        // Each open drops bytes left from an earlier session. The end mark is kept, so a closed
        // pipe stays closed.
        depuisMcf.vider();
    }

    @Override
    public int lire(byte[] tampon, int delaiMs) {
        if (debranche || !ouvert) {
            return -1;
        }
        // The cable may be pulled while this read waits, so the flag is checked again and any
        // bytes read are then discarded.
        int lus = depuisMcf.lire(tampon, delaiMs);
        return debranche ? -1 : lus;
    }

    @Override
    public void ecrire(byte[] octets) throws ErreurTransport {
        if (debranche || !ouvert) {
            throw new ErreurTransport("Port série perdu : le MCF a-t-il été débranché ?");
        }
        try {
            versMcf.ecrire(octets);
        } catch (IOException perte) {
            throw new ErreurTransport("Port série perdu : le MCF a-t-il été débranché ?", perte);
        }
    }

    @Override
    public boolean ouvert() {
        return ouvert && !debranche;
    }

    @Override
    public synchronized void fermer() {
        // Only the flag changes. The pipes stay usable, and the unplugged state is left as it is.
        ouvert = false;
    }

    /** Simule un câble tiré : les lectures suivantes rendent -1. */
    public void debrancher() {
        debranche = true;
    }

    public void rebrancher() {
        debranche = false;
    }

    /** Paramètres de la dernière ouverture, pour vérifier la propagation de la liaison. */
    public LiaisonSerie parametres() {
        return parametres;
    }

    public synchronized int ouvertures() {
        return ouvertures;
    }
}
