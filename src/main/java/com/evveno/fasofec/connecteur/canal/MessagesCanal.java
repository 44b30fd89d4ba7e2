/*
 * Holds the immutable records exchanged with the platform as JSON: the pairing request and answer,
 * the periodic relevé with the local MCF state, commands carrying a test transaction or a real
 * invoice, the result sent back with its certification, and the connector configuration. Amounts,
 * rates and dates travel as strings, so their text is kept exactly as sent. Several records add a
 * shorter constructor that fills the last component with null, so callers can omit it.
 */
package com.evveno.fasofec.connecteur.canal;

import com.evveno.fasofec.connecteur.mcf.ElementsSecurite;

import java.util.List;
import java.util.UUID;

/**
 * Messages du canal relevé/résultat.
 */
public final class MessagesCanal {

    /**
     * Not instantiable; the class only holds nested records.
     */
    private MessagesCanal() {
    }

    /** Description du poste, déclarée à l'appairage et à chaque relevé. */
    public record Poste(
            String nom,
            String systeme,
            String versionConnecteur) {
    }

    /** Ce que le poste présente à la plateforme pour s'apparier. */
    public record DemandeAppairage(
            UUID clientId,
            String code,
            Poste poste,
            String protocole) {
    }

    /** Jeton renvoyé à l'appairage. */
    public record ReponseAppairage(
            UUID connecteurId,
            String nom,
            String jeton) {

        /** Jamais le jeton dans une trace. */
        @Override
        public String toString() {
            // A record's generated toString prints every component, so without this override the
            // token would appear wherever the answer is logged.
            return "ReponseAppairage[connecteurId=" + connecteurId + ", nom=" + nom + ", jeton masqué]";
        }
    }

    /** Dernier résultat de contrôle MCF local. */
    public record EtatMcfLocal(
            boolean joignable,
            String etat,
            Boolean modeTest,
            Boolean simule,
            String identificateur,
            String dateHeureMcf,
            String categorieErreur,
            String detail,
            String verifieLe,
            ConnexionAdministration connexionAdministration) {

        /**
         * Leaves connexionAdministration null for callers that have no administration check to
         * report.
         */
        public EtatMcfLocal(
                boolean joignable,
                String etat,
                Boolean modeTest,
                Boolean simule,
                String identificateur,
                String dateHeureMcf,
                String categorieErreur,
                String detail,
                String verifieLe) {
            this(joignable, etat, modeTest, simule, identificateur, dateHeureMcf,
                    categorieErreur, detail, verifieLe, null);
        }

        /**
         * Records are immutable, so this returns a copy in which only the administration check is
         * replaced, which lets it be attached to an MCF state that is already built.
         */
        public EtatMcfLocal avecConnexionAdministration(ConnexionAdministration connexion) {
            return new EtatMcfLocal(joignable, etat, modeTest, simule, identificateur, dateHeureMcf,
                    categorieErreur, detail, verifieLe, connexion);
        }
    }

    /** Dernier contrôle local de la connexion à l'administration. */
    public record ConnexionAdministration(
            String derniereConnexion,
            String controleeLe,
            String categorieErreur,
            String detail) {
    }

    /** État du poste rapporté par un relevé. */
    public record Releve(
            String versionConnecteur,
            String protocole,
            Poste poste,
            EtatMcfLocal etatMcf) {
    }

    /**
     * One line of a test transaction; quantity, unit price and amount stay strings as received.
     */
    public record LigneEssai(
            String designation,
            String quantite,
            String prixUnitaire,
            String montant,
            String groupe) {
    }

    /**
     * Test transaction carried by a CommandeCanal in its transaction field.
     */
    public record TransactionEssai(
            String numero,
            String typeFacture,
            List<LigneEssai> lignes,
            String total) {
    }

    /** Commande confiée au connecteur. */
    public record CommandeCanal(
            UUID id,
            String type,
            int versionParametres,
            int delaiSecondes,
            TransactionEssai transaction,
            FactureCanal facture) {

        /**
         * Builds a command without a real invoice: facture is null and only the test transaction
         * is carried.
         */
        public CommandeCanal(
                UUID id,
                String type,
                int versionParametres,
                int delaiSecondes,
                TransactionEssai transaction) {
            this(id, type, versionParametres, delaiSecondes, transaction, null);
        }
    }

