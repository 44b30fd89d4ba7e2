/*
 * Parses the 35-field reply to command 33 into the amount to pay, sixteen per-letter totals,
 * sixteen per-letter tax amounts, the PSVB amount and the specific tax. It then looks up a
 * letter's values by its position in GROUPES.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Réponse à la commande 33 : le total de la facture et ses sous-totaux par
 * lettre de taxation, totaux puis montants de taxes.
 */
public record SousTotalFisNano(
        BigDecimal totalAPayer,
        List<BigDecimal> totaux,
        List<BigDecimal> taxes,
        BigDecimal psvb,
        BigDecimal taxeSpecifique) {

    /** Nombre de valeurs de la réponse à 33. */
    public static final int CHAMPS = 35;

    /** Lettres de taxation, dans leur ordre de réponse. */
    public static final String GROUPES = "ABCDEFGHIJKLMNOP";

    public SousTotalFisNano {
        totaux = List.copyOf(totaux);
        taxes = List.copyOf(taxes);
    }

    /**
     * Relit la réponse à 33 : total à payer, seize totaux, seize montants de
     * taxes, PSVB, puis taxe spécifique.
     */
    public static SousTotalFisNano lire(String donnees) {
        // The limit -1 keeps trailing empty fields so the count is exact; any non-numeric field
        // makes BigDecimal throw NumberFormatException.
        String[] champs = donnees.split(",", -1);
        if (champs.length != CHAMPS) {
            throw new IllegalArgumentException(
                    "réponse à 33 de " + champs.length + " champs (" + CHAMPS
                            + " attendus) : " + donnees);
        }

        List<BigDecimal> totaux = new ArrayList<>();
        List<BigDecimal> taxes = new ArrayList<>();
        for (int i = 0; i < GROUPES.length(); i++) {
            // The letter at index i reads its total at field 1 + i and its tax at field 17 + i. So
            // A uses fields 1 and 17 and P uses 16 and 32, leaving 33 and 34 for PSVB and the
            // specific tax.
            totaux.add(new BigDecimal(champs[1 + i]));
            taxes.add(new BigDecimal(champs[17 + i]));
        }

        return new SousTotalFisNano(
                new BigDecimal(champs[0]),
                totaux,
                taxes,
                new BigDecimal(champs[33]),
                new BigDecimal(champs[34]));
    }

    /** Montant total d'une lettre de taxation. */
    public BigDecimal total(String groupe) {
        return totaux.get(rang(groupe));
    }

    /** Montant de taxe d'une lettre de taxation. */
    public BigDecimal taxe(String groupe) {
        return taxes.get(rang(groupe));
    }

    private static int rang(String groupe) {
        // Only a single uppercase letter from A to P is accepted; a, AB or null all give -1 and
        // throw.
        int rang = groupe == null || groupe.length() != 1 ? -1 : GROUPES.indexOf(groupe.charAt(0));
        if (rang < 0) {
            throw new IllegalArgumentException("Groupe de taxation inconnu du MCF : " + groupe);
        }
        return rang;
    }
}
