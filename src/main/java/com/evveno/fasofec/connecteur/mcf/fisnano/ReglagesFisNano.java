/*
 * Settings record whose compact constructor refuses a blank prefix, a busy wait under 1000 ms and
 * a negative interval, so every instance, including parDefaut, is already valid.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

/**
 * Réglages du connecteur FiS@Nano, alimentés par {@code mcf.fisnano.*} et
 * vérifiés à la construction.
 *
 * @param modeTestExige le mode test est exigé
 * @param prefixeModeTest préfixe du mode test, obligatoire
 * @param attenteOccupeMaxMs délai maximal d'attente d'un MCF occupé (ms),
 *                      1000 au moins
 * @param intervalleFacturesMs temps minimal entre deux factures (ms)
 * @param ecartTaxeBloquant un écart de taxe bloque la certification
 * @param informationsSupplementaires autorise l'envoi des informations
 *                      supplémentaires
 */
public record ReglagesFisNano(
        boolean modeTestExige,
        String prefixeModeTest,
        int attenteOccupeMaxMs,
        int intervalleFacturesMs,
        boolean ecartTaxeBloquant,
        boolean informationsSupplementaires) {

    /** Préfixe du mode test par défaut. */
    public static final String PREFIXE_TEST = "TESTFACT";

    public ReglagesFisNano {
        // Both null and whitespace-only prefixes are refused.
        if (prefixeModeTest == null || prefixeModeTest.isBlank()) {
            throw new IllegalArgumentException("mcf.fisnano.prefixe-mode-test : préfixe obligatoire");
        }
        // The floor is inclusive: 1000 passes and 999 throws.
        if (attenteOccupeMaxMs < 1000) {
            throw new IllegalArgumentException("mcf.fisnano.attente-occupe-max-ms : 1000 ms au moins");
        }
        // Zero is accepted; only negative values are refused.
        if (intervalleFacturesMs < 0) {
            throw new IllegalArgumentException("mcf.fisnano.intervalle-factures-ms : 0 ou plus");
        }
    }

    /** Réglages par défaut : mode test exigé, attentes prudentes. */
    public static ReglagesFisNano parDefaut() {
        // In order: test mode required, prefix TESTFACT, 60 000 ms busy wait, 1500 ms between
        // invoices, tax gaps not blocking, extra information not sent.
        return new ReglagesFisNano(true, PREFIXE_TEST, 60_000, 1500, false, false);
    }
}
