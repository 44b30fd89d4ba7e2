package com.evveno.fasofec.connecteur.canal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ClientCanalTest {

    private static MessagesCanal.Releve releve() {
        return new MessagesCanal.Releve("dev", "SIMULATION", null, null);
    }

    @Test
    void statutsDuReleve() throws Exception {
        try (var plateforme = new PlateformeDeTest()) {
            plateforme.repondre("/releve", 204, null, 3)
                    .repondre("/releve", 200, "{\"id\":\"0b7c9e0e-4a55-4b9e-8f3a-4c0d3f3a8b11\","
                            + "\"type\":\"LIRE_ETAT\",\"versionParametres\":3,\"delaiSecondes\":null}", 3)
                    .repondre("/releve", 401, null, null);
            var client = new ClientCanal(new Identifiants(plateforme.adresse(), "j-1", "Caisse"));

            var vide = client.releve(releve());
            assertTrue(vide.commande().isEmpty());
            assertEquals(3, vide.versionParametres());
            // delaiSecondes nul : la commande est lue quand même.
            assertEquals("LIRE_ETAT", client.releve(releve()).commande().orElseThrow().type());
            var refus = assertThrows(ErreurCanal.class, () -> client.releve(releve()));
            assertEquals(ErreurCanal.Nature.NON_AUTORISE, refus.nature());

            var requete = plateforme.requetes.get(0);
            assertEquals("/instance" + ClientCanal.CHEMIN + "/releve", requete.chemin());
            assertEquals("Connecteur j-1", requete.autorisation());
        }
    }

    @Test
    void erreursServeurEtRefus() throws Exception {
        try (var plateforme = new PlateformeDeTest()) {
            plateforme.repondre("/configuration", 503, null, null)
                    .repondre("/configuration", 404, null, null);
            var client = new ClientCanal(new Identifiants(plateforme.adresse(), "j-1", "Caisse"));
            var indisponible = assertThrows(ErreurCanal.class, client::configuration);
            assertEquals(ErreurCanal.Nature.INDISPONIBLE, indisponible.nature());
            var refusee = assertThrows(ErreurCanal.class, client::configuration);
            assertEquals(ErreurCanal.Nature.REFUSEE, refusee.nature());
            assertEquals("Configuration refusée par la plateforme. (404)", refusee.getMessage());
        }
    }

    @Test
    void adressePlateformeRefuseCeQuiNEstPasChiffreOuPropre() {
        assertEquals(URI.create("https://plateforme.example/bf"),
                AdressePlateforme.valider("https://plateforme.example/bf/"));
        assertEquals("localhost", AdressePlateforme.valider("http://localhost:8080").getHost());
        var enClair = assertThrows(IllegalArgumentException.class,
                () -> AdressePlateforme.valider("http://plateforme.example"));
        assertTrue(enClair.getMessage().startsWith("Adresse non chiffrée refusée"));
        assertThrows(IllegalArgumentException.class, () -> AdressePlateforme.valider(" "));
        assertThrows(IllegalArgumentException.class,
                () -> AdressePlateforme.valider("https://moi:secret@plateforme.example"));
        assertThrows(IllegalArgumentException.class,
                () -> AdressePlateforme.valider("https://plateforme.example?jeton=1"));
    }
}
