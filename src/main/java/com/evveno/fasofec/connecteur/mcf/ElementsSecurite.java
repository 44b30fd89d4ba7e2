/*
 * Holds the five security values returned after certification and checks that all of them are
 * filled in, so a caller can refuse an acceptance that lacks any element.
 */
package com.evveno.fasofec.connecteur.mcf;

/**
 * Éléments de sécurité renvoyés par le MCF après certification.
 *
 * <p>
 * {@link #complets()} vérifie que chaque composant est renseigné.
 *
 * @param codeSecef         code SECeF
 * @param identificateur    identificateur {@code NIM-ACNT}
 * @param compteurs         compteurs du MCF
 * @param dateHeureMcf      horodatage renvoyé par le MCF
 * @param qr                contenu textuel du QR code
 */
public record ElementsSecurite(
        String codeSecef,
        String identificateur,
        String compteurs,
        String dateHeureMcf,
        String qr) {

    public boolean complets() {
        // Stops at the first missing value; one null or blank component makes the whole set
        // incomplete.
        return renseigne(codeSecef)
                && renseigne(identificateur)
                && renseigne(compteurs)
                && renseigne(dateHeureMcf)
                && renseigne(qr);
    }

    private static boolean renseigne(String valeur) {
        return valeur != null && !valeur.isBlank();
    }
}
