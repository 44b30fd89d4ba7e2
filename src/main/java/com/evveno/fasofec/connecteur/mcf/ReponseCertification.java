/*
 * Outcome of one submission to the MCF, built by acceptee or rejetee and then enriched through
 * copy methods that keep every other field. A rejection is data, never an exception.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.util.List;

/**
 * Résultat de la soumission au MCF. Le rejet est un état normal
 * ({@code acceptee = false} + code), pas une exception.
 */
public record ReponseCertification(
        boolean acceptee,
        ElementsSecurite elementsSecurite,
        String codeRejet,
        String motifRejet,
        boolean simule,
        String mention,
        String reponseMcf,
        List<EcartTaxe> ecartsTaxe) {

    /** Écart entre une valeur du MCF et celle de FASOFEC. */
    public record EcartTaxe(String objet, String mcf, String fasofec) {
    }

    public ReponseCertification {
        // A null list becomes empty and any other list is copied, so later changes to the caller's
        // list never reach the response; List.copyOf refuses null elements.
        ecartsTaxe = ecartsTaxe == null ? List.of() : List.copyOf(ecartsTaxe);
    }

    /**
     * Only a simulated acceptance gets the Simulation mention; the raw MCF data starts null and
     * the tax gaps start empty.
     */
    public static ReponseCertification acceptee(ElementsSecurite elements, boolean simule) {
        return new ReponseCertification(
                true,
                elements,
                null,
                null,
                simule,
                simule ? Simulation.MENTION : null,
                null,
                List.of());
    }

    /**
     * Mirror of acceptee: no security elements, and the reject code and reason are kept as given,
     * even when null.
     */
    public static ReponseCertification rejetee(String code, String motif, boolean simule) {
        return new ReponseCertification(
                false,
                null,
                code,
                motif,
                simule,
                simule ? Simulation.MENTION : null,
                null,
                List.of());
    }

    /**
     * Copie de la réponse portant les données brutes reçues du MCF.
     */
    public ReponseCertification avecReponseMcf(String reponseMcf) {
        // Returns a new instance and leaves the receiver unchanged, so the copy methods can be
        // chained.
        return new ReponseCertification(
                acceptee, elementsSecurite, codeRejet, motifRejet, simule, mention, reponseMcf,
                ecartsTaxe);
    }

    /** Copie de la réponse portant les écarts de taxe donnés. */
    public ReponseCertification avecEcartsTaxe(List<EcartTaxe> ecarts) {
        return new ReponseCertification(
                acceptee, elementsSecurite, codeRejet, motifRejet, simule, mention, reponseMcf,
                ecarts);
    }
}
