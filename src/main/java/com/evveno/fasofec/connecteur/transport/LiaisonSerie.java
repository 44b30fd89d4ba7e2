/*
 * Validates serial link settings when the record is built and describes them in the usual short
 * notation. parDefaut builds the nominal profile, and conformeNoteSecef tells whether given
 * settings match it exactly.
 */
package com.evveno.fasofec.connecteur.transport;

import java.util.List;
import java.util.Objects;

/**
 * Paramètres de port série vers le MCF.
 *
 * <p>Le profil nominal est 115200 bauds, 8 bits, sans parité, 1 bit d'arrêt,
 * sans contrôle de flux.
 */
public record LiaisonSerie(String port,
                           int vitesse,
                           int bitsDonnees,
                           Parite parite,
                           int bitsArret) implements Liaison {

    /** Vitesses acceptées. */
    public static final List<Integer> VITESSES = List.of(9600, 19200, 38400, 57600, 115200);

    /**
     * The nominal speed used by both parDefaut and conformeNoteSecef.
     */
    public static final int VITESSE_NOTE = 115200;

    public LiaisonSerie {
        // Checks run in this order: port first, then parity, speed, data bits and stop bits. The
        // first failure wins.
        if (port == null || port.isBlank()) {
            throw new IllegalArgumentException(
                    "Aucun port série choisi : indiquez le port du MCF (COM3, /dev/ttyUSB0…) dans le portail.");
        }
        // The port name is stored stripped, so " COM3 " becomes "COM3".
        port = port.strip();
        Objects.requireNonNull(parite, "parite");
        // Only the five listed speeds pass; 4800, for example, is refused.
        if (!VITESSES.contains(vitesse)) {
            throw new IllegalArgumentException("Vitesse non prise en charge : " + vitesse + " bit/s");
        }
        if (bitsDonnees != 7 && bitsDonnees != 8) {
            throw new IllegalArgumentException("Bits de données : 7 ou 8");
        }
        if (bitsArret != 1 && bitsArret != 2) {
            throw new IllegalArgumentException("Bits d'arrêt : 1 ou 2");
        }
    }

    /** Profil nominal, port au choix. */
    public static LiaisonSerie parDefaut(String port) {
        return new LiaisonSerie(port, VITESSE_NOTE, 8, Parite.AUCUNE, 1);
    }

    /** Conforme au profil de la note SECEF (115200, 8N1). */
    public boolean conformeNoteSecef() {
        // All four settings must match. For example, 115200 with 7 data bits is valid but not
        // conforming.
        return vitesse == VITESSE_NOTE && bitsDonnees == 8 && parite == Parite.AUCUNE && bitsArret == 1;
    }

    @Override
    public String description() {
        // For COM3 with the nominal profile this gives "COM3 (115200 bit/s, 8N1)".
        return port + " (" + vitesse + " bit/s, " + bitsDonnees + parite.lettre() + bitsArret + ")";
    }
}
