package com.evveno.fasofec.connecteur.mcf.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.LigneTransaction;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;
import com.evveno.fasofec.connecteur.transport.LiaisonReseau;
import com.evveno.fasofec.connecteur.transport.LiaisonSerie;
import com.evveno.fasofec.connecteur.transport.TransportReseau;
import com.evveno.fasofec.connecteur.transport.TransportSerie;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

public class ProtocoleSimulationTest {

    public static TransactionMcf facture(String numero) {
        return new TransactionMcf(numero, "FV",
                List.of(new LigneTransaction("Riz", BigDecimal.ONE, new BigDecimal("1500"),
                        new BigDecimal("1500"), "B")),
                new BigDecimal("1500"));
    }

    @Test
    void simulateurTcpCertifieEtRefuseLeMemeNumero() throws Exception {
        var dgi = LocalDateTime.of(2026, 11, 26, 13, 8, 1);
        var reglages = ReglagesSimulation.parDefaut().avecDerniereConnexionDgi(dgi);
        try (var serveur = new ServeurEmulateurTcp(
                        new EmulateurMcf(new McfSimule(reglages, Clock.systemUTC())),
                        InetAddress.getLoopbackAddress(), 0);
                var protocole = new ProtocoleSimulation(
                        new TransportReseau(new LiaisonReseau("127.0.0.1", serveur.port())), 2000)) {
            var informations = protocole.informations();
            assertEquals(EtatMcf.ACTIF, informations.etat());
            assertEquals("SI00000001-1", informations.identificateur());
            assertTrue(informations.simule());

            var reponse = protocole.certifier(facture("F-1"));
            assertTrue(reponse.acceptee());
            assertTrue(reponse.elementsSecurite().complets());
            assertEquals("1/1 FV", reponse.elementsSecurite().compteurs());

            var doublon = protocole.certifier(facture("F-1"));
            assertFalse(doublon.acceptee());
            assertEquals("NUMERO_DEJA_CERTIFIE", doublon.codeRejet());

            assertEquals(Optional.of(dgi), protocole.derniereConnexionAdministration());
        }
    }

    @Test
    void simulationSurLiaisonSerieEtCableTire() throws Exception {
        try (var mcf = new McfSimuleEnMemoire(ReglagesSimulation.parDefaut(), Clock.systemUTC());
                var protocole = new ProtocoleSimulation(
                        new TransportSerie(LiaisonSerie.parDefaut("COM3"), mcf.port()), 2000)) {
            assertTrue(protocole.certifier(facture("F-2")).acceptee());
            assertEquals(1, mcf.mcf().fdoc());

            mcf.port().debrancher();
            var erreur = assertThrows(ErreurMcf.class, protocole::informations);
            assertEquals(CategorieErreur.MCF_INJOIGNABLE, erreur.categorie());
        }
    }

    @Test
    void tramesSimulationVerifientLaSomme() throws Exception {
        String trame = new String(TramesSimulation.encoder("{\"id\":1}"), "UTF-8");
        assertEquals("{\"id\":1}", TramesSimulation.decoder(trame));
        String abimee = trame.replace("\"id\":1", "\"id\":2");
        var refus = assertThrows(TramesSimulation.TrameInvalide.class, () -> TramesSimulation.decoder(abimee));
        assertEquals("Somme de contrôle fausse", refus.getMessage());
        assertThrows(TramesSimulation.TrameInvalide.class, () -> TramesSimulation.decoder("SIM1 {}"));
    }
}
