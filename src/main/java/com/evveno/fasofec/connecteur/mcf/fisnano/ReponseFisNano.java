/*
 * One decoded reply from the MCF: sequence and command numbers, data text, status bytes and a
 * refusal flag. The status array is cloned on the way in and on the way out, and equals compares
 * its contents, so the record behaves as a value even though it holds an array.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Une réponse du MCF FiS@Nano.
 *
 * @param seq séquence telle que lue dans la réponse
 * @param commande numéro de commande
 * @param donnees données de la réponse ; commencent par {@code E:} pour une
 *                erreur
 * @param statut octets de statut
 * @param nak réponse refusée
 */
public record ReponseFisNano(int seq, int commande, String donnees, byte[] statut, boolean nak) {

    public ReponseFisNano {
        // A null status or null data becomes empty, so erreur, statutHex and equals never meet
        // null.
        statut = statut == null ? new byte[0] : statut.clone();
        donnees = donnees == null ? "" : donnees;
    }

    static ReponseFisNano refus(int seq, int commande, byte[] statut) {
        return new ReponseFisNano(seq, commande, "", statut, true);
    }

    /** Les données signalent une erreur. */
    public boolean erreur() {
        return donnees.startsWith("E:");
    }

    /** Le message d'erreur, sans le préfixe, s'il y en a un. */
    public String messageErreur() {
        // Data of E: x gives x; data without the E: prefix gives an empty string.
        return erreur() ? donnees.substring(2).strip() : "";
    }

    /** Réponse exploitable : ni refus, ni erreur déclarée, et statut normal. */
    public boolean normale() {
        return !nak && !erreur() && TrameFisNano.normal(statut);
    }

    /** Le statut en hexadécimal, octets séparés par des espaces. */
    public String statutHex() {
        return HexFormat.ofDelimiter(" ").formatHex(statut);
    }

    /** Copie des octets de statut. */
    public byte[] statut() {
        return statut.clone();
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof ReponseFisNano r
                && r.seq == seq && r.commande == commande && r.nak == nak
                && r.donnees.equals(donnees) && Arrays.equals(r.statut, statut);
    }

    @Override
    public int hashCode() {
        // Leaves out statut and nak; equal records still share a hash, because equals requires
        // both to match.
        return 31 * (31 * seq + commande) + donnees.hashCode();
    }

    @Override
    public String toString() {
        // %02X prints seq and commande as two hex digits; a refusal shows NAK instead of the data.
        return String.format("ReponseFisNano[seq=%02X, commande=%02X, %s, statut=%s]",
                seq, commande, nak ? "NAK" : "« " + donnees + " »", statutHex());
    }
}
