/*
 * Covers how the protocol factory picks a device from local properties. The integrated simulation
 * needs no link and hands out one shared instance. The official protocol is refused. Unreadable
 * property values fail as soon as the configuration is parsed. The helper turns alternating key
 * and value arguments into Properties before ConfigurationLocale.depuis reads them.
 */
package com.evveno.fasofec.connecteur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.simulation.ProtocoleSimulationTest;

import java.time.Clock;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FabriqueProtocoleTest {

    private static ConfigurationLocale configuration(String... cleValeur) {
        Properties p = new Properties();
        // Pairs are read two at a time, so an odd number of arguments would index past the end of
        // the array.
        for (int i = 0; i < cleValeur.length; i += 2) {
            p.setProperty(cleValeur[i], cleValeur[i + 1]);
        }
        return ConfigurationLocale.depuis(p);
    }

    @Test
    void simulationIntegreeSansLiaison() throws Exception {
        var fabrique = new FabriqueProtocole(configuration("mcf.protocole", "SIMULATION_INTEGREE"),
                FabriqueProtocole.transportsReels(), Clock.systemUTC());
        try (var acces = new AccesMcf(fabrique)) {
            acces.configurer(new MessagesCanal.ConfigurationConnecteur(1, null, 60));
            assertTrue(acces.informations().simule());
            assertTrue(acces.certifier(ProtocoleSimulationTest.facture("F-1")).reponse().acceptee());
            // Le MCF intégré survit à une nouvelle configuration : le numéro reste connu.
            acces.configurer(new MessagesCanal.ConfigurationConnecteur(2, null, 60));
            assertEquals("NUMERO_DEJA_CERTIFIE",
                    acces.certifier(ProtocoleSimulationTest.facture("F-1")).reponse().codeRejet());
        }
        // Two creations with null arguments give the very same object, which is why invoice F-1
        // was still known after the reconfiguration above.
        assertSame(fabrique.creer(null, null), fabrique.creer(null, null));
    }

    @Test
    void officielEstRefuse() {
        var fabrique = new FabriqueProtocole(configuration("mcf.protocole", "OFFICIEL"),
                FabriqueProtocole.transportsReels(), Clock.systemUTC());
        // The refusal is raised by verifierDisponible itself with PROTOCOLE_INDISPONIBLE. It also
        // surfaces through AccesMcf when information is first asked for.
        var refus = assertThrows(ErreurMcf.class, fabrique::verifierDisponible);
        assertEquals(CategorieErreur.PROTOCOLE_INDISPONIBLE, refus.categorie());
        assertThrows(ErreurMcf.class, () -> new AccesMcf(fabrique).informations());
    }

    @Test
    void configurationLocaleRefuseLesValeursIllisibles() {
        // With no property set, the protocol defaults to SIMULATION.
        assertEquals(ModeProtocole.SIMULATION, configuration().protocole());
        var refus = assertThrows(IllegalArgumentException.class,
                () -> configuration("mcf.protocole", "SERIE"));
        assertTrue(refus.getMessage().contains("mcf.protocole"));
        // Each of these values is refused with IllegalArgumentException while the properties are
        // parsed: a delay of 50, "oui" for the FIS-NANO flag, "vrai" for the simulation test mode
        // and "hier" as a date-time.
        assertThrows(IllegalArgumentException.class, () -> configuration("mcf.delai-reponse-ms", "50"));
        assertThrows(IllegalArgumentException.class,
                () -> configuration("mcf.fisnano.mode-test-exige", "oui"));
        assertThrows(IllegalArgumentException.class, () -> configuration("simulation.mode-test", "vrai"));
        assertThrows(IllegalArgumentException.class,
                () -> configuration("simulation.derniere-connexion-dgi", "hier"));
    }
}
