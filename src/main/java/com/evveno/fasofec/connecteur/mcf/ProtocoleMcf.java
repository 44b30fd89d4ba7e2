/*
 * Contract for a connection to the MCF covering status queries, certification and the last
 * administration login. Exchange failures are reported as ErreurMcf, while a refused transaction
 * comes back as an ordinary response.
 */
package com.evveno.fasofec.connecteur.mcf;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Couche protocole : dialogue avec le MCF.
 */
public interface ProtocoleMcf extends AutoCloseable {

    /** Nom affichable du connecteur. */
    String nom();

    /**
     * Obtient les informations du MCF.
     */
    InformationsMcf informations() throws ErreurMcf;

    /**
     * Soumet une transaction au MCF et attend son verdict.
     * Un rejet est une réponse {@link ReponseCertification#acceptee()} = false,
     * pas une exception.
     */
    ReponseCertification certifier(TransactionMcf transaction) throws ErreurMcf;

    /**
     * Date et heure de la dernière connexion d'administration du MCF, si elle
     * est connue.
     *
     * @throws ErreurMcf échec de l'échange lui-même
     */
    Optional<LocalDateTime> derniereConnexionAdministration() throws ErreurMcf;

    /**
     * Narrowed to throw no checked exception, so try-with-resources can close it without a catch.
     */
    @Override
    void close();
}
