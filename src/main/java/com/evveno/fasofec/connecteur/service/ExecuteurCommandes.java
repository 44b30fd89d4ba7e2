/*
 * Turns channel commands into calls on AccesMcf and packs every outcome into a MessagesCanal
 * result, so the polling loop always has something to send back. executer dispatches on the
 * command type to lireEtat, essayer or certifier. The last two first convert the command's string
 * amounts into BigDecimal lines through transaction or facture. echec folds every ErreurMcf or
 * runtime failure into an ECHEC result. etatCourant serves the periodic state check outside any
 * command. Both paths report to the shared ControleConnexionAdministration, whose last result is
 * stamped on every local state.
 */
package com.evveno.fasofec.connecteur.service;

import com.evveno.fasofec.connecteur.canal.MessagesCanal;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.LigneTransaction;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Traduit les commandes du canal en appels sur l'accès MCF et en résultats de
 * canal. Une commande d'un type inconnu donne un résultat {@code ECHEC}.
 */
public final class ExecuteurCommandes {

    /**
     * These strings are the only command types executer recognises; any other type yields ECHEC
     * with ERREUR_INTERNE.
     */
    public static final String LIRE_ETAT = "LIRE_ETAT";
    public static final String TRANSACTION_ESSAI = "TRANSACTION_ESSAI";
    public static final String CERTIFIER_FACTURE = "CERTIFIER_FACTURE";

    private final AccesMcf acces;
    private final String protocole;
    private final Clock horloge;
    private final ControleConnexionAdministration controle;

    public ExecuteurCommandes(AccesMcf acces, String protocole, Clock horloge) {
        // Builds a private control on the same clock; ServiceConnecteur uses the other constructor
        // so the executor and the service share one control.
        this(acces, protocole, horloge, new ControleConnexionAdministration(horloge));
    }

    public ExecuteurCommandes(AccesMcf acces, String protocole, Clock horloge,
                              ControleConnexionAdministration controle) {
        this.acces = Objects.requireNonNull(acces, "acces");
        this.protocole = Objects.requireNonNull(protocole, "protocole");
        this.horloge = Objects.requireNonNull(horloge, "horloge");
        this.controle = Objects.requireNonNull(controle, "controle");
    }

