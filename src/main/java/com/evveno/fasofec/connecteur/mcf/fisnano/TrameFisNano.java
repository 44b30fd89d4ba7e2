/*
 * Builds and parses the byte frames of the FisNano link. requete and reponse lay out a body
 * running from LEN to the ENQ separator, and trame wraps that body as SOH, body, four checksum
 * digits and ETX. bcc covers exactly the bytes between SOH and the checksum, and lire recomputes
 * it over the same span before it trusts any field. complete tells a reader when a buffer ends
 * like a full frame. lire then checks the fixed tail, with ENQ six bytes from the end and EOT
 * seven bytes before ENQ, and splits out the sequence, command, UTF-8 data and six status bytes.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Encodage et décodage des trames FisNano échangées avec le MCF (annexe « Protocoles MCF-SFE »).
 */
public final class TrameFisNano {

    public static final int SOH = 0x01;

    public static final int EOT = 0x04;

    public static final int ENQ = 0x05;

    public static final int ETX = 0x03;

    public static final int NAK = 0x15;

    public static final int SYN = 0x16;

    /**
     * Valid sequence numbers run from SEQ_MIN to SEQ_MAX inclusive, and verifierSeq rejects
     * anything else before a frame is built.
     */
    public static final int SEQ_MIN = 0x20;

    public static final int SEQ_MAX = 0xFF;

    /** Plafond de la partie des données d'une requête (annexe « Protocoles MCF-SFE » § 3.2). */
    public static final int DONNEES_MAX = 200;

    /**
     * Shared reference status read by normal; statutNormal hands out clones so that no caller can
     * alter it.
     */
    private static final byte[] STATUT_NORMAL = statut(0x80, 0x80, 0x80, 0x80, 0x80, 0x80);

    private TrameFisNano() {
    }

    /**
     * Trame par laquelle la caisse s'adresse au MCF : {@code SOH LEN SEQ CODE DONNEES 05 CHK(4) ETX}.
     */
    public static byte[] requete(int seq, int commande, byte[] donnees) {
        verifierSeq(seq);
        // Capping the data at 200 bytes keeps LEN at most 32 + 200 + 4 = 236, so it fits one byte
        // without masking.
        if (donnees.length > DONNEES_MAX) {
            throw new IllegalArgumentException("Données trop longues pour une trame du MCF : "
                    + donnees.length + " octets (" + DONNEES_MAX
                    + " au plus, annexe « Protocoles MCF-SFE » § 3.2)");
        }
        var corps = new ByteArrayOutputStream();
        // Example: with 3 data bytes the body is LEN, SEQ, CODE, the 3 data bytes and ENQ, and LEN
        // is 32 + 3 + 4 = 39.
        corps.write(32 + donnees.length + 4); // LEN = 32 + nombre d'octets du corps, de LEN à l'ENQ
        corps.write(seq);
        // Only the low byte of commande is sent, so 0x1A5 goes out as 0xA5.
        corps.write(commande & 0xff);
        corps.writeBytes(donnees);
        corps.write(ENQ);
        return trame(corps.toByteArray());
    }

    /**
     * Trame par laquelle le MCF répond à la caisse :
     * {@code SOH LEN SEQ CODE DONNEES 04 STATUT(6) 05 CHK(4) ETX}. LEN est tronqué à un octet.
     */
    public static byte[] reponse(int seq, int commande, byte[] donnees, byte[] statut) {
        verifierSeq(seq);
        // The status must be exactly 6 bytes because lire looks for EOT at a fixed 7 bytes before
        // ENQ.
        if (statut.length != 6) {
            throw new IllegalArgumentException("Statut de 6 octets attendu");
        }
        var corps = new ByteArrayOutputStream();
        // The 11 counts LEN, SEQ, CODE, EOT, the six status bytes and ENQ. Past 212 data bytes the
        // sum exceeds 0xFF and only its low byte is kept, which is why lire skips the LEN check in
        // that range.
        corps.write((32 + donnees.length + 11) & 0xff); // LEN tronqué à un octet
        corps.write(seq);
        corps.write(commande & 0xff);
        corps.writeBytes(donnees);
        corps.write(EOT);
        corps.writeBytes(statut);
        corps.write(ENQ);
        return trame(corps.toByteArray());
    }

    /** Une copie du statut normal {@code [80 80 80 80 80 80]}. */
    public static byte[] statutNormal() {
        return STATUT_NORMAL.clone();
    }

    /** Les octets d'un statut, chaque valeur réduite à un octet. */
    public static byte[] statut(int... octets) {
        var statut = new byte[octets.length];
        for (int i = 0; i < octets.length; i++) {
            // The cast keeps the low eight bits, so 0x180 becomes 0x80.
            statut[i] = (byte) octets[i];
        }
        return statut;
    }

    /**
     * La somme de contrôle du corps : la somme de ses octets sur 16 bits, en quatre quartets
     * ajoutés chacun à {@code 0x30}.
     */
    public static byte[] bcc(byte[] corps) {
        int somme = 0;
        for (byte octet : corps) {
            // Bytes are added as unsigned values from 0 to 255.
            somme += octet & 0xff;
        }
        // Keeping 16 bits drops any carry beyond four hex digits.
        somme &= 0xffff;
        // Adding 0x30 to each nibble gives '0' to '9' for 0 to 9 and ':' to '?' for 10 to 15. For
        // example, a sum of 0x01A3 yields the ASCII bytes '0', '1', ':', '3'.
        return new byte[] { (byte) (((somme >> 12) & 0xf) + 0x30), (byte) (((somme >> 8) & 0xf) + 0x30),
                (byte) (((somme >> 4) & 0xf) + 0x30), (byte) ((somme & 0xf) + 0x30) };
    }

