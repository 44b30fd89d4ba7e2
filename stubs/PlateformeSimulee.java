/*
 * STAND-IN FOR THE INVOICING PLATFORM — not the platform itself. It serves, on 127.0.0.1 only, the
 * calls that the connector's ClientCanal makes under /api/v1/canal-connecteur (pairing, relevé,
 * résultat, configuration), and keeps its whole state as plain files in one folder, so that a
 * person drives it by writing files:
 *   <dossier>/configuration.json   the connector's configuration, written by the person;
 *   <dossier>/commandes/*.json     commands waiting for the connector, the oldest handed first;
 *   <dossier>/releve.json          the last relevé received;
 *   <dossier>/resultats/<id>.json  the result of each command;
 *   <dossier>/jeton.txt            the token given at pairing, kept across restarts;
 *   <dossier>/codes-utilises.txt   the pairing codes already used.
 * JSON passes through as text; no JSON library is needed. Run it with the JDK's source launcher:
 *   java stubs/PlateformeSimulee.java --port 8080 --dossier <dossier> --code <XXXX-XXXX-XXXX-XXXX>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Plateforme simulée, pilotée par les fichiers de son dossier. */
public final class PlateformeSimulee {

    /** Durée pendant laquelle un relevé sans commande est retenu avant la réponse 204. */
    private static final long ATTENTE_RELEVE_MS = 20_000;

    private static final Pattern RESULTAT = Pattern.compile(".*/commandes/([^/]+)/resultat$");

    private final Path dossier;
    private final String code;

    private PlateformeSimulee(Path dossier, String code) {
        this.dossier = dossier;
        this.code = code;
    }

