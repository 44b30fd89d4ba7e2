/*
 * Immutable line of a transaction, built either with every tax field or through the short
 * constructor, which leaves typeArticle, taux, montantImposable and montantTaxe null.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.math.BigDecimal;

/**
 * Ligne de transaction envoyée au MCF. Les champs de taxe restent nuls quand
 * ils ne sont pas fournis.
 *
 * @param designation      libellé de l'article
 * @param quantite         quantité
 * @param prixUnitaire     prix unitaire
 * @param montant          montant de la ligne
 * @param groupe           groupe de taxation MCF
 * @param typeArticle      type d'article, ou {@code null}
 * @param taux             taux de l'article
 * @param montantImposable montant imposable de l'article
 * @param montantTaxe      montant de taxe de l'article
 */
public record LigneTransaction(
        String designation,
        BigDecimal quantite,
        BigDecimal prixUnitaire,
        BigDecimal montant,
        String groupe,
        String typeArticle,
        BigDecimal taux,
        BigDecimal montantImposable,
        BigDecimal montantTaxe) {

    /**
     * Nothing is validated here, so null amounts or negative quantities pass through unchanged.
     */
    public LigneTransaction(
            String designation,
            BigDecimal quantite,
            BigDecimal prixUnitaire,
            BigDecimal montant,
            String groupe) {
        // Passing null rather than zero keeps an absent tax value distinguishable from a real
        // zero.
        this(designation, quantite, prixUnitaire, montant, groupe, null, null, null, null);
    }
}
