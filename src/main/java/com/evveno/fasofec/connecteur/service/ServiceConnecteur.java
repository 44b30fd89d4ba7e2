/*
 * Runs the connector's polling loop against the platform channel. executer repeats tour until
 * arreter is called or the channel reports an unauthorised identifier. On transient failures it
 * backs off for 1, 2, 4, 8, 16 and then 30 seconds. Each tour configures access when needed and
 * refreshes the cached MCF state once it is older than intervalleEtat. It then polls with that
 * state, reconfigures if the platform reports other parameters, and executes any received command
 * through ExecuteurCommandes before posting the result. The executor and the service share one
 * ControleConnexionAdministration, which configurer adjusts.
 */
package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.VersionConnecteur;
import com.evveno.fasofec.connecteur.canal.Canal;
import com.evveno.fasofec.connecteur.canal.ClientCanal;
import com.evveno.fasofec.connecteur.canal.ErreurCanal;
import com.evveno.fasofec.connecteur.canal.MessagesCanal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Coordinateur du cycle de vie du connecteur : relevés auprès de la plateforme,
 * configuration, exécution des commandes reçues et renvoi de leurs résultats.
 */
public final class ServiceConnecteur {

    private static final System.Logger JOURNAL = System.getLogger(ServiceConnecteur.class.getName());
    private static final long[] ATTENTES_SECONDES = {1, 2, 4, 8, 16, 30};

    private final Canal canal;
    private final AccesMcf acces;
    private final ControleConnexionAdministration controle;
    private final ExecuteurCommandes executeur;
    private final MessagesCanal.Poste poste;
    private final String protocole;
    private final Clock horloge;
    private final Attente attente;

    /**
     * Volatile so that arreter, actif or dernierEtat called from another thread see the loop's
     * latest values.
     */
    private volatile boolean actif = true;
    private volatile MessagesCanal.EtatMcfLocal dernierEtat;
    /**
     * Instant.MIN makes the first tour always refresh the state.
     */
    private volatile Instant derniereVerification = Instant.MIN;
    private volatile Duration intervalleEtat = Duration.ofSeconds(60);
    /**
     * Number of consecutive failed tours; touched only by the loop and reset after any successful
     * tour.
     */
    private int echecs;

    public ServiceConnecteur(Canal canal, AccesMcf acces, String protocole, MessagesCanal.Poste poste,
                             Clock horloge, Attente attente) {
        this.canal = Objects.requireNonNull(canal, "canal");
        this.acces = Objects.requireNonNull(acces, "acces");
        this.protocole = Objects.requireNonNull(protocole, "protocole");
        this.poste = poste;
        this.horloge = Objects.requireNonNull(horloge, "horloge");
        this.attente = Objects.requireNonNull(attente, "attente");
        this.controle = new ControleConnexionAdministration(horloge);
        this.executeur = new ExecuteurCommandes(acces, protocole, horloge, controle);
    }

    /** Boucle principale, bloquante jusqu'à {@link #arreter()}. */
    public void executer() throws ErreurCanal {
        while (actif) {
            try {
                tour();
                echecs = 0;
            } catch (ErreurCanal erreur) {
                // An unauthorised identifier is never retried: the loop stops and the error
                // propagates to the caller.
                if (erreur.nature() == ErreurCanal.Nature.NON_AUTORISE) {
                    actif = false;
                    JOURNAL.log(System.Logger.Level.ERROR,
                            "Identifiant du connecteur refusé : refaites l'appairage.");
                    throw erreur;
                }
                // Transitoire : attente progressive avant de réessayer.
                var pause = Duration.ofSeconds(ATTENTES_SECONDES[Math.min(echecs,
                        ATTENTES_SECONDES.length - 1)]);
                // Incremented after the pause is chosen, so the first failure waits 1 s (index 0).
                // From the sixth failure on, the index stays capped at 5, giving 30 s.
                echecs++;
                JOURNAL.log(System.Logger.Level.WARNING,
                        "Plateforme injoignable ({0}) : nouvel essai dans {1} s.",
                        erreur.getMessage(), pause.toSeconds());
                try {
                    attente.attendre(pause);
                } catch (InterruptedException interruption) {
                    // Restores the interrupt flag and ends the loop instead of retrying.
                    Thread.currentThread().interrupt();
                    actif = false;
                }
            }
        }
    }

