/*
 * Parses the comma-separated reply to command C1 into the identificateur, IFU, date, three
 * counters and five values about the last certified invoice. It also reads sixteen rates keyed A
 * to P and four PSVB rates keyed A to D. The compact constructor copies everything into
 * unmodifiable collections, with the maps keeping letter order. nim and acnt split the
 * identificateur at its last hyphen.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Réponse à la commande C1 : séquence de 31 valeurs décrivant l'état du MCF,
 * la dernière facture qu'il a certifiée et les taux de taxation.
 */
public record EtatFisNano(
        String identificateur,
        String ifu,
        String dateHeure,
        List<String> compteurs,
        List<String> derniereFacture,
        Map<String, BigDecimal> taux,
        Map<String, BigDecimal> tauxPsvb) {

    /** Nombre de valeurs de la réponse C1. */
    public static final int CHAMPS = 31;

    /** Lettres de taxation, dans leur ordre de réponse. */
    private static final String GROUPES = "ABCDEFGHIJKLMNOP";

    /** Groupes des quatre taux PSVB. */
    private static final String GROUPES_PSVB = "ABCD";

    public EtatFisNano {
        compteurs = List.copyOf(compteurs);
        derniereFacture = List.copyOf(derniereFacture);
        taux = Collections.unmodifiableMap(new LinkedHashMap<>(taux));
        tauxPsvb = Collections.unmodifiableMap(new LinkedHashMap<>(tauxPsvb));
    }

    /**
     * Relit une réponse C1.
     *
     * @throws IllegalArgumentException si la séquence ne compte pas 31 valeurs
     *                                  ou que l'identificateur n'est pas au
     *                                  format {@code NIM-ACNT}
     */
    public static EtatFisNano lire(String donnees) {
        // The limit -1 keeps trailing empty fields, so a reply ending in commas still counts 31
        // fields instead of being shortened.
        String[] champs = donnees.split(",", -1);
        if (champs.length != CHAMPS) {
            throw new IllegalArgumentException(
                    "réponse à C1 de " + champs.length + " champs (" + CHAMPS +
                            " attendus) : " + donnees);
        }
        // Only checks for a hyphen, so a non-numeric ACNT passes here and acnt() later returns 0
        // for it.
        if (!champs[0].contains("-")) {
            throw new IllegalArgumentException("identificateur NIM-ACNT inattendu : " + champs[0]);
        }

        Map<String, BigDecimal> taux = new LinkedHashMap<>();
        for (int i = 0; i < GROUPES.length(); i++) {
            // Rates occupy fields 11 to 26, from A at 11 through P at 26. A non-numeric rate makes
            // BigDecimal throw NumberFormatException, itself an IllegalArgumentException.
            taux.put(String.valueOf(GROUPES.charAt(i)), new BigDecimal(champs[11 + i]));
        }
        Map<String, BigDecimal> psvb = new LinkedHashMap<>();
        for (int i = 0; i < GROUPES_PSVB.length(); i++) {
            // PSVB rates fill fields 27 to 30, the last of the 31.
            psvb.put(String.valueOf(GROUPES_PSVB.charAt(i)), new BigDecimal(champs[27 + i]));
        }

        return new EtatFisNano(
                champs[0],
                champs[1],
                champs[2],
                List.of(champs[3], champs[4], champs[5]),
                List.of(champs[6], champs[7], champs[8], champs[9], champs[10]),
                taux,
                psvb);
    }

    /** NIM : partie de l'identificateur avant le dernier tiret. */
    public String nim() {
        // An identificateur such as AB-12-5 gives AB-12, keeping the earlier hyphens.
        return identificateur.substring(0, identificateur.lastIndexOf('-'));
    }

    /** ACNT courant, lu après le dernier tiret de l'identificateur ; 0 s'il est illisible. */
    public int acnt() {
        try {
            // Uses the same split point as nim: AB-12-5 yields 5, while AB-12-X fails parsing and
            // yields 0.
            return Integer.parseInt(identificateur.substring(identificateur.lastIndexOf('-') + 1));
        } catch (NumberFormatException illisible) {
            return 0;
        }
    }

    /**
     * La signature de la dernière facture certifiée par le MCF, si elle est
     * renseignée.
     */
    public Optional<String> derniereSignature() {
        // Index 2 of the five last-invoice values, which is field 8 of the reply.
        String signature = derniereFacture.get(2);
        return signature.isBlank() ? Optional.empty() : Optional.of(signature);
    }

    /** Les cinq valeurs de la dernière facture, mises en forme pour un journal. */
    public String resumeDerniereFacture() {
        // A blank signature is read as no certified invoice, even if the other four values are
        // filled.
        if (derniereSignature().isEmpty()) {
            return "aucune facture certifiée";
        }
        return "dernière facture du MCF : date " + derniereFacture.get(0)
                + ", type " + derniereFacture.get(1)
                + ", signature " + derniereFacture.get(2)
                + ", nombre " + derniereFacture.get(3)
                + ", montant " + derniereFacture.get(4);
    }
}
