package com.evveno.fasofec.connecteur.canal;

import java.util.UUID;

/**
 * Le canal relevé/résultat vers la plateforme.
 */
public interface Canal {

    /** Déclare l'état du poste et vient chercher la commande à exécuter. */
    ClientCanal.ReponseReleve releve(MessagesCanal.Releve releve) throws ErreurCanal;

    /** Renvoie le résultat d'une commande à la plateforme. */
    void resultat(UUID commande, MessagesCanal.ResultatCanal resultat) throws ErreurCanal;

    /** Récupère la configuration du connecteur et sa version de paramètres. */
    MessagesCanal.ConfigurationConnecteur configuration() throws ErreurCanal;
}
