/*
 * Checked exception carrying a required category and a message normalised by tronquer. A default
 * text replaces a null or blank detail, and a long detail is cut to LONGUEUR_MAX_DETAIL
 * characters.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.util.Objects;

/**
 * Échec d'un échange avec le MCF, avec sa catégorie et un détail borné.
 */
public class ErreurMcf extends Exception {

    private static final long serialVersionUID = 1L;

    /** Longueur maximale du détail conservé. */
    public static final int LONGUEUR_MAX_DETAIL = 500;

    private final CategorieErreur categorie;

    public ErreurMcf(CategorieErreur categorie, String detail) {
        super(tronquer(detail));
        this.categorie = Objects.requireNonNull(categorie, "categorie");
    }

    public ErreurMcf(CategorieErreur categorie, String detail, Throwable cause) {
        super(tronquer(detail), cause);
        this.categorie = Objects.requireNonNull(categorie, "categorie");
    }

    public CategorieErreur categorie() {
        return categorie;
    }

    public String detail() {
        return getMessage();
    }

    private static String tronquer(String detail) {
        // Stripping happens before the length test, so surrounding whitespace never counts toward
        // the limit.
        String texte = (detail == null || detail.isBlank()) ? "Échec de l'échange avec le MCF." : detail.strip();
        // A 600-character detail keeps its first 499 characters plus the ellipsis, giving exactly
        // 500.
        return texte.length() <= LONGUEUR_MAX_DETAIL
                ? texte
                : texte.substring(0, LONGUEUR_MAX_DETAIL - 1) + "…";
    }
}
