package com.evveno.fasofec.connecteur.mcf.fisnano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TrameFisNanoTest {

    @Test
    void requeteSelonLAnnexe() {
        // SOH, LEN = 32 + 4, SEQ, CODE, 05, somme 0x20 + 0x24 + 0xC1 + 0x05 = 0x10A, ETX
        assertEquals("01 24 20 c1 05 30 31 30 3a 03", TrameFisNano.hex(TrameFisNano.requete(0x20, 0xC1, new byte[0])));
    }

    @Test
    void uneReponseSurvitAuTrajet() throws Exception {
        byte[] trame = TrameFisNano.reponse(0x2A, 0x31, "1180.00,1000.00,180.00".getBytes(StandardCharsets.UTF_8),
                TrameFisNano.statutNormal());
        assertTrue(TrameFisNano.complete(trame));
        var reponse = TrameFisNano.lire(trame);
        assertEquals(0x2A, reponse.seq());
        assertEquals(0x31, reponse.commande());
        assertEquals("1180.00,1000.00,180.00", reponse.donnees());
        assertArrayEquals(TrameFisNano.statutNormal(), reponse.statut());
        assertTrue(reponse.normale());
    }

    @Test
    void uneSommeOuUneLongueurFausseEstRefusee() {
        byte[] trame = TrameFisNano.reponse(0x2A, 0xC3, "R".getBytes(StandardCharsets.UTF_8), TrameFisNano.statutNormal());
        byte[] abimee = trame.clone();
        abimee[4] = 'S';
        var somme = assertThrows(TrameFisNano.TrameIllisible.class, () -> TrameFisNano.lire(abimee));
        assertTrue(somme.getMessage().contains("somme de contrôle fausse"));

        // LEN faux, somme recalculée : seule la longueur trahit la trame.
        byte[] longueur = trame.clone();
        longueur[1]++;
        int enq = longueur.length - 6;
        System.arraycopy(TrameFisNano.bcc(Arrays.copyOfRange(longueur, 1, enq + 1)), 0, longueur, enq + 1, 4);
        var len = assertThrows(TrameFisNano.TrameIllisible.class, () -> TrameFisNano.lire(longueur));
        assertTrue(len.getMessage().contains("longueur LEN incohérente"));
    }
}
