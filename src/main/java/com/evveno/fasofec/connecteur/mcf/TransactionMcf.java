/*
 * Describes one transaction for the MCF: numbered lines and a total, plus an optional
 * ContexteFacture. That context groups the issuer, operator, client, PSVB settings, payments,
 * expected amounts and extra information. Every list component is copied into an immutable list,
 * and a null list becomes empty, so consumers never need a null check on these lists. The nested
 * records hold the parts of that context.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.math.BigDecimal;
import java.util.List;

/**
 * Transaction à soumettre au MCF.
 *
 * <p>Le {@link ContexteFacture} regroupe les données de cadre de la facture ;
 * il peut être nul.
 */
public record TransactionMcf(
        String numero,
        String typeFacture,
        List<LigneTransaction> lignes,
        BigDecimal total,
        ContexteFacture facture) {

    /**
     * Données de cadre d'une facture.
     *
     * @param modePrix    mode de prix
     * @param ifuEmetteur IFU de l'émetteur
     * @param isf         identifiant du système de facturation
     * @param operateur   opérateur de caisse
     * @param client      client, ou {@code null}
     * @param groupePsvb  groupe de taxation PSVB
     * @param tauxPsvb    taux PSVB
     */
    public record ContexteFacture(
            String modePrix,
            String ifuEmetteur,
            String isf,
            Operateur operateur,
            Client client,
            String groupePsvb,
            BigDecimal tauxPsvb,
            List<PaiementMcf> paiements,
            MontantsAttendus attendus,
            List<InformationSupplementaire> informationsSupplementaires) {

        public ContexteFacture {
            // Payments and extra information are normalised the same way as lignes; a null element
            // inside either list makes List.copyOf throw.
            paiements = paiements == null ? List.of() : List.copyOf(paiements);
            informationsSupplementaires = informationsSupplementaires == null ? List.of() : List.copyOf(informationsSupplementaires);
        }

        /**
         * Shorter form for callers without extra information.
         */
        public ContexteFacture(String modePrix,
                String ifuEmetteur,
                String isf,
                Operateur operateur,
                Client client,
                String groupePsvb,
                BigDecimal tauxPsvb,
                List<PaiementMcf> paiements,
                MontantsAttendus attendus) {
            // Delegates with an empty list rather than null; attendus may still be null.
            this(modePrix, ifuEmetteur, isf, operateur, client, groupePsvb, tauxPsvb, paiements, attendus, List.of());
        }
    }

    /** Paiement : mode de règlement et montant. */
    public record PaiementMcf(String mode, BigDecimal montant) {
    }

    /** Information supplémentaire libre. */
    public record InformationSupplementaire(String identifiant, String contenu) {
    }

    /**
     * Only lignes is normalised; numero, typeFacture, total and facture are stored as given,
     * possibly null.
     */
    public TransactionMcf {
        lignes = lignes == null ? List.of() : List.copyOf(lignes);
    }

    /**
     * Builds a transaction without context, which leaves facture null.
     */
    public TransactionMcf(String numero, String typeFacture, List<LigneTransaction> lignes, BigDecimal total) {
        this(numero, typeFacture, lignes, total, null);
    }

    /** Opérateur de caisse portant la facture. */
    public record Operateur(String identifiant, String nom) {
    }

    /** Client porté sur la facture. */
    public record Client(
            String typeClient, String ifu, String nom, String adresse,
            String telephone, String email, String rccm) {
    }

    /** Montants attendus, à comparer à ceux du MCF. */
    public record MontantsAttendus(
            BigDecimal totalAPayer,
            BigDecimal psvb,
            List<MontantGroupe> groupes) {

        public MontantsAttendus {
            // A null list of groups becomes empty, so groupes() never returns null; totalAPayer
            // and psvb are kept as given.
            groupes = groupes == null ? List.of() : List.copyOf(groupes);
        }
    }

    /** Montants attendus pour une lettre de taxation donnée. */
    public record MontantGroupe(String groupe, BigDecimal montantTotal, BigDecimal montantTaxe) {
    }
}
