package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

/**
 * Contrôle de la dernière connexion du MCF à la DGI.
 *
 * <p>Le contrôle est dû à la demande, quand un MCF redevient joignable, puis
 * à chaque intervalle (24&nbsp;h au plus). Après une lecture en échec, il est
 * repris au bout d'une heure si l'intervalle est plus long. Le dernier bilan
 * garde la dernière date lue avec succès.</p>
 *
 * <p>L'horloge et la lecture sont fournies de l'extérieur.</p>
 */
public final class ControleConnexionAdministration {

    /** Intervalle par défaut, et le plus long admis. */
    public static final Duration INTERVALLE_PAR_DEFAUT = Duration.ofHours(24);

    /** Délai de reprise après un échec, s'il est plus court que l'intervalle. */
    public static final Duration RELANCE_APRES_ECHEC = Duration.ofHours(1);

    /** Longueur gardée du détail d'un échec, au-delà tronqué. */
    public static final int DETAIL_MAX = 500;

    /** Format de la date de dernière connexion transmise. */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final System.Logger JOURNAL = System.getLogger(ControleConnexionAdministration.class.getName());

    private final Clock horloge;

    private Duration intervalle = INTERVALLE_PAR_DEFAUT;
    private Instant derniereTentative;
    private boolean derniereEnEchec;
    private boolean exige = true;
    private boolean mcfJoignable;
    private MessagesCanal.ConnexionAdministration derniere;

    public ControleConnexionAdministration(Clock horloge) {
        this.horloge = Objects.requireNonNull(horloge, "horloge");
    }

    /** Adopte l'intervalle voulu par la plateforme, sans le laisser dépasser 24&nbsp;h. */
    public synchronized void regler(long secondes) {
        var demande = Duration.ofSeconds(Math.max(0, secondes));
        if (demande.compareTo(INTERVALLE_PAR_DEFAUT) > 0) {
            JOURNAL.log(System.Logger.Level.WARNING,
                    "Intervalle du contrôle de la connexion du MCF à la DGI ramené à 24 h (reçu : {0} s) : le contrôle doit rester quotidien.",
                    secondes);
        }
        intervalle = demande.isZero() || demande.compareTo(INTERVALLE_PAR_DEFAUT) > 0
                ? INTERVALLE_PAR_DEFAUT : demande;
    }

    public synchronized Duration intervalle() {
        return intervalle;
    }

    /** Demande un contrôle au prochain passage. */
    public synchronized void exiger() {
        exige = true;
    }

    /** Note l'état lu du MCF&nbsp;; un MCF qui redevient joignable rend le contrôle dû. */
    public synchronized void etatLu(boolean joignable) {
        if (joignable && !mcfJoignable) {
            exige = true;
        }
        mcfJoignable = joignable;
    }

    /** Faut-il lire le MCF dès à présent&nbsp;? */
    public synchronized boolean du() {
        if (exige || derniereTentative == null) {
            return true;
        }
        var attente = derniereEnEchec && RELANCE_APRES_ECHEC.compareTo(intervalle) < 0
                ? RELANCE_APRES_ECHEC : intervalle;
        return !horloge.instant().isBefore(derniereTentative.plus(attente));
    }

    /** Lit la dernière connexion du MCF à la DGI et garde le bilan. */
    public synchronized MessagesCanal.ConnexionAdministration controler(Lecture lecture) {
        var maintenant = horloge.instant();
        derniereTentative = maintenant;
        exige = false;
        try {
            var date = lecture.lire();
            derniereEnEchec = false;
            derniere = new MessagesCanal.ConnexionAdministration(
                    date.map(FORMAT::format).orElse(null), maintenant.toString(), null, null);
        } catch (ErreurMcf echec) {
            echouer(echec.categorie().name(), echec.detail());
        } catch (RuntimeException inattendue) {
            // Une réponse inattendue compte comme un échec de lecture.
            echouer(CategorieErreur.ERREUR_INTERNE.name(),
                    "Réponse inattendue à la commande de la dernière connexion à la DGI : " + inattendue.getMessage());
        }
        return derniere;
    }

    private void echouer(String categorie, String detail) {
        derniereEnEchec = true;
        derniere = new MessagesCanal.ConnexionAdministration(
                derniere == null ? null : derniere.derniereConnexion(),
                derniere == null ? null : derniere.controleeLe(),
                categorie,
                borner(detail));
        JOURNAL.log(System.Logger.Level.WARNING,
                "Dernière connexion du MCF à la DGI non lue ({0}) : nouvel essai dans {1} min.",
                detail, (RELANCE_APRES_ECHEC.compareTo(intervalle) < 0 ? RELANCE_APRES_ECHEC : intervalle).toMinutes());
    }

    /** Le dernier bilan, ou {@code null} avant tout contrôle. */
    public synchronized MessagesCanal.ConnexionAdministration derniere() {
        return derniere;
    }

    private static String borner(String detail) {
        return detail == null || detail.length() <= DETAIL_MAX ? detail : detail.substring(0, DETAIL_MAX);
    }

    /** Lecture de la date de dernière connexion du MCF à la DGI. */
    @FunctionalInterface
    public interface Lecture {
        Optional<LocalDateTime> lire() throws ErreurMcf;
    }
}
