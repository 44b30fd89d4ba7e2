package com.evveno.fasofec.connecteur.mcf.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evveno.fasofec.connecteur.HorlogeReglable;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class McfSimuleTest {

    @Test
    void finDeLaPeriodeDeTestDesactive() throws Exception {
        var horloge = new HorlogeReglable();
        var mcf = new McfSimule(ReglagesSimulation.parDefaut().enModeTest(2), horloge);
        horloge.avancer(Duration.ofDays(2).minusSeconds(1));
        assertEquals(EtatMcf.ACTIF, mcf.etat());
        horloge.avancer(Duration.ofSeconds(1));
        assertEquals(EtatMcf.DESACTIVE, mcf.etat());
        var rejet = mcf.certifier(ProtocoleSimulationTest.facture("F-1"));
        assertEquals("MCF_NON_ACTIF", rejet.codeRejet());
    }

    @Test
    void paramBlockBloqueEtLAuditDebloque() {
        var horloge = new HorlogeReglable();
        var mcf = new McfSimule(ReglagesSimulation.parDefaut().avecBlocage(3, 0), horloge);
        horloge.avancer(Duration.ofDays(4));
        assertEquals(EtatMcf.BLOQUE, mcf.etat());
        mcf.simulerAuditDistant();
        assertEquals(EtatMcf.ACTIF, mcf.etat());
    }

    @Test
    void paramBlock2BloqueApresTropDeFactures() throws Exception {
        var mcf = new McfSimule(ReglagesSimulation.parDefaut().avecBlocage(0, 1), new HorlogeReglable());
        mcf.certifier(ProtocoleSimulationTest.facture("F-1"));
        assertEquals(EtatMcf.ACTIF, mcf.etat());
        mcf.certifier(ProtocoleSimulationTest.facture("F-2"));
        assertEquals(EtatMcf.BLOQUE, mcf.etat());
        assertFalse(mcf.certifier(ProtocoleSimulationTest.facture("F-3")).acceptee());
        mcf.simulerAuditDistant();
        assertEquals(EtatMcf.ACTIF, mcf.etat());
    }
}
