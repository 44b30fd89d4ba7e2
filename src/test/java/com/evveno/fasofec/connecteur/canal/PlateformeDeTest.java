package com.evveno.fasofec.connecteur.canal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plateforme minimale des tests, sur l'adresse de bouclage : chaque chemin répond selon une file
 * de réponses dont la dernière se répète ; sans réponse prévue, un relevé ou un résultat reçoit 204
 * et tout autre appel 404.
 */
public final class PlateformeDeTest implements AutoCloseable {

    public record Requete(String methode, String chemin, String autorisation, String corps) {
    }

    private record Reponse(int statut, String corps, Integer version) {
    }

    private final HttpServer serveur;
    private final Map<String, Deque<Reponse>> reponses = new ConcurrentHashMap<>();
    public final List<Requete> requetes = new CopyOnWriteArrayList<>();

    public PlateformeDeTest() throws IOException {
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/", this::traiter);
        serveur.start();
    }

    /** Adresse de la plateforme, avec un préfixe d'instance. */
    public URI adresse() {
        return URI.create("http://localhost:" + serveur.getAddress().getPort() + "/instance");
    }

    /** Prévoit une réponse pour les chemins qui finissent par {@code suffixe}. */
    public PlateformeDeTest repondre(String suffixe, int statut, String corps, Integer version) {
        reponses.computeIfAbsent(suffixe, s -> new ArrayDeque<>()).add(new Reponse(statut, corps, version));
        return this;
    }

    /** Les requêtes reçues sur les chemins qui finissent par {@code suffixe}. */
    public List<Requete> requetes(String suffixe) {
        return requetes.stream().filter(r -> r.chemin().endsWith(suffixe)).toList();
    }

    private synchronized void traiter(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath();
        requetes.add(new Requete(echange.getRequestMethod(), chemin,
                echange.getRequestHeaders().getFirst("Authorization"),
                new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Reponse reponse = new Reponse(chemin.endsWith("/releve") || chemin.endsWith("/resultat") ? 204 : 404, null, null);
        for (var prevues : reponses.entrySet()) {
            if (chemin.endsWith(prevues.getKey()) && !prevues.getValue().isEmpty()) {
                var file = prevues.getValue();
                reponse = file.size() > 1 ? file.poll() : file.peek();
            }
        }
        if (reponse.version() != null) {
            echange.getResponseHeaders().set(ClientCanal.ENTETE_VERSION, reponse.version().toString());
        }
        if (reponse.corps() == null) {
            echange.sendResponseHeaders(reponse.statut(), -1);
        } else {
            byte[] octets = reponse.corps().getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(reponse.statut(), octets.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(octets);
            }
        }
        echange.close();
    }

    @Override
    public void close() {
        serveur.stop(0);
    }
}
