/*
 * Chooses, from the configured ModeProtocole, the ProtocoleMcf an execution talks through.
 * verifierDisponible rejects OFFICIEL before any link is opened, and creer repeats that check.
 * creer then either returns the single built-in simulated MCF, or wraps the link in a transport
 * from the injected function and builds a FisNano or simulation protocol on top of it. The
 * built-in simulator lives in a field, so its state persists across calls, and creer is
 * synchronized so that concurrent first calls build only one.
 */
package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.fisnano.ProtocoleFisNano;
import com.evveno.fasofec.connecteur.mcf.simulation.McfSimule;
import com.evveno.fasofec.connecteur.mcf.simulation.ProtocoleSimulation;
import com.evveno.fasofec.connecteur.transport.Liaison;
import com.evveno.fasofec.connecteur.transport.LiaisonReseau;
import com.evveno.fasofec.connecteur.transport.LiaisonSerie;
import com.evveno.fasofec.connecteur.transport.TransportMcf;
import com.evveno.fasofec.connecteur.transport.TransportReseau;
import com.evveno.fasofec.connecteur.transport.TransportSerie;

import java.time.Clock;
import java.util.Objects;
import java.util.function.Function;

/**
 * Construit le protocole d'une exécution selon le mode configuré. Le MCF simulé
 * intégré est créé une seule fois puis réutilisé ; les autres modes créent un
 * nouveau protocole à chaque appel.
 */
public final class FabriqueProtocole {

    /** Message du refus du mode {@code OFFICIEL}. */
    public static final String PROTOCOLE_OFFICIEL_INDISPONIBLE =
            "Le mode mcf.protocole=OFFICIEL désignait un protocole générique de la DGI, "
                    + "que l'annexe « Protocoles MCF-SFE » v1.1 ne remplace pas : "
                    + "il reste refusé. Pour un MCF réel, réglez mcf.protocole=FISNANO "
                    + "(protocole de l'annexe « Protocoles MCF-SFE » v1.1 (SECEF BF ST 1.1), "
                    + "vérifié sur un FIS-NANO en mode Test) dans connecteur.properties ; "
                    + "pour un MCF simulé, SIMULATION ou SIMULATION_INTEGREE.";

    private final ConfigurationLocale configuration;
    /**
     * Maps a link to its transport; transportsReels supplies the serial and network
     * implementations.
     */
    private final Function<Liaison, TransportMcf> transports;
    private final Clock horloge;
    /**
     * Created lazily by creer and reused afterwards; read and written only under creer's lock.
     */
    private McfSimule mcfIntegre;

    public FabriqueProtocole(ConfigurationLocale configuration,
                             Function<Liaison, TransportMcf> transports, Clock horloge) {
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        this.transports = Objects.requireNonNull(transports, "transports");
        this.horloge = Objects.requireNonNull(horloge, "horloge");
    }

    /** Transports réels : série par jSerialComm, réseau par {@link TransportReseau}. */
    public static Function<Liaison, TransportMcf> transportsReels() {
        // Needs no default because these two cases cover every kind of Liaison the compiler
        // accepts; a new kind of link forces a new case here.
        return liaison -> switch (liaison) {
            case LiaisonSerie serie -> TransportSerie.jSerialComm(serie);
            case LiaisonReseau reseau -> new TransportReseau(reseau);
        };
    }

    /** Nom du protocole pour le journal, sans ouvrir de liaison. */
    public String nomProtocole() {
        // Exhaustive over ModeProtocole, so a new mode needs a name here. OFFICIEL is still named
        // although creer refuses it.
        return switch (configuration.protocole()) {
            case SIMULATION -> "SIMULATION";
            case SIMULATION_INTEGREE -> "SIMULATION_INTEGREE";
            case FISNANO -> "FISNANO";
            case OFFICIEL -> "OFFICIEL";
        };
    }

    /** Le refus d'un protocole indisponible, avant toute ouverture de liaison. */
    public void verifierDisponible() throws ErreurMcf {
        if (configuration.protocole() == ModeProtocole.OFFICIEL) {
            throw new ErreurMcf(
                    CategorieErreur.PROTOCOLE_INDISPONIBLE,
                    PROTOCOLE_OFFICIEL_INDISPONIBLE);
        }
    }

    /**
     * Construit le protocole. {@code liaison} peut être {@code null} en
     * simulation intégrée ; dans les autres modes, son absence lève une erreur
     * {@code MCF_INJOIGNABLE} dont le message est {@code raisonSansLiaison}.
     */
    public synchronized ProtocoleMcf creer(Liaison liaison, String raisonSansLiaison)
            throws ErreurMcf {
        // Checked first, so OFFICIEL is refused even when a link is supplied.
        verifierDisponible();
        if (configuration.protocole() == ModeProtocole.SIMULATION_INTEGREE) {
            if (mcfIntegre == null) {
                // Built once from the simulation settings and the clock. Later calls return the
                // same instance and ignore liaison and raisonSansLiaison.
                mcfIntegre = new McfSimule(configuration.simulation(), horloge);
            }
            return mcfIntegre;
        }
        // Every mode except the built-in simulation needs a link.
        if (liaison == null) {
            throw new ErreurMcf(
                    CategorieErreur.MCF_INJOIGNABLE,
                    raisonSansLiaison);
        }
        // Each call builds a fresh transport and protocol with the configured response delay; only
        // FISNANO also receives its own settings.
        return configuration.protocole() == ModeProtocole.FISNANO
                ? new ProtocoleFisNano(
                transports.apply(liaison), configuration.delaiReponseMs(), configuration.fisnano())
                : new ProtocoleSimulation(
                transports.apply(liaison), configuration.delaiReponseMs());
    }
}