    /**
     * Vrai quand le tampon se termine comme une trame complète : au moins 16 octets, l'ETX en
     * dernier et le {@code 05} juste avant les quatre octets de la somme de contrôle.
     */
    public static boolean complete(byte[] tampon) {
        int n = tampon.length;
        // The length test runs first, so n - 6 is never negative.
        return n >= 16 && (tampon[n - 1] & 0xff) == ETX && (tampon[n - 6] & 0xff) == ENQ;
    }

    /**
     * Vérifie l'en-tête, la structure et la somme de contrôle puis rend la réponse. Une trame illisible
     * lève {@link TrameIllisible}.
     */
    public static ReponseFisNano lire(byte[] trame) throws TrameIllisible {
        int n = trame.length;
        // Requiring at least 16 bytes keeps indexEot at 3 or more, so the reads below stay inside
        // the array.
        if (n < 16 || (trame[0] & 0xff) != SOH || (trame[n - 1] & 0xff) != ETX) {
            throw new TrameIllisible("trame incomplète ou sans début ni fin", trame);
        }
        // L'ENQ précède les quatre octets de la somme de contrôle et l'ETX
        int indexEnq = n - 6;
        if ((trame[indexEnq] & 0xff) != ENQ) {
            throw new TrameIllisible("séparateur 05 absent", trame);
        }
        // L'EOT précède les six octets du statut
        int indexEot = indexEnq - 7;
        // An indexEot below 4 leaves no room for SEQ and CODE, so a 16-byte frame is refused here
        // even when its separators match.
        if ((trame[indexEot] & 0xff) != EOT || indexEot < 4) {
            throw new TrameIllisible("séparateur 04 absent", trame);
        }
        // The span from index 1 through the ENQ is the same body that trame passed to bcc.
        byte[] calcul = bcc(Arrays.copyOfRange(trame, 1, indexEnq + 1));
        byte[] recu = Arrays.copyOfRange(trame, indexEnq + 1, indexEnq + 5);
        if (!Arrays.equals(calcul, recu)) {
            throw new TrameIllisible("somme de contrôle fausse", trame);
        }
        // LEN n'a qu'un octet : au-delà de 0xFF, il n'est pas vérifié
        if (32 + indexEnq <= 0xFF && (trame[1] & 0xff) != 32 + indexEnq) {
            // Example: for a reply with 2 data bytes the ENQ sits at index 13, so LEN must be 45,
            // which matches 32 + 2 + 11 in reponse.
            throw new TrameIllisible("longueur LEN incohérente", trame);
        }
        int seq = trame[2] & 0xff;
        int commande = trame[3] & 0xff;
        // The data runs from index 4 up to the EOT. Bytes that are not valid UTF-8 are replaced
        // rather than rejected.
        String donnees = new String(trame, 4, indexEot - 4, StandardCharsets.UTF_8);
        // The six status bytes lie between the EOT and the ENQ.
        byte[] statut = Arrays.copyOfRange(trame, indexEot + 1, indexEnq);
        return new ReponseFisNano(seq, commande, donnees, statut, false);
    }

    /** Les octets de la trame, en hexadécimal séparé d'un blanc, pour les traces et les messages. */
    public static String hex(byte[] trame) {
        // HexFormat writes lowercase digits by default, so the bytes 0x01 and 0x2A become "01 2a".
        return HexFormat.ofDelimiter(" ").formatHex(trame);
    }

    /** L'inverse de {@link #hex}. */
    public static byte[] octets(String hex) {
        // Surrounding whitespace is stripped first; a malformed string makes parseHex throw
        // IllegalArgumentException.
        return HexFormat.ofDelimiter(" ").parseHex(hex.strip());
    }

    /** Vrai quand le statut est le statut normal. */
    static boolean normal(byte[] statut) {
        // Arrays.equals compares both length and content, so a status of any length other than six
        // never counts as normal.
        return Arrays.equals(statut, STATUT_NORMAL);
    }

    private static byte[] trame(byte[] corps) {
        var trame = new ByteArrayOutputStream();
        trame.write(SOH);
        trame.writeBytes(corps);
        trame.writeBytes(bcc(corps));
        trame.write(ETX);
        return trame.toByteArray();
    }

    private static void verifierSeq(int seq) {
        // Both bounds are inclusive: 0x1F and 256 throw, while 0x20 and 0xFF pass.
        if (seq < SEQ_MIN || seq > SEQ_MAX) {
            throw new IllegalArgumentException("Séquence hors bornes : " + seq);
        }
    }

    /** Une trame rejetée par la somme de contrôle ou la structure */
    public static final class TrameIllisible extends Exception {

        private static final long serialVersionUID = 1L;

        public TrameIllisible(String raison, byte[] trame) {
            // The message carries the whole frame in hex, so a log shows the raw bytes that were
            // rejected.
            super("Réponse du MCF illisible (" + raison + ") : " + hex(trame));
        }
    }
}
