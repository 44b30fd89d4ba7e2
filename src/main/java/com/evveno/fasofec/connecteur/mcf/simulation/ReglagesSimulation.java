/*
 * Immutable settings for the simulated MCF, checked in the compact constructor so that no invalid
 * combination can exist. Every copy method (`avecEtat`, `enModeTest`, `avecBlocage`, `avecDelai`,
 * `avecDerniereConnexionDgi`) rebuilds the whole record with one change, so a bad argument throws
 * `IllegalArgumentException` or `NullPointerException` exactly as direct construction would. Only
 * `derniereConnexionDgi` may be null, and the seven-argument constructor passes null for it.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import com.evveno.fasofec.connecteur.mcf.EtatMcf;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Réglages du MCF simulé : état initial, Mode Test (avec nombre de jours),
 * blocage préparé, délai de traitement simulé des commandes, NIM et date de
 * dernière connexion DGI.
 */
public record ReglagesSimulation(
    EtatMcf etatInitial,
    boolean modeTest,
    int joursTest,
    int paramBlock,
    int paramBlock2,
    int delaiTraitementMs,
    String nim,
    LocalDateTime derniereConnexionDgi) {

    /** NIM du MCF simulé par défaut. */
    public static final String NIM_SIMULE = "SI00000001";

    /**
     * NIM au format MMCCNNNNNN (ST SECeF §2.1.3) : 2 caractères alphanumériques
     * (A-Z et chiffres), 2 chiffres puis 6 chiffres.
     */
    private static final Pattern FORMAT_NIM = Pattern.compile("^[A-Z0-9]{2}[0-9]{2}[0-9]{6}$");

    /**
     * The day count must be at least 1 even when `modeTest` is false, which is why `parDefaut`
     * passes 30.
     */
    public ReglagesSimulation {
        Objects.requireNonNull(etatInitial, "etatInitial");
        if (joursTest < 1) {
            throw new IllegalArgumentException("Mode Test : nombre de jours ≥ 1");
        }
        if (paramBlock < 0 || paramBlock2 < 0 || delaiTraitementMs < 0) {
            throw new IllegalArgumentException(
                "PARAM_BLOCK, PARAM_BLOCK2 et le délai de traitement sont ≥ 0");
        }
        // Null is rejected along with bad formats; e.g. "AB12345678" passes (two letters, then
        // eight digits), while lowercase "ab12345678" or a nine-character value fails.
        if (nim == null || !FORMAT_NIM.matcher(nim).matches()) {
            throw new IllegalArgumentException(
                "NIM au format MMCCNNNNNN attendu (ST SECeF §2.1.3)");
        }
    }

    /** Réglages sans date de dernière connexion DGI. */
    public ReglagesSimulation(final EtatMcf etatInitial,
                              final boolean modeTest,
                              final int joursTest,
                              final int paramBlock,
                              final int paramBlock2,
                              final int delaiTraitementMs,
                              final String nim) {
        this(etatInitial, modeTest, joursTest, paramBlock, paramBlock2,
            delaiTraitementMs, nim, null);
    }

    /** Réglages de départ : actif, pas de Mode Test, rien de préparé, délai nul. */
    public static ReglagesSimulation parDefaut() {
        // The 30 days only satisfy the constructor, since Mode Test is off; the DGI date stays
        // null.
        return new ReglagesSimulation(EtatMcf.ACTIF, false, 30, 0, 0, 0, NIM_SIMULE);
    }

    /**
     * A null state is rejected by the constructor's null check.
     */
    public ReglagesSimulation avecEtat(final EtatMcf etat) {
        return new ReglagesSimulation(etat, this.modeTest, this.joursTest,
            this.paramBlock, this.paramBlock2, this.delaiTraitementMs, this.nim,
            this.derniereConnexionDgi);
    }

    /**
     * Turns Mode Test on with the given day count; fewer than 1 day throws.
     */
    public ReglagesSimulation enModeTest(final int jours) {
        return new ReglagesSimulation(this.etatInitial, true, jours,
            this.paramBlock, this.paramBlock2, this.delaiTraitementMs, this.nim,
            this.derniereConnexionDgi);
    }

    /**
     * `jours` goes into `paramBlock` and `transactions` into `paramBlock2`; either below zero
     * throws.
     */
    public ReglagesSimulation avecBlocage(final int jours, final int transactions) {
        return new ReglagesSimulation(this.etatInitial, this.modeTest, this.joursTest,
            jours, transactions, this.delaiTraitementMs, this.nim,
            this.derniereConnexionDgi);
    }

    /**
     * A negative delay throws; zero is allowed.
     */
    public ReglagesSimulation avecDelai(final int millisecondes) {
        return new ReglagesSimulation(this.etatInitial, this.modeTest, this.joursTest,
            this.paramBlock, this.paramBlock2, millisecondes, this.nim,
            this.derniereConnexionDgi);
    }

    /** Copie avec une autre date de dernière connexion DGI simulée. */
    public ReglagesSimulation avecDerniereConnexionDgi(final LocalDateTime date) {
        // Null is allowed here and clears the date.
        return new ReglagesSimulation(this.etatInitial, this.modeTest, this.joursTest,
            this.paramBlock, this.paramBlock2, this.delaiTraitementMs, this.nim,
            date);
    }
}
