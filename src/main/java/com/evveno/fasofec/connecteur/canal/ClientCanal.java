/*
 * Makes the connector's HTTP calls to the platform: a static pairing call that needs no token, and
 * authenticated relevé, résultat and configuration calls made with the stored Identifiants. Every
 * request is built by base, which adds the JSON headers and a fresh correlation id, and is then
 * sent through envoyer. Each unexpected status is turned by erreur into an ErreurCanal whose
 * Nature tells the caller whether the token was refused, the platform was unavailable or the
 * request was rejected. The platform address is checked with AdressePlateforme before any request
 * leaves.
 */
package com.evveno.fasofec.connecteur.canal;

import com.evveno.fasofec.connecteur.Json;
import com.evveno.fasofec.connecteur.VersionConnecteur;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import tools.jackson.core.JacksonException;

/**
 * Client HTTP du canal relevé/résultat côté connecteur.
 *
 * <p>Toutes les adresses sont résolues depuis l'adresse de la plateforme, qui
 * peut porter un préfixe d'instance : le chemin du canal s'ajoute à ce
 * préfixe.</p>
 */
public final class ClientCanal implements Canal {

    /** Chemin du canal relevé/résultat, relatif au préfixe d'instance. */
    public static final String CHEMIN = "/api/v1/canal-connecteur";

    /** En-tête portant la version de paramètres attendue. */
    public static final String ENTETE_VERSION = "X-Fasofec-Version-Parametres";

    /** Le relevé peut attendre une commande : délai plus long qu'un appel ordinaire. */
    private static final Duration DELAI_RELEVE = Duration.ofSeconds(75);

    /**
     * Used for pairing, résultat and configuration; the 10-second connection limit set in client()
     * applies separately.
     */
    private static final Duration DELAI_APPEL = Duration.ofSeconds(20);

    private final HttpClient http;
    private final Identifiants identifiants;

    public ClientCanal(Identifiants identifiants) {
        this(identifiants, client());
    }

    /** Banc de tests : injecte un client HTTP sur une adresse de bouclage. */
    ClientCanal(Identifiants identifiants, HttpClient http) {
        this.identifiants = Objects.requireNonNull(identifiants, "identifiants");
        // The returned URI is discarded: the call is made only so that a non-https remote address
        // throws IllegalArgumentException here, before any relevé can carry the token.
        AdressePlateforme.valider(identifiants.plateforme().toString());
        this.http = http;
    }

    /**
     * Apparie le poste auprès de la plateforme avec le code présenté par
     * l'administrateur.
     *
     * @throws ErreurCanal code faux, expiré ou déjà utilisé
     */
    public static MessagesCanal.ReponseAppairage appairer(URI plateforme,
                                                          MessagesCanal.DemandeAppairage demande)
            throws ErreurCanal {
        URI base = AdressePlateforme.valider(plateforme.toString());
        HttpRequest requete = base(base.resolve(base.getPath() + CHEMIN + "/appairage"),
                DELAI_APPEL)
                .POST(corps(demande))
                .build();
        // Pairing is static and has no instance client yet, so it builds its own with the same
        // settings.
        HttpResponse<String> reponse = envoyer(client(), requete);
        if (reponse.statusCode() != 201 && reponse.statusCode() != 200) {
            throw erreur(reponse,
                    "Appairage refusé : code faux, expiré ou déjà utilisé. "
                            + "Demandez un nouveau code à l'administrateur "
                            + "(Administration › Connecteurs MCF).");
        }
        return lire(reponse.body(), MessagesCanal.ReponseAppairage.class);
    }

    /** Relevé et, le cas échéant, la commande confiée au connecteur. */
    public record ReponseReleve(Optional<MessagesCanal.CommandeCanal> commande, int versionParametres) {
    }

    @Override
    public ReponseReleve releve(MessagesCanal.Releve releve) throws ErreurCanal {
        HttpRequest requete = authentifiee("/releve", DELAI_RELEVE).POST(corps(releve)).build();
        HttpResponse<String> reponse = envoyer(http, requete);
        // A missing or non-numeric version header yields -1 instead of failing the relevé.
        int version = reponse.headers().firstValue(ENTETE_VERSION)
                .map(ClientCanal::entier).orElse(-1);
        // 204 means the platform has no command to hand over and 200 carries one in the body; any
        // other status goes through erreur.
        if (reponse.statusCode() == 204) {
            return new ReponseReleve(Optional.empty(), version);
        }
        if (reponse.statusCode() == 200) {
            return new ReponseReleve(Optional.of(lire(reponse.body(),
                    MessagesCanal.CommandeCanal.class)), version);
        }
        throw erreur(reponse, "Relevé refusé par la plateforme.");
    }

