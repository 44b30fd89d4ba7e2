package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;
import com.evveno.fasofec.connecteur.transport.Liaison;
import com.evveno.fasofec.connecteur.transport.LiaisonReseau;
import com.evveno.fasofec.connecteur.transport.LiaisonSerie;
import com.evveno.fasofec.connecteur.transport.Parite;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

/**
 * Accès au MCF du connecteur.
 *
 * <p>{@link #configurer} adopte une configuration livrée par la plateforme et
 * en tire la liaison (réseau ou série). Le {@link ProtocoleMcf} est construit
 * au premier traitement puis gardé ouvert jusqu'à la configuration suivante ou
 * à la fermeture.</p>
 *
 * <p>{@link #essayer} soumet une transaction d'essai, refusée si le MCF est en
 * production (actif, hors mode Test) ; {@link #certifier} certifie une
 * transaction.</p>
 */
public final class AccesMcf implements AutoCloseable {

    /** Message du refus d'une transaction d'essai sur un MCF en production. */
    public static final String ESSAI_INTERDIT = "Transaction d'essai refusée par le connecteur : le MCF"
            + " est en production (actif, hors mode Test). Une transaction d'essai n'est permise qu'avec un"
            + " MCF simulé ou en mode Test.";

    /** Construit le protocole au premier besoin, à partir de la liaison ou de la raison de son absence. */
    @FunctionalInterface
    interface Createur {
        ProtocoleMcf creer(Liaison liaison, String raison) throws ErreurMcf;
    }

    /** Résultat d'une transaction d'essai : informations du MCF, réponse et durée. */
    public record Essai(InformationsMcf informations, ReponseCertification reponse, long dureeNanos) {}

    /** Réponse de certification et durée de la commande. */
    public record Certification(ReponseCertification reponse, long dureeNanos) {}

    private final Createur fabrique;

    /** Version de la configuration adoptée (-1&nbsp;: aucune encore). */
    private int version = -1;

    /**
     * Liaison adoptée avec la version&nbsp;; {@code null} tant que les
     * paramètres du port sont absents ou invalides, avec la
     * {@link #raisonSansLiaison} qui explique pourquoi.
     */
    private Liaison liaison;
    private String raisonSansLiaison = "Paramètres du port non reçus de la plateforme.";

    /** Protocole ouvert, construit au premier traitement. */
    private ProtocoleMcf protocole;

    public AccesMcf(FabriqueProtocole fabrique) {
        this(Objects.requireNonNull(fabrique, "fabrique")::creer);
    }

    /** Constructeur prenant directement le créateur du protocole. */
    AccesMcf(Createur createur) {
        this.fabrique = Objects.requireNonNull(createur, "createur");
    }

    /**
     * Adopte la configuration livrée par la plateforme. Ferme le protocole
     * ouvert&nbsp;: le prochain traitement le reconstruit avec la nouvelle
     * liaison.
     */
    public synchronized void configurer(MessagesCanal.ConfigurationConnecteur configuration) {
        version = configuration.versionParametres();
        fermerProtocole();
        try {
            liaison = liaison(configuration.parametresPort());
            raisonSansLiaison = null;
        } catch (IllegalArgumentException invalide) {
            liaison = null;
            raisonSansLiaison = invalide.getMessage();
        }
    }

    public synchronized int version() {
        return version;
    }

    /** Description de la liaison adoptée, ou «&nbsp;aucune liaison&nbsp;». */
    public synchronized String descriptionLiaison() {
        return liaison == null ? "aucune liaison" : liaison.description();
    }

    /** Informations du MCF. */
    public synchronized InformationsMcf informations() throws ErreurMcf {
        return protocole().informations();
    }

    /** Date de la dernière connexion du MCF à l'administration, si elle est connue. */
    public synchronized Optional<LocalDateTime> derniereConnexionAdministration() throws ErreurMcf {
        return protocole().derniereConnexionAdministration();
    }

    /**
     * Soumet au MCF une transaction d'essai. L'essai est refusé par le
     * connecteur dès que le MCF est en production&nbsp;: actif, hors mode Test.
     */
    public synchronized Essai essayer(TransactionMcf transaction) throws ErreurMcf {
        ProtocoleMcf mcf = protocole();
        InformationsMcf informations = mcf.informations();
        if (informations.enProduction()) {
            throw new ErreurMcf(CategorieErreur.ESSAI_INTERDIT, ESSAI_INTERDIT);
        }
        long debut = System.nanoTime();
        ReponseCertification reponse = mcf.certifier(transaction);
        return new Essai(informations, reponse, System.nanoTime() - debut);
    }

    /** Certifie une transaction et mesure la durée de la commande. */
    public synchronized Certification certifier(TransactionMcf transaction) throws ErreurMcf {
        ProtocoleMcf mcf = protocole();
        long debut = System.nanoTime();
        ReponseCertification reponse = mcf.certifier(transaction);
        return new Certification(reponse, System.nanoTime() - debut);
    }

    /** Ferme le protocole ouvert. */
    @Override
    public synchronized void close() {
        fermerProtocole();
    }

    private ProtocoleMcf protocole() throws ErreurMcf {
        if (protocole == null) {
            protocole = fabrique.creer(liaison, raisonSansLiaison);
        }
        return protocole;
    }

    private void fermerProtocole() {
        if (protocole != null) {
            protocole.close();
            protocole = null;
        }
    }

    /**
     * Construit la liaison décrite par les paramètres du port. Des paramètres
     * absents sont refusés&nbsp;; en série, les réglages absents prennent
     * 115200 bauds, 8 bits de données, aucune parité et 1 bit d'arrêt.
     */
    static Liaison liaison(MessagesCanal.ParametresPort parametres) {
        if (parametres == null || parametres.liaison() == null) {
            throw new IllegalArgumentException(
                    "Paramètres du port absents : configurez-les dans le portail.");
        }
        if ("RESEAU".equals(parametres.liaison())) {
            // Un port absent est transmis comme 0.
            return new LiaisonReseau(
                    parametres.hote(),
                    parametres.port() == null ? 0 : parametres.port());
        }
        return new LiaisonSerie(
                parametres.portSerie(),
                parametres.vitesse() == null ? 115200 : parametres.vitesse(),
                parametres.bitsDonnees() == null ? 8 : parametres.bitsDonnees(),
                parametres.parite() == null ? Parite.AUCUNE : Parite.valueOf(parametres.parite()),
                parametres.bitsArret() == null ? 1 : parametres.bitsArret());
    }
}
