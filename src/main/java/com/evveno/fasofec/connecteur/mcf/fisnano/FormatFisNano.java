/*
 * Turns transaction values into the text sent to the MCF. Text is flattened to one stripped line
 * before reserved characters are escaped. The bounded form measures the flattened text and refuses
 * an overlong value rather than cutting it. Number formats use RoundingMode.UNNECESSARY, so a
 * value that needs rounding throws ArithmeticException instead of being altered.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Mise en forme des valeurs envoyées au MCF.
 *
 * <p>Les caractères réservés « , < > & » sont remplacés par
 * « ^x2c; ^lt; ^gt; ^amp; ».
 */
final class FormatFisNano {

    /** Longueur maximale de l'identifiant de l'opérateur. */
    static final int OPERATEUR_IDENTIFIANT_MAX = 16;
    /** Longueur maximale du nom de l'opérateur. */
    static final int OPERATEUR_NOM_MAX = 32;
    /** Longueur maximale d'un numéro. */
    static final int NUMERO_MAX = 32;
    /** Longueur maximale d'un nom d'article. */
    static final int NOM_ARTICLE_MAX = 64;
    /** Longueur maximale d'une information supplémentaire. */
    static final int INFORMATION_MAX = 255;

    private FormatFisNano() {
    }

    /**
     * Texte non borné : ramené sur une seule ligne, sans troncature.
     */
    static String texte(String texte) {
        return caracteresSpeciaux(uneLigne(texte));
    }

    /**
     * Texte borné : un texte trop long est refusé, jamais tronqué.
     */
    static String texte(String texte, int longueurMax, String champ) {
        String ligne = uneLigne(texte);
        // Code points are counted on the unescaped line, so a character outside the BMP counts
        // once and a comma counts as one, not as its five-character escape.
        int longueur = ligne.codePointCount(0, ligne.length());
        if (longueur > longueurMax) {
            throw new IllegalArgumentException(champ + " trop long : " + longueur
                    + " caractères, " + longueurMax
                    + " au plus (annexe « Protocoles MCF-SFE ») ; rien n'est tronqué");
        }
        return caracteresSpeciaux(ligne);
    }

    private static String uneLigne(String texte) {
        if (texte == null) {
            return "";
        }
        StringBuilder ligne = new StringBuilder(texte.length());
        // Every char below 0x20, such as a tab or line feed, becomes a space, so a line break
        // between two words is sent as a single space.
        texte.chars().forEach(c -> ligne.append(c < 0x20 ? ' ' : (char) c));
        return ligne.toString().strip();
    }

    private static String caracteresSpeciaux(String texte) {
        return texte
                .replace(",", "^x2c;")
                .replace("<", "^lt;")
                .replace(">", "^gt;")
                .replace("&", "^amp;");
    }

    /** Téléphone : chiffres (et le signe {@code +}) seulement. */
    static String telephone(String telephone) {
        // Removes everything but digits and plus signs: +1 (23) 4-5 becomes +12345.
        return telephone == null ? "" : telephone.replaceAll("[^0-9+]", "");
    }

    /** Montant toujours à deux décimales (372000 s'écrit 372000.00). */
    static String montant(BigDecimal montant) {
        // 10 and 10.5 both print with two decimals, while 10.005 throws ArithmeticException rather
        // than being rounded.
        return montant.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** Taux avec au moins une décimale (0 s'écrit 0.0, 0,75 s'écrit 0.75). */
    static String taux(BigDecimal taux) {
        BigDecimal reduit = taux.stripTrailingZeros();
        // 0.750 strips to 0.75 and is kept as is; 5.000 strips to 5 with scale 0 and prints as
        // 5.0.
        return (reduit.scale() < 1 ? reduit.setScale(1, RoundingMode.UNNECESSARY) : reduit).toPlainString();
    }

    /** Quantité sans zéros superflus ni notation exponentielle. */
    static String quantite(BigDecimal quantite) {
        BigDecimal reduite = quantite.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with scale -2; resetting the scale to 0 prints
        // 100, while 2.50 prints 2.5.
        return (reduite.scale() < 0 ? reduite.setScale(0, RoundingMode.UNNECESSARY) : reduite).toPlainString();
    }

    /**
     * Code du type d'article en majuscules ; IMPSERV devient IMPSER.
     */
    static String typeArticle(String typeArticle) {
        String code = typeArticle == null ? "" : typeArticle.strip().toUpperCase(Locale.ROOT);
        // Matching happens after trimming and uppercasing, so impserv also becomes IMPSER; null
        // gives an empty code.
        return "IMPSERV".equals(code) ? "IMPSER" : code;
    }

    /**
     * Code MCF d'un mode de paiement.
     */
    static String modePaiement(String mode) {
        // Trimmed and uppercased first, so especes with spaces around it maps to E; null becomes
        // empty and throws like any unknown mode.
        return switch (mode == null ? "" : mode.strip().toUpperCase(Locale.ROOT)) {
            case "ESPECES" -> "E";
            case "MOBILE_MONEY" -> "M";
            case "VIREMENT" -> "V";
            case "CARTE_BANCAIRE" -> "C";
            case "CHEQUE" -> "D";
            case "CREDIT" -> "A";
            default -> throw new IllegalArgumentException(
                    "Mode de paiement sans équivalent dans le MCF : " + mode);
        };
    }

    /**
     * Code SECeF : la signature découpée en blocs de quatre caractères
     * séparés par des tirets.
     */
    static String codeSecef(String signature) {
        StringBuilder code = new StringBuilder();
        // The last block may be shorter: ten characters give blocks of 4, 4 and 2 joined by two
        // hyphens, and an empty signature gives an empty code.
        for (int i = 0; i < signature.length(); i += 4) {
            if (i > 0) {
                code.append('-');
            }
            code.append(signature, i, Math.min(signature.length(), i + 4));
        }
        return code.toString();
    }
}
