/*
 * Snapshot of what the MCF reports about itself. The only enforced rule is a non-null state, on
 * which both certification checks depend.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.util.Objects;

/**
 * Informations renvoyées par le MCF.
 *
 * @param etat            état du MCF
 * @param modeTest        mode test actif selon le MCF
 * @param nim             identifiant du MCF
 * @param acnt            ACNT courant
 * @param identificateur  {@code NIM-ACNT}
 * @param dateHeure       date et heure du MCF
 * @param simule          {@code true} si issu du connecteur simulé
 * @param mention         mention lisible dans l'interface
 */
public record InformationsMcf(
        EtatMcf etat,
        boolean modeTest,
        String nim,
        int acnt,
        String identificateur,
        String dateHeure,
        boolean simule,
        String mention) {

    public InformationsMcf {
        Objects.requireNonNull(etat, "etat");
    }

    /** La certification exige un MCF actif. */
    public boolean peutCertifier() {
        // Ignores modeTest and simule, so a simulated or test-mode MCF in the ACTIF state can
        // still certify.
        return etat == EtatMcf.ACTIF;
    }

    /** Vrai seulement pour un MCF actif hors mode test — jamais en simulation. */
    public boolean enProduction() {
        // All three conditions must hold; for example, an active, non-simulated MCF with modeTest
        // true returns false.
        return !simule && etat == EtatMcf.ACTIF && !modeTest;
    }
}
