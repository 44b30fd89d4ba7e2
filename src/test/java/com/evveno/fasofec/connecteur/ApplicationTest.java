package com.evveno.fasofec.connecteur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
}
