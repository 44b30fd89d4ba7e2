package com.evveno.fasofec.connecteur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.canal.FichierIdentifiants;
import com.evveno.fasofec.connecteur.canal.PlateformeDeTest;
import com.evveno.fasofec.connecteur.mcf.simulation.EmulateurMcf;
import com.evveno.fasofec.connecteur.mcf.simulation.McfSimule;
import com.evveno.fasofec.connecteur.mcf.simulation.ReglagesSimulation;
import com.evveno.fasofec.connecteur.mcf.simulation.ServeurEmulateurTcp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    private final ByteArrayOutputStream sortie = new ByteArrayOutputStream();
    private final ByteArrayOutputStream erreurs = new ByteArrayOutputStream();
    private final Application application = new Application(
            new PrintStream(sortie, true, StandardCharsets.UTF_8),
            new PrintStream(erreurs, true, StandardCharsets.UTF_8));

    @TempDir
    Path dossier;

    private String sortie() {
        return sortie.toString(StandardCharsets.UTF_8);
    }

    private String erreurs() {
        return erreurs.toString(StandardCharsets.UTF_8);
    }

    @Test
    void sansArgumentAfficheLAide() {
        assertEquals(0, application.executer());
        assertTrue(sortie().contains("Usage : java -jar fasofec-connecteur-local.jar"));
    }

    @Test
    void versionAfficheLaVersion() {
        assertEquals(0, application.executer("version"));
        assertEquals(VersionConnecteur.valeur(), sortie().strip());
    }

    @Test
    void commandeInconnueOuOptionMalFormeeDonne2() {
        assertEquals(2, application.executer("envoler"));
        assertTrue(erreurs().contains("Commande inconnue : envoler"));
        assertEquals(2, application.executer("version", "dossier"));
        assertTrue(erreurs().contains("Option inattendue : dossier"));
        assertEquals(2, application.executer("simulateur", "--tcp"));
        assertTrue(erreurs().contains("Valeur manquante pour --tcp"));
    }

    @Test
    void aideAfficheLAideSansLancerLaCommande() {
        // Sans identifiants, demarrer finirait en 2 « non appairé ».
        assertEquals(0, application.executer("demarrer", "--aide", "--dossier", dossier.toString()));
        assertTrue(sortie().contains("Usage :"));
        assertEquals("", erreurs());
    }

    @Test
    void portsListeLesPorts() {
        assertEquals(0, application.executer("ports"));
    }

    private static final String CLIENT = "3f2a1b4c-5d6e-4f70-8a9b-0c1d2e3f4a5b";

    @Test
    void appairerRangeLeJetonPourLeSeulProprietaire() throws Exception {
        try (var plateforme = new PlateformeDeTest()) {
            plateforme.repondre("/appairage", 201, "{\"connecteurId\":\"" + CLIENT
                    + "\",\"nom\":\"Caisse 1\",\"jeton\":\"j-123\"}", null);
            assertEquals(0, application.executer("appairer", "--plateforme", plateforme.adresse().toString(),
                    "--client", CLIENT, "--code", "ABCD-EFGH", "--dossier", dossier.toString()));
            assertTrue(sortie().contains("Connecteur « Caisse 1 » appairé"));
            assertTrue(plateforme.requetes("/appairage").get(0).corps().contains("\"code\":\"ABCD-EFGH\""));
            Path fichier = dossier.resolve(FichierIdentifiants.NOM);
            assertTrue(Files.readString(fichier).contains("jeton=j-123"));
            if (Files.getFileAttributeView(fichier, PosixFileAttributeView.class) != null) {
                assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(fichier)));
            }
        }
    }

    @Test
    void appairerAvecUnCodeFauxNeRangeRien() throws Exception {
        try (var plateforme = new PlateformeDeTest()) {
            plateforme.repondre("/appairage", 400, "{}", null);
            assertEquals(1, application.executer("appairer", "--plateforme", plateforme.adresse().toString(),
                    "--client", CLIENT, "--code", "FAUX", "--dossier", dossier.toString()));
            assertTrue(erreurs().startsWith("Appairage refusé"));
            assertFalse(Files.exists(dossier.resolve(FichierIdentifiants.NOM)));
        }
    }

    @Test
    void testerMcfJointLeMcfDeLaConfiguration() throws Exception {
        try (var plateforme = new PlateformeDeTest();
                var mcf = new ServeurEmulateurTcp(
                        new EmulateurMcf(new McfSimule(ReglagesSimulation.parDefaut(), Clock.systemUTC())),
                        InetAddress.getLoopbackAddress(), 0)) {
            plateforme.repondre("/configuration", 200, "{\"versionParametres\":1,\"parametresPort\":"
                    + "{\"liaison\":\"RESEAU\",\"hote\":\"localhost\",\"port\":" + mcf.port() + "}}", null);
            Files.writeString(dossier.resolve(FichierIdentifiants.NOM),
                    "plateforme=" + plateforme.adresse() + "\njeton=j-123\nnom=Caisse 1\n");
            Files.writeString(dossier.resolve("connecteur.properties"), "mcf.protocole=SIMULATION\n");
            assertEquals(0, application.executer("tester-mcf", "--dossier", dossier.toString()), erreurs());
            assertTrue(sortie().startsWith("MCF joint sur localhost:" + mcf.port()), sortie());
            assertTrue(sortie().contains("identificateur SI00000001-1"));
        }
    }

    @Test
    void identifiantsSansJetonSontIllisibles() throws Exception {
        Files.writeString(dossier.resolve(FichierIdentifiants.NOM), "plateforme=https://plateforme.example\nnom=Caisse\n");
        assertEquals(1, application.executer("demarrer", "--dossier", dossier.toString()));
        assertTrue(erreurs().contains("illisible : refaites l'appairage"));
    }
}
