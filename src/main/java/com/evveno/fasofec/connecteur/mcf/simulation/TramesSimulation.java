/*
 * Builds and checks the line frames exchanged with the emulator. `encoder` puts `PREFIXE` and the
 * CRC32 of the JSON's UTF-8 bytes in front of the one-line JSON and ends it with a newline.
 * `decoder` removes the line end, checks the layout and recomputes the CRC before giving back the
 * JSON. Both ends of the link rely on the same `TAILLE_MAX` limit.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.CRC32;

/**
 * Enveloppe des trames échangées sur une liaison texte avec l'émulateur du
 * MCF.
 *
 * <p>Trame : {@code SIM1 XXXXXXXX JSON\n}, où {@code XXXXXXXX} est le
 * {@code CRC32} (8 chiffres hexadécimaux) du JSON encodé en UTF-8.</p>
 */
public final class TramesSimulation {

    /** Préfixe portant la version du format. */
    public static final String PREFIXE = "SIM1 ";
    /** Taille maximale d'une trame. */
    public static final int TAILLE_MAX = 64 * 1024;
    /** Une trame se termine au saut de ligne. */
    public static final byte FIN = '\n';

    private TramesSimulation() {
    }

    /** Encadre un JSON écrit sur une seule ligne. */
    public static byte[] encoder(final String json) {
        // A newline inside the JSON would end the frame early for the reader, which stops at
        // `FIN`.
        if (json.indexOf('\n') >= 0 || json.indexOf('\r') >= 0) {
            // Le cadrage ligne-à-ligne n'admet pas le JSON écrit sur plusieurs lignes.
            throw new IllegalArgumentException("JSON sur une seule ligne attendu");
        }
        final byte[] contenu = json.getBytes(StandardCharsets.UTF_8);
        // The checksum covers only the JSON bytes, not the prefix or the separating spaces.
        final byte[] trame = (PREFIXE + crc(contenu) + " " + json + '\n')
            .getBytes(StandardCharsets.UTF_8);
        // The limit counts the whole frame, prefix and newline included.
        if (trame.length > TAILLE_MAX) {
            throw new IllegalArgumentException("Trame trop longue");
        }
        return trame;
    }

    /**
     * Vérifie la somme d'une trame reçue et rend son JSON.
     *
     * @throws TrameInvalide la trame ment sur sa somme ou son format
     */
    public static String decoder(final String ligne) throws TrameInvalide {
        if (ligne == null) {
            throw new TrameInvalide("Trame absente");
        }
        // Accepts a line ending in "\n", in "\r\n" or in neither.
        String texte = ligne.endsWith("\n") ? ligne.substring(0, ligne.length() - 1) : ligne;
        texte = texte.endsWith("\r") ? texte.substring(0, texte.length() - 1) : texte;
        if (texte.getBytes(StandardCharsets.UTF_8).length >= TAILLE_MAX) {
            throw new TrameInvalide("Trame trop longue");
        }
        // `PREFIXE` has 5 characters, so index 13 must be the space after the 8 checksum digits,
        // and at least 15 characters are needed, leaving at least one character of JSON.
        if (!texte.startsWith(PREFIXE) || texte.length() < PREFIXE.length() + 10
                || texte.charAt(PREFIXE.length() + 8) != ' ') {
            throw new TrameInvalide("Trame mal formée");
        }
        final String somme = texte.substring(PREFIXE.length(), PREFIXE.length() + 8);
        final String json = texte.substring(PREFIXE.length() + 9);
        // Exact string comparison: `HexFormat.of()` writes lowercase digits, so a checksum sent in
        // uppercase is rejected.
        if (!somme.equals(crc(json.getBytes(StandardCharsets.UTF_8)))) {
            throw new TrameInvalide("Somme de contrôle fausse");
        }
        return json;
    }

    static String crc(final byte[] contenu) {
        final CRC32 crc = new CRC32();
        crc.update(contenu);
        // The int form of the CRC always gives exactly 8 hex digits, leading zeros included,
        // matching the fixed width `decoder` expects.
        return HexFormat.of().toHexDigits((int) crc.getValue());
    }

    /** Trame indécodable ou abîmée en route. */
    public static final class TrameInvalide extends Exception {
        private static final long serialVersionUID = 1L;

        public TrameInvalide(final String message) {
            super(message);
        }
    }
}
