/*
 * Exercises the command executor's failure paths with a device double that reports itself as a
 * production device and counts certification calls. An unknown command type, or an amount that
 * does not parse, yields an ECHEC result rather than an exception. A test transaction sent to that
 * device is refused with ESSAI_INTERDIT without any certification being attempted.
 */
package com.evveno.fasofec.connecteur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ExecuteurCommandesTest {

    /**
     * Builds a test-transaction command whose single line and total all carry the same amount
     * string, so parsing that string alone decides the outcome: "1000" is accepted further, while
     * "12,5" with a comma is unreadable.
     */
    private static MessagesCanal.CommandeCanal essai(String montant) {
        return new MessagesCanal.CommandeCanal(UUID.randomUUID(), ExecuteurCommandes.TRANSACTION_ESSAI, 1, 30,
                new MessagesCanal.TransactionEssai("E-1", "FV",
                        List.of(new MessagesCanal.LigneEssai("Essai", "1", montant, montant, "B")), montant));
    }

    /** Un MCF réel en production, qui ne doit recevoir aucune facture d'essai. */
    private static final class McfEnProduction implements ProtocoleMcf {
        /**
         * Counts calls to certifier, which always rejects, so a test can tell whether the executor
         * reached the device at all.
         */
        int certifications;

        public String nom() {
            return "FISNANO";
        }

        public InformationsMcf informations() {
            return new InformationsMcf(EtatMcf.ACTIF, false, "FN01000001", 1, "FN01000001-1", "", false, null);
        }

        public ReponseCertification certifier(TransactionMcf transaction) {
            certifications++;
            return ReponseCertification.rejetee("X", "X", false);
        }

        public Optional<LocalDateTime> derniereConnexionAdministration() {
            return Optional.empty();
        }

        public void close() {
        }
    }

    @Test
    void typeInconnuOuMontantIllisibleDonnentEchec() {
        var executeur = new ExecuteurCommandes(new AccesMcf((liaison, raison) -> new McfEnProduction()),
                "FISNANO", Clock.systemUTC());
        // An unknown type with a null payload comes back as an ECHEC result categorised
        // ERREUR_INTERNE, not as a thrown exception.
        var inconnu = executeur.executer(new MessagesCanal.CommandeCanal(UUID.randomUUID(), "REDEMARRER", 1, 30, null));
        assertEquals("ECHEC", inconnu.statut());
        assertEquals("ERREUR_INTERNE", inconnu.erreur().categorie());

        var illisible = executeur.executer(essai("12,5"));
        assertEquals("ECHEC", illisible.statut());
        assertEquals("Transaction d'essai illisible.", illisible.erreur().detail());
    }

    @Test
    void essaiRefuseSurUnMcfEnProduction() {
        var mcf = new McfEnProduction();
        // The factory lambda returns this one instance, so its counter reflects exactly what the
        // executor did.
        var executeur = new ExecuteurCommandes(new AccesMcf((liaison, raison) -> mcf), "FISNANO", Clock.systemUTC());
        var resultat = executeur.executer(essai("1000"));
        assertEquals("ECHEC", resultat.statut());
        assertEquals("ESSAI_INTERDIT", resultat.erreur().categorie());
        // No device state is attached to the refusal, and the zero count shows it happens before
        // any call to certifier.
        assertNull(resultat.etatMcf());
        assertEquals(0, mcf.certifications);
    }
}
