/*
 * Parses the command line, runs one of the launcher commands, and turns every failure into a
 * process exit code, with messages written to the two injected streams. Pairing, starting and MCF
 * testing all find the working folder the same way and build a FabriqueProtocole from the local
 * configuration kept there. Starting and testing then read back the credentials that pairing
 * wrote. Starting and the simulator block until the JVM shuts down and rely on shutdown hooks to
 * stop the service or release the wait. Exit codes are 0 for success, 2 for bad usage, 3 for an
 * unauthorised channel refusal and 1 for any other failure.
 */
package com.evveno.fasofec.connecteur;

import com.evveno.fasofec.connecteur.canal.AdressePlateforme;
import com.evveno.fasofec.connecteur.canal.ClientCanal;
import com.evveno.fasofec.connecteur.canal.ErreurCanal;
import com.evveno.fasofec.connecteur.canal.FichierIdentifiants;
import com.evveno.fasofec.connecteur.canal.Identifiants;
import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.simulation.EmulateurMcf;
import com.evveno.fasofec.connecteur.mcf.simulation.McfSimule;
import com.evveno.fasofec.connecteur.mcf.simulation.ReglagesSimulation;
import com.evveno.fasofec.connecteur.mcf.simulation.ServeurEmulateurTcp;
import com.evveno.fasofec.connecteur.service.AccesMcf;
import com.evveno.fasofec.connecteur.service.ConfigurationLocale;
import com.evveno.fasofec.connecteur.service.FabriqueProtocole;
import com.evveno.fasofec.connecteur.service.ServiceConnecteur;
import com.evveno.fasofec.connecteur.transport.PortJSerialComm;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Point d'entrée du lanceur local (commandes : {@code appairer}, {@code demarrer}, {@code tester-mcf},
 * {@code ports}, {@code simulateur}, {@code version}). Les sorties passent par des flux {@link PrintStream}
 * injectés.
 */
public final class Application {

    /** Texte d'aide ; {@code %s} reçoit la version du connecteur. */
    private static final String AIDE =
            """
            Facteria — connecteur local %s (MCF réel : mcf.protocole=FISNANO dans connecteur.properties, protocole de
            l'annexe « Protocoles MCF-SFE » v1.1 (SECEF BF ST 1.1), vérifié sur un FIS-NANO en mode Test ; sinon MCF
            SIMULÉ — non conforme)

            Usage : java -jar fasofec-connecteur-local.jar <commande> [options]

              appairer   --plateforme <https://…> --client <identifiant> --code <XXXX-XXXX-XXXX-XXXX> [--nom-poste <nom>]
                         Échange le code affiché dans le portail (Administration › Connecteurs MCF) contre
                         l'identifiant du connecteur, rangé dans <dossier>/identifiants.properties.
              demarrer   Relie la plateforme au MCF (laisser tourner ; service Windows ou systemd).
              tester-mcf Lit l'état du MCF selon la dernière configuration reçue (diagnostic sur le poste).
              ports      Liste les ports série vus par le poste (COMn, /dev/ttyUSBn…).
              simulateur [--tcp <port>] [--ecoute <adresse>] [--etat ACTIF|BLOQUE|DESACTIVE|NON_ACTIVE]
                         [--mode-test] [--jours-test <n>] [--delai-ms <n>] [--param-block <n>] [--param-block2 <n>]
                         [--derniere-connexion-dgi <AAAA-MM-JJTHH:MM:SS>]
                         Lance un MCF SIMULÉ joignable en TCP (démonstration, sandbox). Jamais un vrai MCF.
                         --derniere-connexion-dgi : date de sa dernière connexion à la DGI (heure de Ouagadougou),
                         pour montrer l'alerte « MCF sans connexion à la DGI » ; sans elle, l'heure du lancement.
              version    Affiche la version.

            Option commune : --dossier <chemin> (sinon FASOFEC_CONNECTEUR_DOSSIER, sinon ~/.fasofec-connecteur).
            """;

