/*
 * Builds the connector's local settings from the properties file: charger reads the file as UTF-8
 * when it exists, or else returns parDefaut, and depuis turns the Properties into the record. Each
 * key goes through valeur, which takes the given text or a default, strips it, parses it, and
 * reports a failure under the key's name. The compact constructor then checks the result, so every
 * path, file or code, meets the same rules.
 */
package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.fisnano.ReglagesFisNano;
import com.evveno.fasofec.connecteur.mcf.simulation.ReglagesSimulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

/**
 * Réglages que le connecteur tire de son poste&nbsp;: le fichier
 * {@code connecteur.properties}.
 *
 * <p>Un réglage absent prend sa valeur par défaut&nbsp;; un réglage illisible
 * est refusé avec son nom.</p>
 */
public record ConfigurationLocale(
        ModeProtocole protocole,
        int delaiReponseMs,
        ReglagesSimulation simulation,
        ReglagesFisNano fisnano) {

    /** Fichier du connecteur, dans le répertoire de configuration. */
    public static final String NOM = "connecteur.properties";

    /**
     * Runs for every construction, including depuis: a delay of 99 from the file is refused here,
     * with a message that names the key but not the file.
     */
    public ConfigurationLocale {
        Objects.requireNonNull(protocole, "protocole");
        Objects.requireNonNull(simulation, "simulation");
        Objects.requireNonNull(fisnano, "fisnano");
        if (delaiReponseMs < 100) {
            throw new IllegalArgumentException("mcf.delai-reponse-ms : 100 ms au moins");
        }
    }

    /** Constructeur sans réglages FisNano&nbsp;: ceux-ci prennent leurs valeurs par défaut. */
    public ConfigurationLocale(ModeProtocole protocole, int delaiReponseMs, ReglagesSimulation simulation) {
        this(protocole, delaiReponseMs, simulation, ReglagesFisNano.parDefaut());
    }

    /** Réglages par défaut&nbsp;: simulation, délai de réponse de 5&nbsp;s. */
    public static ConfigurationLocale parDefaut() {
        return new ConfigurationLocale(
                ModeProtocole.SIMULATION, 5000, ReglagesSimulation.parDefaut());
    }

    /** Charge le fichier s'il existe, les valeurs par défaut sinon. */
    public static ConfigurationLocale charger(Path dossier) throws IOException {
        Path fichier = dossier.resolve(NOM);
        // A missing path, or a directory with that name, gives the defaults and no error.
        if (!Files.isRegularFile(fichier)) {
            return parDefaut();
        }
        Properties p = new Properties();
        try (InputStream entree = Files.newInputStream(fichier)) {
            // Lu en UTF-8, et non en ISO-8859-1 comme Properties.load(InputStream).
            p.load(new InputStreamReader(entree, StandardCharsets.UTF_8));
        }
        return depuis(p);
    }

    /** Lecture pure, testable sans passer par un fichier. */
    public static ConfigurationLocale depuis(Properties p) {
        // valueOf matches the enum constant name exactly after stripping, so " SIMULATION " is
        // accepted and "simulation" is refused.
        ModeProtocole protocole = valeur(
                "mcf.protocole", p, ModeProtocole.SIMULATION.name(), ModeProtocole::valueOf);
        int delai = valeur("mcf.delai-reponse-ms", p, "5000", Integer::parseInt);

        // The simulated NIM is fixed here and never read from the file.
        ReglagesSimulation simulation = new ReglagesSimulation(
                valeur("simulation.etat", p, EtatMcf.ACTIF.name(), EtatMcf::valueOf),
                valeur("simulation.mode-test", p, "false", ConfigurationLocale::booleen),
                valeur("simulation.jours-test", p, "30", Integer::parseInt),
                valeur("simulation.param-block", p, "0", Integer::parseInt),
                valeur("simulation.param-block2", p, "0", Integer::parseInt),
                valeur("simulation.delai-ms", p, "0", Integer::parseInt),
                ReglagesSimulation.NIM_SIMULE,
                // Vide&nbsp;: aucune dernière connexion connue.
                valeur("simulation.derniere-connexion-dgi", p, "",
                        texte -> texte.isEmpty() ? null : LocalDateTime.parse(texte)));

        // Defaults are turned into text so that they go through the same parsers as values from
        // the file.
        ReglagesFisNano defaut = ReglagesFisNano.parDefaut();
        ReglagesFisNano fisnano = new ReglagesFisNano(
                valeur("mcf.fisnano.mode-test-exige", p,
                        String.valueOf(defaut.modeTestExige()), ConfigurationLocale::booleen),
                valeur("mcf.fisnano.prefixe-mode-test", p, defaut.prefixeModeTest(), texte -> texte),
                valeur("mcf.fisnano.attente-occupe-max-ms", p,
                        String.valueOf(defaut.attenteOccupeMaxMs()), Integer::parseInt),
                valeur("mcf.fisnano.intervalle-factures-ms", p,
                        String.valueOf(defaut.intervalleFacturesMs()), Integer::parseInt),
                valeur("mcf.fisnano.ecart-taxe-bloquant", p,
                        String.valueOf(defaut.ecartTaxeBloquant()), ConfigurationLocale::booleen),
                valeur("mcf.fisnano.informations-supplementaires", p,
                        String.valueOf(defaut.informationsSupplementaires()), ConfigurationLocale::booleen));

        return new ConfigurationLocale(protocole, delai, simulation, fisnano);
    }

    /** Lecture stricte&nbsp;: contrairement à {@link Boolean#parseBoolean}, refuse tout texte autre que true ou false. */
    private static boolean booleen(String texte) {
        // Case is ignored and the text is already stripped, so "TRUE" passes while "yes", "1" or
        // an empty value is refused.
        if (!"true".equalsIgnoreCase(texte) && !"false".equalsIgnoreCase(texte)) {
            throw new IllegalArgumentException("true ou false attendu");
        }
        return Boolean.parseBoolean(texte);
    }

    /**
     * getProperty gives the default only when the key is absent, so a present but empty key such
     * as "mcf.delai-reponse-ms=" gives "", which parseInt refuses. The default is stripped too.
     */
    private static <T> T valeur(String cle, Properties p, String defaut, Function<String, T> lecture) {
        String texte = p.getProperty(cle, defaut).strip();
        try {
            return lecture.apply(texte);
        } catch (RuntimeException refus) {
            throw new IllegalArgumentException(
                    "connecteur.properties : valeur refusée pour " + cle + " (« " + texte + " »)", refus);
        }
    }
}