    /** Exécute une commande ; ne lève jamais, toute erreur devient un résultat {@code ECHEC}. */
    public MessagesCanal.ResultatCanal executer(MessagesCanal.CommandeCanal commande) {
        try {
            // A null command or a null type makes this switch throw NullPointerException, which
            // the RuntimeException branch turns into ERREUR_INTERNE.
            return switch (commande.type()) {
                case LIRE_ETAT -> lireEtat();
                case TRANSACTION_ESSAI -> essayer(commande);
                case CERTIFIER_FACTURE -> certifier(commande);
                default -> echec(new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                        "Commande inconnue de ce connecteur (" + commande.type()
                                + ") : mettez-le à jour."));
            };
        } catch (ErreurMcf erreur) {
            // Device and translation errors keep their own category and detail.
            return echec(erreur);
        } catch (RuntimeException inattendue) {
            // Any other runtime failure becomes ERREUR_INTERNE, with the exception kept as cause.
            return echec(new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                    "Erreur inattendue du connecteur.", inattendue));
        }
    }

    /** État du dispositif sous forme locale, sans commande. */
    public MessagesCanal.EtatMcfLocal etatCourant() {
        try {
            // If this read fails, the admin-connection check is skipped and the unreachable form
            // carrying the error's category is returned.
            var informations = acces.informations();
            // The successful read is reported to the control before it is asked whether its check
            // is due.
            controle.etatLu(true);
            // Le contrôle de connexion d'administration n'est fait ici que lorsqu'il est dû.
            if (controle.du()) {
                controle.controler(acces::derniereConnexionAdministration);
            }
            return etat(informations);
        } catch (ErreurMcf erreur) {
            controle.etatLu(false);
            return injoignable(erreur);
        }
    }

    private MessagesCanal.ResultatCanal lireEtat() throws ErreurMcf {
        // Only the informations call is timed, so the admin-connection check that follows is not
        // included in the reported duration.
        long debut = System.nanoTime();
        InformationsMcf informations;
        try {
            informations = acces.informations();
        } catch (ErreurMcf erreur) {
            // The failed read is reported to the control before rethrowing. executer then returns
            // ECHEC with an unreachable state, unless the category is in SANS_ETAT.
            controle.etatLu(false);
            throw erreur;
        }
        long duree = millisecondes(System.nanoTime() - debut);
        controle.etatLu(true);
        // Une lecture d'état demandée contrôle toujours la connexion d'administration.
        controle.controler(acces::derniereConnexionAdministration);
        return new MessagesCanal.ResultatCanal("TERMINEE", duree, protocole, etat(informations), null, null);
    }

    private MessagesCanal.ResultatCanal essayer(MessagesCanal.CommandeCanal commande) throws ErreurMcf {
        TransactionMcf transaction = transaction(commande);
        // A test transaction returns device information as well as the response, so the result
        // carries both a state and a certification.
        AccesMcf.Essai essai = acces.essayer(transaction);
        return new MessagesCanal.ResultatCanal("TERMINEE", millisecondes(essai.dureeNanos()), protocole,
                etat(essai.informations()), certification(essai.reponse()), null);
    }

    private MessagesCanal.ResultatCanal certifier(MessagesCanal.CommandeCanal commande) throws ErreurMcf {
        TransactionMcf transaction = facture(commande);
        AccesMcf.Certification certification = acces.certifier(transaction);
        // The certification result carries no MCF state, so ServiceConnecteur keeps its cached
        // state after such a command.
        return new MessagesCanal.ResultatCanal("TERMINEE", millisecondes(certification.dureeNanos()), protocole,
                null, certification(certification.reponse()), null);
    }

    private static MessagesCanal.Certification certification(ReponseCertification reponse) {
        // Copies the response field by field and maps each tax gap into a channel record in the
        // same order.
        return new MessagesCanal.Certification(reponse.acceptee(), reponse.elementsSecurite(), reponse.codeRejet(),
                reponse.motifRejet(), reponse.simule(), reponse.mention(),
                reponse.reponseMcf(),
                reponse.ecartsTaxe().stream()
                        .map(e -> new MessagesCanal.EcartTaxe(e.objet(), e.mcf(), e.fasofec())).toList());
    }

    /** Catégories d'erreur pour lesquelles aucun état MCF n'est joint au résultat d'échec. */
    private static final Set<CategorieErreur> SANS_ETAT = EnumSet.of(
            CategorieErreur.ESSAI_INTERDIT,
            CategorieErreur.ECART_MONTANT,
            CategorieErreur.MODE_TEST_NON_CONFIRME,
            CategorieErreur.CERTIFICATION_BLOQUEE,
            CategorieErreur.ISSUE_INCERTAINE
    );

    private MessagesCanal.ResultatCanal echec(ErreurMcf erreur) {
        // Categories in SANS_ETAT give a null state. Every other category attaches an unreachable
        // state built from the same error, so an unknown command type, for example, also reports
        // the device as not reachable. The duration is always null on failure.
        MessagesCanal.EtatMcfLocal etat = SANS_ETAT.contains(erreur.categorie()) ? null : injoignable(erreur);
        return new MessagesCanal.ResultatCanal("ECHEC", null, protocole, etat, null,
                new MessagesCanal.Erreur(erreur.categorie().name(), erreur.detail()));
    }

    private MessagesCanal.EtatMcfLocal etat(InformationsMcf i) {
        // Reachable form: both error fields are null, the timestamp is the clock's current instant
        // in ISO-8601 text, and the control's last admin-connection result is attached.
        return new MessagesCanal.EtatMcfLocal(true, i.etat().name(), i.modeTest(), i.simule(),
                i.identificateur(), i.dateHeure(), null, null, horloge.instant().toString(),
                controle.derniere());
    }

    private MessagesCanal.EtatMcfLocal injoignable(ErreurMcf erreur) {
        // Unreachable form: all device fields are null, and the error category name and detail
        // take their place.
        return new MessagesCanal.EtatMcfLocal(false, null, null, null, null, null,
                erreur.categorie().name(), erreur.detail(), horloge.instant().toString(),
                controle.derniere());
    }

    /** Le contrôle de connexion d'administration utilisé par cet exécuteur. */
    public ControleConnexionAdministration controleConnexionAdministration() {
        return controle;
    }

    // ---- Traduction des commandes du canal en transactions MCF ------------

    private static TransactionMcf transaction(MessagesCanal.CommandeCanal commande) throws ErreurMcf {
        // A test command without a transaction is rejected before any parsing.
        if (commande.transaction() == null) {
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                    "Transaction d'essai absente de la commande.");
        }
        try {
            List<LigneTransaction> lignes = new ArrayList<>();
            for (MessagesCanal.LigneEssai ligne : commande.transaction().lignes()) {
                // Amounts arrive as strings, and the BigDecimal constructor throws on a null or
                // malformed value such as "12,5". The catch below turns that into ERREUR_INTERNE.
                lignes.add(new LigneTransaction(ligne.designation(), new BigDecimal(ligne.quantite()),
                        new BigDecimal(ligne.prixUnitaire()), new BigDecimal(ligne.montant()),
                        ligne.groupe()));
            }
            return new TransactionMcf(commande.transaction().numero(),
                    commande.transaction().typeFacture(), lignes,
                    new BigDecimal(commande.transaction().total()));
        } catch (RuntimeException illisible) {
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                    "Transaction d'essai illisible.", illisible);
        }
    }

    private static TransactionMcf facture(MessagesCanal.CommandeCanal commande) throws ErreurMcf {
        // A certification command must carry a facture; unlike the test path, amounts here go
        // through decimal.
        MessagesCanal.FactureCanal f = commande.facture();
        if (f == null) {
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                    "Facture absente de la commande de certification.");
        }
        try {
            List<LigneTransaction> lignes = new ArrayList<>();
            for (MessagesCanal.LigneFacture l : f.lignes()) {
                // Through decimal, a missing or blank optional amount such as the rate becomes
                // null instead of failing; malformed text still throws and is caught.
                lignes.add(new LigneTransaction(l.designation(), decimal(l.quantite()),
                        decimal(l.prixUnitaire()), decimal(l.montant()),
                        l.groupe(), l.typeArticle(), decimal(l.taux()),
                        decimal(l.montantImposable()), decimal(l.montantTaxe())));
            }
            List<TransactionMcf.PaiementMcf> paiements = new ArrayList<>();
            for (MessagesCanal.PaiementFacture p : f.paiements()) {
                paiements.add(new TransactionMcf.PaiementMcf(p.mode(), decimal(p.montant())));
            }
            List<TransactionMcf.MontantGroupe> groupes = new ArrayList<>();
            for (MessagesCanal.GroupeFacture g : f.groupes()) {
                groupes.add(new TransactionMcf.MontantGroupe(g.groupe(), decimal(g.montantTotal()),
                        decimal(g.montantTaxe())));
            }
            // Informations supplémentaires facultatives.
            List<TransactionMcf.InformationSupplementaire> informations = new ArrayList<>();
            // Only this list may be null. A null lines, payments or groups list throws inside the
            // try and ends as ERREUR_INTERNE.
            if (f.informationsSupplementaires() != null) {
                for (MessagesCanal.InformationFacture i : f.informationsSupplementaires()) {
                    informations.add(new TransactionMcf.InformationSupplementaire(i.identifiant(), i.contenu()));
                }
            }
            MessagesCanal.ClientFacture c = f.client();
            // Operator and client stay null when absent. The expected total, PSVB and per-group
            // amounts travel in MontantsAttendus next to the payments.
            TransactionMcf.ContexteFacture contexte = new TransactionMcf.ContexteFacture(f.modePrix(),
                    f.ifuEmetteur(),
                    f.isf(),
                    f.operateur() == null ? null
                            : new TransactionMcf.Operateur(f.operateur().identifiant(), f.operateur().nom()),
                    c == null ? null : new TransactionMcf.Client(c.typeClient(), c.ifu(),
                            c.nom(), c.adresse(), c.telephone(), c.email(), c.rccm()),
                    f.groupePsvb(), decimal(f.tauxPsvb()), paiements,
                    new TransactionMcf.MontantsAttendus(decimal(f.totalAPayer()), decimal(f.psvb()), groupes),
                    informations);
            return new TransactionMcf(f.numero(), f.typeFacture(), lignes,
                    decimal(f.total()), contexte);
        } catch (RuntimeException illisible) {
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE, "Facture illisible.", illisible);
        }
    }

    private static BigDecimal decimal(String texte) {
        // Blank text such as " " maps to null just like null itself; anything else must parse as a
        // BigDecimal.
        return texte == null || texte.isBlank() ? null : new BigDecimal(texte);
    }

    private static long millisecondes(long nanos) {
        // Rounds to the nearest millisecond and clamps negatives to zero. For example, 1,499,999
        // ns gives 1, 1,500,000 ns gives 2, and -3,000,000 ns gives 0.
        return Math.max(0L, Math.round(nanos / 1_000_000.0));
    }
}