    /**
     * Receives the help text, the version, the port list and success messages.
     */
    private final PrintStream sortie;
    /**
     * Receives the message of every failure that executer catches, and unknown-command and parse
     * errors.
     */
    private final PrintStream erreurs;

    /**
     * Both streams come from the caller; main passes System.out and System.err.
     */
    Application(PrintStream sortie, PrintStream erreurs) {
        this.sortie = sortie;
        this.erreurs = erreurs;
    }

    public static void main(String[] arguments) {
        // Whatever executer returns becomes the process exit status, including 0 after a normal
        // end.
        System.exit(new Application(System.out, System.err).executer(arguments));
    }

    /** Exécute la commande demandée et renvoie le code de retour du processus. */
    int executer(String... arguments) {
        LigneCommande ligne;
        try {
            // A malformed option or a missing value is reported before any command runs, followed
            // by the full help, and ends with exit code 2.
            ligne = LigneCommande.lire(arguments);
        } catch (IllegalArgumentException invalide) {
            erreurs.println(invalide.getMessage());
            sortie.printf(AIDE, VersionConnecteur.valeur());
            return 2;
        }
        try {
            // LigneCommande produces "aide" for an empty argument list, and the --aide flag shows
            // the help instead of running the command. Any other unrecognised word prints the help
            // and ends with 2.
            return switch (ligne.drapeau("aide") ? "aide" : ligne.commande()) {
                case "appairer" -> appairer(ligne);
                case "demarrer" -> demarrer(ligne);
                case "tester-mcf" -> testerMcf(ligne);
                case "ports" -> ports();
                case "simulateur" -> simulateur(ligne);
                case "version" -> {
                    sortie.println(VersionConnecteur.valeur());
                    yield 0;
                }
                case "aide" -> {
                    sortie.printf(AIDE, VersionConnecteur.valeur());
                    yield 0;
                }
                default -> {
                    erreurs.println("Commande inconnue : " + ligne.commande());
                    sortie.printf(AIDE, VersionConnecteur.valeur());
                    yield 2;
                }
            };
        } catch (IllegalArgumentException invalide) {
            // Covers missing required options, a malformed --client UUID, an unknown --etat name,
            // non-numeric integers, an unreadable date and the not-paired messages. All of these
            // end with 2 and no help text.
            erreurs.println(invalide.getMessage());
            return 2;
        } catch (ErreurCanal refus) {
            erreurs.println(refus.getMessage());
            // Only the NON_AUTORISE nature maps to 3, and every other channel error maps to 1.
            return refus.nature() == ErreurCanal.Nature.NON_AUTORISE ? 3 : 1;
        } catch (IOException | ErreurMcf echec) {
            erreurs.println(echec.getMessage());
            return 1;
        } catch (InterruptedException interruption) {
            // Restores the interrupt flag before returning 1; only the simulator's wait declares
            // this exception.
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    /**
     * Checks the platform address and the client id before any network call, then checks that the
     * protocol is available, exchanges the code, and writes credentials only after the platform
     * has answered. If the exchange throws, no credentials file is written.
     */
    private int appairer(LigneCommande ligne) throws ErreurCanal, IOException, ErreurMcf {
        Path dossier = dossier(ligne);
        URI plateforme = AdressePlateforme.valider(ligne.exiger("plateforme"));
        // UUID.fromString throws IllegalArgumentException on malformed text, so a bad client id
        // ends with code 2.
        UUID client = UUID.fromString(ligne.exiger("client"));
        var fabrique =
                new FabriqueProtocole(
                        ConfigurationLocale.charger(dossier),
                        FabriqueProtocole.transportsReels(),
                        Clock.systemUTC());
        // Vérifie la disponibilité du protocole avant d'engager l'appairage côté plateforme.
        fabrique.verifierDisponible();
        var reponse =
                ClientCanal.appairer(
                        plateforme,
                        new MessagesCanal.DemandeAppairage(
                                client,
                                ligne.exiger("code"),
                                poste(ligne),
                                fabrique.nomProtocole()));
        Path fichier =
                FichierIdentifiants.ecrire(
                        dossier, new Identifiants(plateforme, reponse.jeton(), reponse.nom()));
        sortie.println(
                "Connecteur « "
                        + reponse.nom()
                        + " » appairé. Identifiants rangés dans "
                        + fichier
                        + " (réservés au compte courant). Lancez : java -jar fasofec-connecteur-local.jar"
                        + " demarrer");
        return 0;
    }

    /**
     * Fails with code 2 when no credentials file exists in the folder. Otherwise it blocks inside
     * service.executer until that call returns.
     */
    private int demarrer(LigneCommande ligne) throws IOException, ErreurCanal, ErreurMcf {
        Path dossier = dossier(ligne);
        Identifiants identifiants =
                FichierIdentifiants.lire(dossier)
                        .orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "Connecteur non appairé : lancez d'abord la commande « appairer »"
                                                        + " (dossier "
                                                        + dossier
                                                        + ")."));
        var fabrique =
                new FabriqueProtocole(
                        ConfigurationLocale.charger(dossier),
                        FabriqueProtocole.transportsReels(),
                        Clock.systemUTC());
        // Vérifie la disponibilité du protocole avant de démarrer le service.
        fabrique.verifierDisponible();
        // The try-with-resources closes AccesMcf once executer returns or throws, including after
        // a shutdown request.
        try (var acces = new AccesMcf(fabrique)) {
            var service =
                    new ServiceConnecteur(
                            new ClientCanal(identifiants),
                            acces,
                            fabrique.nomProtocole(),
                            poste(ligne),
                            Clock.systemUTC(),
                            duree -> Thread.sleep(duree));
            // The hook is registered before executer starts, so a JVM shutdown, for example from
            // Ctrl+C, calls arreter on the running service.
            Runtime.getRuntime().addShutdownHook(new Thread(service::arreter));
            sortie.println(
                    "Connecteur « "
                            + identifiants.nom()
                            + " » démarré vers "
                            + identifiants.plateforme()
                            + " (protocole "
                            + fabrique.nomProtocole()
                            + ").");
            service.executer();
        }
        return 0;
    }