    @Override
    public void resultat(UUID commande, MessagesCanal.ResultatCanal resultat)
            throws ErreurCanal {
        HttpRequest requete = authentifiee("/commandes/" + commande + "/resultat",
                DELAI_APPEL)
                .POST(corps(resultat))
                .build();
        HttpResponse<String> reponse = envoyer(http, requete);
        if (reponse.statusCode() != 204 && reponse.statusCode() != 200) {
            throw erreur(reponse, "Résultat refusé par la plateforme (commande expirée ?).");
        }
    }

    @Override
    public MessagesCanal.ConfigurationConnecteur configuration() throws ErreurCanal {
        HttpRequest requete = authentifiee("/configuration", DELAI_APPEL).GET().build();
        HttpResponse<String> reponse = envoyer(http, requete);
        if (reponse.statusCode() == 200) {
            return lire(reponse.body(), MessagesCanal.ConfigurationConnecteur.class);
        }
        throw erreur(reponse, "Configuration refusée par la plateforme.");
    }

    private HttpRequest.Builder authentifiee(String sousChemin, Duration delai) {
        URI base = identifiants.plateforme();
        return base(base.resolve(base.getPath() + CHEMIN + sousChemin), delai)
                .header("Authorization", "Connecteur " + identifiants.jeton());
    }

    /**
     * Each call builds a new random X-Correlation-Id, so no two requests share one.
     */
    private static HttpRequest.Builder base(URI adresse, Duration delai) {
        return HttpRequest.newBuilder(adresse)
                .timeout(delai)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "FasoFEC-Connecteur/" + VersionConnecteur.valeur())
                .header("X-Correlation-Id", UUID.randomUUID().toString());
    }

    private static HttpClient client() {
        // Redirects are never followed, so a request cannot be moved to an address valider has not
        // checked; a 3xx response reaches erreur and becomes REFUSEE.
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    private static HttpRequest.BodyPublisher corps(Object valeur) {
        return HttpRequest.BodyPublishers.ofString(Json.MAPPEUR.writeValueAsString(valeur));
    }

    private static HttpResponse<String> envoyer(HttpClient http, HttpRequest requete)
            throws ErreurCanal {
        try {
            return http.send(requete, HttpResponse.BodyHandlers.ofString());
        } catch (IOException injoignable) {
            // Any I/O failure, including a request timeout, becomes INDISPONIBLE with status 0
            // because no response was received.
            throw new ErreurCanal(ErreurCanal.Nature.INDISPONIBLE, 0,
                    "Plateforme injoignable (" + injoignable.getClass().getSimpleName()
                            + ") : vérifiez la connexion Internet du poste.");
        } catch (InterruptedException interruption) {
            // The interrupt flag is restored so that a caller's loop can still see the
            // interruption after catching ErreurCanal.
            Thread.currentThread().interrupt();
            throw new ErreurCanal(ErreurCanal.Nature.INDISPONIBLE, 0, "Appel interrompu.");
        }
    }

    private static <T> T lire(String corps, Class<T> type) throws ErreurCanal {
        try {
            return Json.MAPPEUR.readValue(corps, type);
        } catch (JacksonException illisible) {
            // A body that cannot be parsed is reported as INDISPONIBLE with status 200, since the
            // HTTP exchange itself succeeded.
            throw new ErreurCanal(ErreurCanal.Nature.INDISPONIBLE, 200,
                    "Réponse de la plateforme illisible.");
        }
    }

    private static ErreurCanal erreur(HttpResponse<String> reponse, String message) {
        int statut = reponse.statusCode();
        if (statut == 401) {
            return new ErreurCanal(ErreurCanal.Nature.NON_AUTORISE, statut, message);
        }
        // For server errors the caller's message is replaced by a generic one. For other statuses
        // it is kept with the code appended, so a 404 on relevé gives a REFUSEE error reading
        // "Relevé refusé par la plateforme. (404)".
        if (statut >= 500 || statut == 0) {
            return new ErreurCanal(ErreurCanal.Nature.INDISPONIBLE, statut,
                    "Plateforme indisponible (" + statut + ").");
        }
        return new ErreurCanal(ErreurCanal.Nature.REFUSEE, statut, message + " (" + statut + ")");
    }

    private static int entier(String texte) {
        try {
            return Integer.parseInt(texte.strip());
        } catch (NumberFormatException illisible) {
            return -1;
        }
    }
}
