package com.evveno.fasofec.connecteur.mcf;

/**
 * Catégories d'échec d'un échange avec le MCF.
 */
public enum CategorieErreur {
    /** Le MCF ne peut être joint. */
    MCF_INJOIGNABLE,
    /** Le MCF n'a pas répondu dans le délai de garde. */
    DELAI_DEPASSE,
    /** La réponse du MCF ne respecte pas le format attendu. */
    REPONSE_ILLISIBLE,
    /** Le protocole demandé n'est pas disponible. */
    PROTOCOLE_INDISPONIBLE,
    /** La tentative n'est pas autorisée. */
    ESSAI_INTERDIT,
    /** Erreur locale, état incohérent. */
    ERREUR_INTERNE,
    /** Écart entre les montants du MCF et ceux attendus. */
    ECART_MONTANT,
    /** Le mode test n'est pas confirmé par le MCF. */
    MODE_TEST_NON_CONFIRME,
    /** La certification est bloquée. */
    CERTIFICATION_BLOQUEE,
    /** L'issue de l'échange ne peut être établie. */
    ISSUE_INCERTAINE
}