    /** Un tour de boucle : relevé, configuration si besoin, commande si reçue, résultat. */
    public void tour() throws ErreurCanal {
        // A negative access version triggers configuration before the state check and the poll.
        if (acces.version() < 0) {
            configurer();
        }
        // Refreshes when at least intervalleEtat has elapsed, equality included, or when no state
        // is cached yet. With 60 s, a check made at t is repeated from t + 60 s.
        if (!Duration.between(derniereVerification, horloge.instant()).minus(intervalleEtat).isNegative()
                || dernierEtat == null) {
            verifierEtat();
        }

        ClientCanal.ReponseReleve reponse = canal.releve(new MessagesCanal.Releve(VersionConnecteur.valeur(),
                protocole, poste, avecDernierControle(dernierEtat)));
        // A negative version in the reply skips the comparison; any other mismatch with the access
        // version reloads the configuration.
        if (reponse.versionParametres() >= 0 && reponse.versionParametres() != acces.version()) {
            configurer();
        }
        if (reponse.commande().isPresent()) {
            MessagesCanal.CommandeCanal commande = reponse.commande().get();
            // If the command was issued for parameters other than the current ones, the
            // configuration is reloaded before execution.
            if (commande.versionParametres() != acces.version()) {
                configurer();
            }
            MessagesCanal.ResultatCanal resultat = executeur.executer(commande);
            // Certification results and failures in SANS_ETAT carry no state, so the cached state
            // and its timer stay unchanged.
            if (resultat.etatMcf() != null) {
                dernierEtat = resultat.etatMcf();
                derniereVerification = horloge.instant();
            }
            // The result is posted whether it is TERMINEE or ECHEC.
            canal.resultat(commande.id(), resultat);
        }
    }

    /** Arrêt propre : la boucle sort au prochain tour. */
    public void arreter() {
        actif = false;
    }

    public boolean actif() {
        return actif;
    }

    public MessagesCanal.EtatMcfLocal dernierEtat() {
        return dernierEtat;
    }

    private void configurer() throws ErreurCanal {
        MessagesCanal.ConfigurationConnecteur configuration = canal.configuration();
        acces.configurer(configuration);
        // A zero or negative interval keeps the previous value, initially 60 s.
        if (configuration.intervalleEtatMcfSecondes() > 0) {
            intervalleEtat = Duration.ofSeconds(configuration.intervalleEtatMcfSecondes());
        }
        Long intervalleControle = configuration.intervalleConnexionAdministrationSecondes();
        // A missing admin-connection interval is passed as 0.
        controle.regler(intervalleControle == null ? 0 : intervalleControle);
        // After the new settings are applied, the control is told exiger. The state is then read
        // at once, which also restarts the state timer.
        controle.exiger();
        verifierEtat();
    }

    /** Joint le dernier contrôle de connexion d'administration à l'état relevé, s'il y en a un. */
    private MessagesCanal.EtatMcfLocal avecDernierControle(MessagesCanal.EtatMcfLocal etat) {
        MessagesCanal.ConnexionAdministration derniere = controle.derniere();
        // The state is sent unchanged when there is no state or no control result yet.
        return etat == null || derniere == null ? etat : etat.avecConnexionAdministration(derniere);
    }

    private void verifierEtat() {
        dernierEtat = executeur.etatCourant();
        derniereVerification = horloge.instant();
    }

    /** Attente injectable entre deux essais. */
    @FunctionalInterface
    public interface Attente {
        void attendre(Duration duree) throws InterruptedException;
    }
}
