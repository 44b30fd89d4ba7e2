package com.evveno.fasofec.connecteur.mcf.fisnano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.LigneTransaction;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;
import com.evveno.fasofec.connecteur.transport.LiaisonSerie;
import com.evveno.fasofec.connecteur.transport.PortSerieMemoire;
import com.evveno.fasofec.connecteur.transport.TransportSerie;
import com.evveno.fasofec.connecteur.transport.TuyauMemoire;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProtocoleFisNanoTest {

    private static final String SILENCE = "<silence>";
    private static final String NAK = "<nak>";
    private static final String ETAT = "FN01000001-1,00012345A,16/12/2026 10:00:00,0,0,0,,,,,,"
            + "0.0,18.0" + ",0.0".repeat(14) + ",0.0,0.0,0.0,0.0";
    private static final String SOUS_TOTAL = "1180.00,0.00,1180.00" + ",0.00".repeat(14)
            + ",0.00,180.00" + ",0.00".repeat(14) + ",0.00,0.00";
    private static final String SIGNATURE = "1,1,FV,16/12/2026 10:00:00,FN01000001-1,1180.00,TESTFACTABCDEFGH12345678,F-1";

    /** MCF scripté : répond à chaque trame avec la réponse prévue pour sa commande. */
    private final TuyauMemoire versMcf = new TuyauMemoire();
    private final TuyauMemoire depuisMcf = new TuyauMemoire();
    private final Map<Integer, String> reponses = new ConcurrentHashMap<>(Map.of(
            0xC1, ETAT, 0xC2, "FN01000001-1,0,20261201080000", 0xC3, "R", 0xC0, "R",
            0x31, "1180.00,1000.00,180.00", 0x33, SOUS_TOTAL, 0x35, "R0", 0x38, SIGNATURE));
    /** Réponses à donner une fois, avant celles de {@link #reponses}. */
    private final Map<Integer, Deque<String>> prochaines = new ConcurrentHashMap<>();
    /** Commande et séquence de chaque trame reçue. */
    private final List<int[]> trames = new CopyOnWriteArrayList<>();
    private final Thread mcf = Thread.ofPlatform().daemon().start(this::repondre);

    private final ProtocoleFisNano protocole = new ProtocoleFisNano(
            new TransportSerie(LiaisonSerie.parDefaut("COM3"), new PortSerieMemoire(versMcf, depuisMcf)),
            1000, ReglagesFisNano.parDefaut(), System::nanoTime, millis -> { });

    @AfterEach
    void fermer() {
        versMcf.fermer();
        depuisMcf.fermer();
    }

    private void repondre() {
        InputStream entree = versMcf.entree();
        try {
            for (int octet; (octet = entree.read()) >= 0;) {
                if (octet != TrameFisNano.SOH) {
                    continue;
                }
                byte[] corps = entree.readNBytes(entree.read() - 32 - 1 + 5);
                int seq = corps[0] & 0xff;
                int code = corps[1] & 0xff;
                trames.add(new int[] {code, seq});
                Deque<String> file = prochaines.get(code);
                String donnees = file == null || file.isEmpty() ? reponses.get(code) : file.poll();
                if (donnees.equals(NAK)) {
                    depuisMcf.ecrire(new byte[] {TrameFisNano.NAK});
                } else if (!donnees.equals(SILENCE)) {
                    depuisMcf.ecrire(TrameFisNano.reponse(seq, code,
                            donnees.getBytes(StandardCharsets.UTF_8), TrameFisNano.statutNormal()));
                }
            }
        } catch (IOException ferme) {
            // fin du test
        }
    }

    private void ensuite(int code, String... donnees) {
        prochaines.computeIfAbsent(code, c -> new ArrayDeque<>()).addAll(List.of(donnees));
    }

    private List<Integer> commandes() {
        return trames.stream().map(t -> t[0]).toList();
    }

    private static TransactionMcf facture(String numero, String modePrix, List<TransactionMcf.PaiementMcf> paiements) {
        var ligne = new LigneTransaction("Riz", BigDecimal.ONE, new BigDecimal("1180"), new BigDecimal("1180"),
                "B", null, new BigDecimal("18"), new BigDecimal("1000"), new BigDecimal("180"));
        var contexte = new TransactionMcf.ContexteFacture(modePrix, "00012345A", "FACTERIA",
                new TransactionMcf.Operateur("1", "Awa"), null, null, null, paiements,
                new TransactionMcf.MontantsAttendus(new BigDecimal("1180"), BigDecimal.ZERO,
                        List.of(new TransactionMcf.MontantGroupe("B", new BigDecimal("1180"), new BigDecimal("180")))));
        return new TransactionMcf(numero, "FV", List.of(ligne), new BigDecimal("1180"), contexte);
    }

    private static TransactionMcf facture(String numero) {
        return facture(numero, "TTC", List.of(new TransactionMcf.PaiementMcf("ESPECES", new BigDecimal("1180"))));
    }

    @Test
    void certificationAcceptee() throws Exception {
        var reponse = protocole.certifier(facture("F-1"));
        assertTrue(reponse.acceptee(), reponse.toString());
        assertEquals("TEST-FACT-ABCD-EFGH-1234-5678", reponse.elementsSecurite().codeSecef());
        assertEquals("FN01000001-1", reponse.elementsSecurite().identificateur());
        assertEquals("1/1 FV", reponse.elementsSecurite().compteurs());
        assertEquals(List.of(0xC1, 0xC3, 0xC0, 0x31, 0x33, 0x35, 0x38, 0xC1), commandes());
    }

    @Test
    void unRejetAvantLaClotureEstSuiviDUnC1() throws Exception {
        ensuite(0xC0, "E:numéro déjà utilisé");
        var reponse = protocole.certifier(facture("F-1"));
        assertFalse(reponse.acceptee());
        assertEquals("MCF-C0", reponse.codeRejet());
        assertEquals("numéro déjà utilisé", reponse.motifRejet());
        assertEquals(List.of(0xC1, 0xC3, 0xC0, 0xC1), commandes());
    }

    @Test
    void unEcartDeMontantAnnuleLaFacture() {
        ensuite(0x33, SOUS_TOTAL.replaceFirst("^1180.00", "1190.00"));
        var erreur = assertThrows(ErreurMcf.class, () -> protocole.certifier(facture("F-1")));
        assertEquals(CategorieErreur.ECART_MONTANT, erreur.categorie());
        assertEquals(List.of(0xC1, 0xC3, 0xC0, 0x31, 0x33, 0xC1), commandes());
    }

    @Test
    void uneSignatureHorsModeTestBloqueLeConnecteur() {
        ensuite(0x38, SIGNATURE.replace("TESTFACT", "PRODFACT"));
        var erreur = assertThrows(ErreurMcf.class, () -> protocole.certifier(facture("F-1")));
        assertEquals(CategorieErreur.MODE_TEST_NON_CONFIRME, erreur.categorie());
        int envoyees = trames.size();
        var bloquee = assertThrows(ErreurMcf.class, () -> protocole.certifier(facture("F-2")));
        assertEquals(CategorieErreur.CERTIFICATION_BLOQUEE, bloquee.categorie());
        assertEquals(envoyees, trames.size());
    }

    @Test
    void apresUnNakLaMemeTrameRepartEtTropDeNakEchouent() throws Exception {
        ensuite(0xC1, NAK);
        assertEquals("FN01000001-1", protocole.informations().identificateur());
        assertEquals(2, trames.size());
        assertEquals(trames.get(0)[1], trames.get(1)[1]);

        ensuite(0xC1, NAK, NAK, NAK, NAK);
        var erreur = assertThrows(ErreurMcf.class, protocole::informations);
        assertEquals(CategorieErreur.REPONSE_ILLISIBLE, erreur.categorie());
        assertEquals(2 + 1 + ProtocoleFisNano.REPETITIONS_NAK_MAX, trames.size());
    }

    @Test
    void sansReponseLeDelaiEstDepasse() {
        ensuite(0xC2, SILENCE);
        var erreur = assertThrows(ErreurMcf.class, protocole::derniereConnexionAdministration);
        assertEquals(CategorieErreur.DELAI_DEPASSE, erreur.categorie());
    }

    @Test
    void sansReponseA38LIssueEstIncertaineEtLaFactureNonAnnulee() {
        ensuite(0x38, SILENCE);
        var erreur = assertThrows(ErreurMcf.class, () -> protocole.certifier(facture("F-1")));
        assertEquals(CategorieErreur.ISSUE_INCERTAINE, erreur.categorie());
        assertTrue(erreur.detail().endsWith("Facture à réconcilier, jamais renvoyée."), erreur.detail());
        // Seul le C1 qui relit l'état suit la clôture : aucune annulation n'est tentée avant.
        assertEquals(List.of(0xC1, 0xC3, 0xC0, 0x31, 0x33, 0x35, 0x38, 0xC1), commandes());
        assertTrue(erreur.detail().contains("aucune facture certifiée"), erreur.detail());
    }

    @Test
    void uneFactureIncompleteEstRefuseeSansRienEnvoyer() throws Exception {
        var sansContexte = protocole.certifier(new TransactionMcf("F-1", "FV", facture("F-1").lignes(), BigDecimal.TEN));
        var horsTaxes = protocole.certifier(facture("F-1", "HT", facture("F-1").facture().paiements()));
        var sansPaiement = protocole.certifier(facture("F-1", "TTC", List.of()));
        for (var refus : List.of(sansContexte, horsTaxes, sansPaiement)) {
            assertFalse(refus.acceptee());
            assertEquals("FASOFEC-CONTROLE", refus.codeRejet());
        }
        assertTrue(horsTaxes.motifRejet().contains("seul le mode TTC"));
        assertTrue(sansPaiement.motifRejet().endsWith("facture sans paiement"));
        assertTrue(trames.isEmpty());
    }
}
