/*
 * Checks a platform address string and returns it as a URI only when it is well formed and either
 * uses https or uses http on a local loopback host. ClientCanal calls valider both at pairing and
 * when a client is built, so a bad address fails with IllegalArgumentException before any request
 * is sent.
 */
package com.evveno.fasofec.connecteur.canal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

/**
 * Valide l'adresse de la plateforme avant tout appel sortant.
 *
 * <p>La plateforme est jointe exclusivement par {@code https://} : le jeton de
 * connexion voyage dans l'en-tête à chaque relevé, et ni la charge utile ni ce
 * jeton ne doivent circuler en clair. La seule dérogation admise est un hôte
 * local de développement ({@code localhost}, {@code 127.0.0.1}, {@code ::1}).</p>
 *
 * <p>Le contrôle est un invariant ({@link IllegalArgumentException}) : il se
 * déclenche à la création du client et à l'appairage, assez tôt pour
 * refuser un transfert en clair avant qu'une donnée ne quitte le poste.</p>
 */
public final class AdressePlateforme {

    private static final Set<String> HOTES_LOCAUX =
            Set.of("localhost", "127.0.0.1", "::1", "[::1]");

    private AdressePlateforme() {
    }

    /**
     * Valide {@code adresse} et renvoie l'URI nettoyée (barres de fin retirées).
     *
     * @throws IllegalArgumentException si l'adresse est absente, illisible ou
     *     non chiffrée hors hôte local
     */
    public static URI valider(String adresse) {
        if (adresse == null || adresse.isBlank()) {
            throw new IllegalArgumentException("Adresse de la plateforme absente.");
        }
        URI uri;
        try {
            uri = new URI(adresse.strip().replaceAll("/+$", ""));
        } catch (URISyntaxException illisible) {
            throw new IllegalArgumentException(
                    "Adresse de la plateforme illisible : " + adresse, illisible);
        }
        String schema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String hote = uri.getHost();
        if (hote == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException(
                    "Adresse de la plateforme illisible : " + adresse);
        }
        if (schema.equals("https")) {
            return uri;
        }
        if (schema.equals("http") && HOTES_LOCAUX.contains(hote.toLowerCase(Locale.ROOT))) {
            return uri;
        }
        throw new IllegalArgumentException("Adresse non chiffrée refusée : la plateforme doit "
                + "être jointe en https:// (http:// n'est admis que pour un poste de "
                + "développement local).");
    }
}