    public static void main(String[] arguments) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            options.put(arguments[i].replaceFirst("^--", ""), arguments[i + 1]);
        }
        if (!options.containsKey("dossier") || !options.containsKey("code")) {
            System.err.println("Usage : java stubs/PlateformeSimulee.java --port 8080 --dossier <dossier> --code <XXXX-XXXX-XXXX-XXXX>");
            System.exit(2);
        }
        Path dossier = Path.of(options.get("dossier"));
        Files.createDirectories(dossier.resolve("commandes"));
        Files.createDirectories(dossier.resolve("resultats"));
        var plateforme = new PlateformeSimulee(dossier, options.get("code"));
        int port = Integer.parseInt(options.getOrDefault("port", "8080"));
        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/", plateforme::traiter);
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.start();
        System.out.println("PLATEFORME SIMULÉE sur http://127.0.0.1:" + port + " (dossier " + dossier.toAbsolutePath() + ")");
    }

    private void traiter(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath();
        String methode = echange.getRequestMethod();
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int statut;
        try {
            statut = repondre(echange, methode, chemin, corps);
        } catch (IOException | RuntimeException erreur) {
            statut = envoyer(echange, 500, "{\"erreur\":\"" + erreur.getClass().getSimpleName() + "\"}");
        }
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + methode + " " + chemin + " -> " + statut);
    }

    private int repondre(HttpExchange echange, String methode, String chemin, String corps) throws IOException {
        if (methode.equals("POST") && chemin.endsWith("/appairage")) {
            return appairer(echange, corps);
        }
        Optional<String> jeton = lireSiPresent(dossier.resolve("jeton.txt"));
        String autorisation = echange.getRequestHeaders().getFirst("Authorization");
        if (jeton.isEmpty() || !("Connecteur " + jeton.get()).equals(autorisation)) {
            return envoyer(echange, 401, "{\"erreur\":\"NON_AUTORISE\"}");
        }
        if (methode.equals("GET") && chemin.endsWith("/configuration")) {
            return envoyer(echange, 200, configuration());
        }
        if (methode.equals("POST") && chemin.endsWith("/releve")) {
            Files.writeString(dossier.resolve("releve.json"), corps);
            return releve(echange);
        }
        Matcher resultat = RESULTAT.matcher(chemin);
        if (methode.equals("POST") && resultat.matches()) {
            Files.writeString(dossier.resolve("resultats").resolve(resultat.group(1) + ".json"), corps);
            return envoyer(echange, 204, null);
        }
        return envoyer(echange, 404, "{\"erreur\":\"INCONNU\"}");
    }

    /** Le code n'est reçu qu'une fois : il est noté comme utilisé et un nouveau jeton est rangé. */
    private synchronized int appairer(HttpExchange echange, String corps) throws IOException {
        Path utilises = dossier.resolve("codes-utilises.txt");
        String recu = champ(corps, "code").orElse("");
        boolean dejaUtilise = lireSiPresent(utilises).map(texte -> texte.lines().anyMatch(recu::equals)).orElse(false);
        if (!recu.equals(code) || dejaUtilise) {
            return envoyer(echange, 400, "{\"erreur\":\"CODE_REFUSE\"}");
        }
        Files.writeString(utilises, recu + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        byte[] aleatoire = new byte[32];
        new SecureRandom().nextBytes(aleatoire);
        String jeton = Base64.getUrlEncoder().withoutPadding().encodeToString(aleatoire);
        Files.writeString(dossier.resolve("jeton.txt"), jeton);
        String nom = "Connecteur de " + champ(corps, "nom").orElse("démonstration");
        return envoyer(echange, 201, "{\"connecteurId\":\"" + UUID.randomUUID() + "\",\"nom\":\"" + nom
                + "\",\"jeton\":\"" + jeton + "\"}");
    }

    /** Remet la plus ancienne commande en attente, ou 204 si aucune n'arrive pendant l'attente. */
    private int releve(HttpExchange echange) throws IOException {
        long fin = System.currentTimeMillis() + ATTENTE_RELEVE_MS;
        Optional<String> commande = prendreCommande();
        while (commande.isEmpty() && System.currentTimeMillis() < fin) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException interruption) {
                Thread.currentThread().interrupt();
                break;
            }
            commande = prendreCommande();
        }
        // La version est lue au moment de répondre, pour qu'un changement soit vu aussitôt.
        echange.getResponseHeaders().set("X-Fasofec-Version-Parametres",
                champ(configuration(), "versionParametres").orElse("0"));
        return commande.isPresent() ? envoyer(echange, 200, commande.get()) : envoyer(echange, 204, null);
    }

    private synchronized Optional<String> prendreCommande() throws IOException {
        Optional<Path> plusAncienne;
        try (Stream<Path> fichiers = Files.list(dossier.resolve("commandes"))) {
            plusAncienne = fichiers.filter(f -> f.toString().endsWith(".json"))
                    .min(Comparator.comparing((Path f) -> f.toFile().lastModified()).thenComparing(Path::toString));
        }
        if (plusAncienne.isEmpty()) {
            return Optional.empty();
        }
        String contenu = Files.readString(plusAncienne.get());
        Files.delete(plusAncienne.get());
        return Optional.of(contenu);
    }

    private String configuration() throws IOException {
        return lireSiPresent(dossier.resolve("configuration.json"))
                .orElseThrow(() -> new IOException("configuration.json absent du dossier"));
    }

    /** Valeur texte ou numérique du premier champ de ce nom dans un JSON. */
    private static Optional<String> champ(String json, String nom) {
        Matcher valeur = Pattern.compile("\"" + nom + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return valeur.find() ? Optional.of(valeur.group(2) != null ? valeur.group(2) : valeur.group(3)) : Optional.empty();
    }

    private static Optional<String> lireSiPresent(Path fichier) throws IOException {
        return Files.isRegularFile(fichier) ? Optional.of(Files.readString(fichier).strip()) : Optional.empty();
    }

    private static int envoyer(HttpExchange echange, int statut, String json) throws IOException {
        if (json == null) {
            echange.sendResponseHeaders(statut, -1);
        } else {
            byte[] octets = json.getBytes(StandardCharsets.UTF_8);
            echange.getResponseHeaders().set("Content-Type", "application/json");
            echange.sendResponseHeaders(statut, octets.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(octets);
            }
        }
        echange.close();
        return statut;
    }
}