    /**
     * Facture réelle transmise avec une commande.
     */
    public record FactureCanal(
            String numero,
            String typeFacture,
            String modePrix,
            String ifuEmetteur,
            String isf,
            OperateurFacture operateur,
            ClientFacture client,
            String groupePsvb,
            String tauxPsvb,
            List<LigneFacture> lignes,
            List<PaiementFacture> paiements,
            String total,
            String totalAPayer,
            String psvb,
            List<GroupeFacture> groupes,
            List<InformationFacture> informationsSupplementaires) {

        /**
         * Builds the same invoice without additional information: informationsSupplementaires is
         * null.
         */
        public FactureCanal(
                String numero,
                String typeFacture,
                String modePrix,
                String ifuEmetteur,
                String isf,
                OperateurFacture operateur,
                ClientFacture client,
                String groupePsvb,
                String tauxPsvb,
                List<LigneFacture> lignes,
                List<PaiementFacture> paiements,
                String total,
                String totalAPayer,
                String psvb,
                List<GroupeFacture> groupes) {
            this(
                    numero,
                    typeFacture,
                    modePrix,
                    ifuEmetteur,
                    isf,
                    operateur,
                    client,
                    groupePsvb,
                    tauxPsvb,
                    lignes,
                    paiements,
                    total,
                    totalAPayer,
                    psvb,
                    groupes,
                    null);
        }
    }

    /**
     * An identifiant and contenu pair listed in FactureCanal.informationsSupplementaires.
     */
    public record InformationFacture(
            String identifiant,
            String contenu) {
    }

    /**
     * Operator named on the invoice.
     */
    public record OperateurFacture(
            String identifiant,
            String nom) {
    }

    /**
     * Customer block of FactureCanal, with its identifiers and contact details.
     */
    public record ClientFacture(
            String typeClient,
            String ifu,
            String nom,
            String adresse,
            String telephone,
            String email,
            String rccm) {
    }

    /**
     * One invoice line, with its taxable amount and tax amount alongside the line amount.
     */
    public record LigneFacture(
            String designation,
            String typeArticle,
            String groupe,
            String taux,
            String prixUnitaire,
            String quantite,
            String montant,
            String montantImposable,
            String montantTaxe) {
    }

    /**
     * One payment on the invoice, given by mode and amount.
     */
    public record PaiementFacture(
            String mode,
            String montant) {
    }

    /**
     * Totals for one groupe: overall amount and tax amount.
     */
    public record GroupeFacture(
            String groupe,
            String montantTotal,
            String montantTaxe) {
    }

    /** Réponse certifiée renvoyée à la plateforme. */
    public record Certification(
            boolean acceptee,
            ElementsSecurite elementsSecurite,
            String codeRejet,
            String motifRejet,
            boolean simule,
            String mention,
            String reponseMcf,
            List<EcartTaxe> ecartsTaxe) {
    }

    /**
     * One entry of Certification.ecartsTaxe, holding an objet with its mcf value and its fasofec
     * value.
     */
    public record EcartTaxe(
            String objet,
            String mcf,
            String fasofec) {
    }

    /**
     * Category and detail of a failure, carried in ResultatCanal.erreur.
     */
    public record Erreur(
            String categorie,
            String detail) {
    }

    /**
     * Body posted by Canal.resultat for a command, reporting its statut together with the local
     * MCF state, a certification and an error field; dureeMcfMs is a Long and may therefore be
     * null.
     */
    public record ResultatCanal(
            String statut,
            Long dureeMcfMs,
            String protocole,
            EtatMcfLocal etatMcf,
            Certification certification,
            Erreur erreur) {
    }

    /** Paramètres de liaison que la plateforme choisit pour le connecteur. */
    public record ParametresPort(
            String liaison,
            String portSerie,
            Integer vitesse,
            Integer bitsDonnees,
            String parite,
            Integer bitsArret,
            String hote,
            Integer port) {
    }

    /** Réponse de configuration : paramètres de liaison et intervalles de contrôle, avec la version. */
    public record ConfigurationConnecteur(
            int versionParametres,
            ParametresPort parametresPort,
            int intervalleEtatMcfSecondes,
            Long intervalleConnexionAdministrationSecondes) {

        /**
         * Leaves intervalleConnexionAdministrationSecondes null; that component is a boxed Long so
         * it can hold null, unlike the int MCF interval.
         */
        public ConfigurationConnecteur(
                int versionParametres,
                ParametresPort parametresPort,
                int intervalleEtatMcfSecondes) {
            this(versionParametres, parametresPort, intervalleEtatMcfSecondes, null);
        }
    }
}
