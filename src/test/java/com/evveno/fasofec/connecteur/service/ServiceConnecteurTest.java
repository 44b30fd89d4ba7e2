/*
 * Runs the connector service against an in-process test platform and the integrated simulated
 * device, using the example files under exemples/plateforme as the platform's configuration and
 * commands. A tour fetches the configuration when needed, posts a relevé, executes any command
 * handed back and posts its result to /commandes/<id>/resultat. The tests cover one tour per
 * command type, a reload when the relevé announces a newer parameter version, and the stop when
 * the platform rejects the token.
 */
package com.evveno.fasofec.connecteur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.Json;
import com.evveno.fasofec.connecteur.canal.ClientCanal;
import com.evveno.fasofec.connecteur.canal.ErreurCanal;
import com.evveno.fasofec.connecteur.canal.Identifiants;
import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.canal.PlateformeDeTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class ServiceConnecteurTest {

    /** Exemples livrés avec le README. */
    private static final Path EXEMPLES = Path.of("exemples", "plateforme");

    private static AccesMcf accesIntegre() {
        Properties p = new Properties();
        p.setProperty("mcf.protocole", "SIMULATION_INTEGREE");
        return new AccesMcf(new FabriqueProtocole(ConfigurationLocale.depuis(p),
                FabriqueProtocole.transportsReels(), Clock.systemUTC()));
    }

    private static ServiceConnecteur service(PlateformeDeTest plateforme, AccesMcf acces) {
        // The final callback takes a duration and ignores it, so any wait the service asks for
        // costs no time in the test.
        return new ServiceConnecteur(new ClientCanal(new Identifiants(plateforme.adresse(), "j-1", "Caisse")),
                acces, "SIMULATION_INTEGREE", new MessagesCanal.Poste("poste", "Linux", "dev"),
                Clock.systemUTC(), duree -> { });
    }

    private static JsonNode resultat(PlateformeDeTest plateforme, String commande) throws Exception {
        // The command's id is read from its example file, and exactly one result must have been
        // posted for that id.
        String id = Json.MAPPEUR.readTree(Files.readString(EXEMPLES.resolve("commandes").resolve(commande)))
                .get("id").asString();
        var requetes = plateforme.requetes("/commandes/" + id + "/resultat");
        assertEquals(1, requetes.size());
        return Json.MAPPEUR.readTree(requetes.get(0).corps());
    }

    @Test
    void unTourParTypeDeCommande() throws Exception {
        try (var plateforme = new PlateformeDeTest(); var acces = accesIntegre()) {
            plateforme.repondre("/configuration", 200, Files.readString(EXEMPLES.resolve("configuration.json")), null);
            for (String commande : new String[] {"lire-etat.json", "transaction-essai.json", "certifier-facture.json"}) {
                // Three relevé answers are queued, each holding one command, so each of the three
                // tours below handles exactly one command in array order.
                plateforme.repondre("/releve", 200, Files.readString(EXEMPLES.resolve("commandes").resolve(commande)), 1);
            }
            var service = service(plateforme, acces);
            service.tour();
            service.tour();
            service.tour();

            var etat = resultat(plateforme, "lire-etat.json");
            assertEquals("TERMINEE", etat.get("statut").asString());
            assertEquals("ACTIF", etat.get("etatMcf").get("etat").asString());
            var essai = resultat(plateforme, "transaction-essai.json");
            assertTrue(essai.get("certification").get("acceptee").asBoolean());
            var facture = resultat(plateforme, "certifier-facture.json");
            assertTrue(facture.get("certification").get("acceptee").asBoolean());
            // The invoice shows 2/2 because the test transaction certified in the previous tour,
            // on the same integrated device, already took the first number.
            assertEquals("2/2 FV", facture.get("certification").get("elementsSecurite").get("compteurs").asString());
            // Le relevé porte l'état du MCF.
            var releve = Json.MAPPEUR.readTree(plateforme.requetes("/releve").get(0).corps());
            assertEquals("ACTIF", releve.get("etatMcf").get("etat").asString());
        }
    }

    @Test
    void nouvelleVersionDeParametresRechargeLaConfiguration() throws Exception {
        try (var plateforme = new PlateformeDeTest(); var acces = accesIntegre()) {
            plateforme.repondre("/configuration", 200, "{\"versionParametres\":1}", null)
                    .repondre("/configuration", 200, "{\"versionParametres\":2}", null)
                    .repondre("/releve", 204, null, 2);
            service(plateforme, acces).tour();
            // The relevé's 204 announces version 2 while version 1 was just loaded. The single
            // tour therefore fetches the configuration a second time, and the access ends on
            // version 2.
            assertEquals(2, plateforme.requetes("/configuration").size());
            assertEquals(2, acces.version());
        }
    }

    @Test
    void unRefusDuJetonArreteLeService() throws Exception {
        try (var plateforme = new PlateformeDeTest(); var acces = accesIntegre()) {
            plateforme.repondre("/configuration", 401, null, null);
            var service = service(plateforme, acces);
            // A 401 on the first configuration read propagates out of executer as ErreurCanal
            // NON_AUTORISE and leaves the service inactive.
            var refus = assertThrows(ErreurCanal.class, service::executer);
            assertEquals(ErreurCanal.Nature.NON_AUTORISE, refus.nature());
            assertFalse(service.actif());
        }
    }
}