    /**
     * Unlike the other commands it skips verifierDisponible. It applies the configuration fetched
     * from the platform with the stored credentials before reading the MCF, so the platform must
     * be reachable for a local test.
     */
    private int testerMcf(LigneCommande ligne) throws IOException, ErreurCanal, ErreurMcf {
        Path dossier = dossier(ligne);
        Identifiants identifiants =
                FichierIdentifiants.lire(dossier)
                        .orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "Connecteur non appairé : lancez d'abord « appairer »."));
        var fabrique =
                new FabriqueProtocole(
                        ConfigurationLocale.charger(dossier),
                        FabriqueProtocole.transportsReels(),
                        Clock.systemUTC());
        try (var acces = new AccesMcf(fabrique)) {
            acces.configurer(new ClientCanal(identifiants).configuration());
            long debut = System.nanoTime();
            var informations = acces.informations();
            // Converts nanoseconds to milliseconds with truncation; for example 42_700_000 ns
            // gives 42 ms. Only the informations call is timed, not the configuration.
            long duree = (System.nanoTime() - debut) / 1_000_000;
            sortie.println(
                    "MCF joint sur "
                            + acces.descriptionLiaison()
                            + " en "
                            + duree
                            + " ms : état « "
                            + informations.etat().libelle()
                            + " »"
                            + (informations.modeTest() ? ", mode Test" : "")
                            + ", identificateur "
                            + informations.identificateur()
                            + (informations.simule() ? " — " + informations.mention() : ""));
        }
        return 0;
    }

    private int ports() {
        var ports = PortJSerialComm.portsDisponibles();
        // An empty list still ends with code 0, after a hint about plugging in the device.
        if (ports.isEmpty()) {
            sortie.println(
                    "Aucun port série vu par le poste : branchez le MCF (USB ou RS232) et réessayez.");
        }
        ports.forEach(sortie::println);
        return 0;
    }

    private int simulateur(LigneCommande ligne) throws IOException, InterruptedException {
        // Defaults are ACTIF, no test mode, 30 test days, both param blocks 0 and no delay. Values
        // that are not integers fail with code 2.
        ReglagesSimulation reglages =
                new ReglagesSimulation(
                        EtatMcf.valueOf(ligne.option("etat").orElse("ACTIF")),
                        ligne.drapeau("mode-test"),
                        ligne.entier("jours-test", 30),
                        ligne.entier("param-block", 0),
                        ligne.entier("param-block2", 0),
                        ligne.entier("delai-ms", 0),
                        ReglagesSimulation.NIM_SIMULE,
                        derniereConnexionDgi(ligne));
        // By default it listens only on loopback. An unresolvable --ecoute name throws
        // UnknownHostException, which is an IOException and gives code 1.
        InetAddress adresse = InetAddress.getByName(ligne.option("ecoute").orElse("127.0.0.1"));
        try (var serveur =
                new ServeurEmulateurTcp(
                        new EmulateurMcf(new McfSimule(reglages, Clock.systemUTC())),
                        adresse,
                        ligne.entier("tcp", 9100))) {
            sortie.println(
                    "MCF SIMULÉ — non conforme : écoute sur "
                            + adresse.getHostAddress()
                            + ":"
                            + serveur.port()
                            + " (état "
                            + reglages.etatInitial().libelle()
                            + (reglages.modeTest() ? ", mode Test" : "")
                            + "). Ctrl+C pour arrêter.");
            CountDownLatch arret = new CountDownLatch(1);
            Runtime.getRuntime().addShutdownHook(new Thread(arret::countDown));
            // The main thread waits here until the shutdown hook counts the latch down. Leaving
            // the try then closes the TCP server.
            arret.await();
        }
        return 0;
    }

    /**
     * Date et heure de la dernière connexion du MCF simulé à la DGI, lues sur l'option
     * {@code --derniere-connexion-dgi} (format ISO, p. ex. {@code 2026-11-26T13:08:01}) ; {@code null}
     * si elle n'est pas fournie, ce qui laisse la simulation la dater du moment de lancement.
     */
    private static LocalDateTime derniereConnexionDgi(LigneCommande ligne) {
        try {
            // An absent option yields null. Unparseable text is rethrown as
            // IllegalArgumentException with the parse error kept as its cause, so it ends with
            // code 2.
            return ligne.option("derniere-connexion-dgi").map(LocalDateTime::parse).orElse(null);
        } catch (DateTimeParseException illisible) {
            throw new IllegalArgumentException(
                    "--derniere-connexion-dgi : date et heure attendues, par exemple 2026-11-26T13:08:01",
                    illisible);
        }
    }

    /**
     * The --dossier option comes first, then the FASOFEC_CONNECTEUR_DOSSIER environment variable,
     * then .fasofec-connecteur under the user's home directory.
     */
    static Path dossier(LigneCommande ligne) {
        return ligne.option("dossier")
                .or(() -> Optional.ofNullable(System.getenv("FASOFEC_CONNECTEUR_DOSSIER")))
                .map(Path::of)
                .orElse(Path.of(System.getProperty("user.home"), ".fasofec-connecteur"));
    }

    static MessagesCanal.Poste poste(LigneCommande ligne) {
        String nom =
                ligne.option("nom-poste")
                        .orElseGet(
                                () -> {
                                    try {
                                        // If the host name cannot be resolved, the literal "poste"
                                        // is used as the post name.
                                        return InetAddress.getLocalHost().getHostName();
                                    } catch (IOException inconnu) {
                                        return "poste";
                                    }
                                });
        // The post name and the OS description are each cut to 100 characters, and the connector
        // version is sent as is.
        return new MessagesCanal.Poste(
                tronquer(nom, 100),
                tronquer(System.getProperty("os.name") + " " + System.getProperty("os.version"), 100),
                VersionConnecteur.valeur());
    }

    private static String tronquer(String texte, int longueur) {
        // Text of 100 characters or fewer is returned unchanged; a 130-character name keeps its
        // first 100 characters.
        return texte.length() <= longueur ? texte : texte.substring(0, longueur);
    }
}
