/*
 * Certifies invoices with a fiscal device by sending framed commands over a transport and checking
 * each answer against the invoice's expected amounts. certifier first converts and validates the
 * whole transaction in preparer, so nothing reaches the device unless every frame can be built. It
 * then waits for the configured gap between invoices and runs enchainer, which sends the steps in
 * a fixed order and cancels with C1 on any rejection before closure. Every exchange goes through
 * executer, which applies an allow-list, advances the shared sequence counter, resends after a NAK
 * and waits in attendreReponse. The public operations are synchronized on the instance, which
 * guards the counter, the lock reason and the last-invoice time.
 */
package com.evveno.fasofec.connecteur.mcf.fisnano;

import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ElementsSecurite;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.LigneTransaction;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;
import com.evveno.fasofec.connecteur.transport.ErreurTransport;
import com.evveno.fasofec.connecteur.transport.TransportMcf;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Protocole MCF-SFE du FIS-NANO (annexe « Protocoles MCF-SFE », SECEF BF ST 1.1).
 *
 * <h2>Séquence de certification d'une facture</h2>
 * <pre>
 *   C1 (état) → C3 (client) → C0 (ouverture) → 31 (articles) [→ 36 (informations supplémentaires, si autorisées)]
 *   → 33 (sous-total) → 35 (paiements) → 38 (clôture)
 * </pre>
 * Tout rejet ou écart constaté avant la clôture annule la facture ouverte par un
 * C1. Une réponse à 38 absente, anormale ou inattendue laisse une issue
 * incertaine : la facture est à réconcilier et n'est jamais renvoyée.
 */
public final class ProtocoleFisNano implements ProtocoleMcf {

    /**
     * Value returned by nom().
     */
    public static final String NOM = "FISNANO";
    public static final String DESCRIPTION = "Protocole de l'annexe « Protocoles MCF-SFE » v1.1 (SECEF BF ST 1.1), vérifié sur un FIS-NANO en mode Test";

    // Commandes du FIS-NANO utilisées par le connecteur.
    public static final int C1 = 0xC1;          // état du MCF / annulation d'une facture ouverte
    public static final int C2 = 0xC2;          // date de la dernière connexion du MCF à l'application d'administration
    public static final int I_2B = 0x2B;        // informations sur l'entreprise (paramètres I0 à I4)
    public static final int C3 = 0xC3;          // client
    public static final int C0 = 0xC0;          // entête de facture
    public static final int ARTICLE = 0x31;     // article
    public static final int SOUS_TOTAL = 0x33;  // sous-total
    public static final int PAIEMENT = 0x35;    // paiement
    public static final int INFORMATIONS = 0x36; // informations supplémentaires (une ligne par identifiant)
    public static final int CERTIFICATION = 0x38; // fin de facture : montant total à payer

    /** Seules commandes que le connecteur envoie à l'appareil (lecture et facture). */
    public static final Set<Integer> COMMANDES_PERMISES = Set.of(C1, C2, I_2B, C3, C0, ARTICLE, SOUS_TOTAL, PAIEMENT, INFORMATIONS, CERTIFICATION);

    /** Nombre de renvois d'une même trame après un NAK avant d'abandonner. */
    public static final int REPETITIONS_NAK_MAX = 3;

    /** Groupes PSVB valides (A à D). */
    private static final Set<String> GROUPES_PSVB = Set.of("A", "B", "C", "D");

    /** Identifiants des informations supplémentaires : A à H, REGIMP, COMBAN, SERIMP. */
    static final List<String> IDENTIFIANTS_INFORMATIONS = List.of(
        "A", "B", "C", "D", "E", "F", "G", "H", "REGIMP", "COMBAN", "SERIMP");

    /** Paramètres de lecture admis pour la commande 2B. */
    private static final Set<String> LECTURES_2B = Set.of("I0", "I1", "I2", "I3", "I4");

    /**
     * Parses the third C2 field, which must be fourteen digits with no separators.
     */
    private static final DateTimeFormatter HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final System.Logger JOURNAL = System.getLogger(ProtocoleFisNano.class.getName());

    /** Durée maximale d'une lecture pendant l'attente d'une réponse. */
    private static final int TRANCHE_MS = 100;
    /** Taille maximale d'une trame de réponse. */
    private static final int REPONSE_MAX = 2048;

    /**
     * Opened again by executer before each exchange and closed only by close().
     */
    private final TransportMcf transport;
    /**
     * Base wait for a reply in milliseconds; always at least 1, as the constructor checks.
     */
    private final int delaiReponseMs;
    private final ReglagesFisNano reglages;
    /**
     * Monotonic clock in nanoseconds, used for reply deadlines and for the spacing between
     * invoices.
     */
    private final LongSupplier horlogeNanos;
    /**
     * Used only by espacer to wait out the gap between two invoices.
     */
    private final Attente attente;

    /**
     * Sequence number of the next frame. executer reads it and then advances it, so it stays in
     * 32..255 and carries over from one call to the next.
     */
    private int seq = TrameFisNano.SEQ_MIN;
    /** Motif du blocage posé après une signature hors mode Test exigé : plus aucune facture ensuite. */
    private String verrou;
    /** Instant (horlogeNanos) de fin de la dernière facture tentée. */
    private long finDerniereFacture = Long.MIN_VALUE;

    /**
     * Uses System.nanoTime as the clock and Thread.sleep as the wait.
     */
    public ProtocoleFisNano(TransportMcf transport, int delaiReponseMs, ReglagesFisNano reglages) {
        this(transport, delaiReponseMs, reglages, System::nanoTime, Thread::sleep);
    }

    /** Constructeur avec horloge et attente injectables. */
    public ProtocoleFisNano(TransportMcf transport, int delaiReponseMs, ReglagesFisNano reglages,
                            LongSupplier horlogeNanos, Attente attente) {
        this.transport = Objects.requireNonNull(transport, "transport");
        // A delay below 1 ms would put the reply deadline at or before the send, so every exchange
        // would time out.
        if (delaiReponseMs < 1) {
            throw new IllegalArgumentException("Délai de réponse ≥ 1 ms");
        }
        this.delaiReponseMs = delaiReponseMs;
        this.reglages = Objects.requireNonNull(reglages, "reglages");
        this.horlogeNanos = Objects.requireNonNull(horlogeNanos, "horlogeNanos");
        this.attente = Objects.requireNonNull(attente, "attente");
    }

    @Override
    public String nom() {
        return NOM;
    }

    /**
     * Informations du MCF lues par C1.
     * @throws ErreurMcf MCF injoignable ou réponse inattendue
     */
    @Override
    public synchronized InformationsMcf informations() throws ErreurMcf {
        // This read sends C1, so any invoice still open on the device is also closed by it.
        EtatFisNano etat = etat();
        // mode Test : indiqué par le préfixe de la signature de la dernière facture.
        // Inconnu tant qu'aucune facture n'a été signée → on se fie à la consigne.
        boolean modeTest = etat.derniereSignature()
            .map(signature -> signature.startsWith(reglages.prefixeModeTest()))
            .orElse(reglages.modeTestExige());
        // A successful C1 is always reported as an active device. The last two arguments are fixed
        // here.
        return new InformationsMcf(
            EtatMcf.ACTIF,
            modeTest,
            etat.nim(),
            etat.acnt(),
            etat.identificateur(),
            etat.dateHeure(),
            false, null);
    }

    /**
     * Lit l'état du MCF (C1).
     */
    public synchronized EtatFisNano etat() throws ErreurMcf {
        // exiger turns any status other than normal into REPONSE_ILLISIBLE before the data is
        // parsed.
        ReponseFisNano reponse = exiger(executer(C1, ""), "C1");
        try {
            // A parse failure surfaces as IllegalArgumentException and is reported as an
            // unreadable reply, not as a crash.
            return EtatFisNano.lire(reponse.donnees());
        } catch (IllegalArgumentException illisible) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Réponse à C1 inattendue : " + illisible.getMessage());
        }
    }

    /**
     * Lit la date de la dernière connexion du MCF à l'application d'administration
     * (commande C2, troisième champ). Vide si le champ n'est pas renseigné.
     *
     * @throws ErreurMcf MCF injoignable ou réponse inattendue
     */
    @Override
    public synchronized Optional<LocalDateTime> derniereConnexionAdministration() throws ErreurMcf {
        ReponseFisNano reponse = exiger(executer(C2, ""), "C2");
        // The -1 limit keeps empty trailing fields. "x,y," gives three fields with an empty third,
        // which yields an empty Optional instead of an error.
        String[] champs = reponse.donnees().split(",", -1);
        if (champs.length < 3) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Réponse à C2 inattendue : " + reponse.donnees());
        }
        // Surrounding whitespace is stripped, so a blank field also counts as not filled in.
        String date = champs[2].strip();
        try {
            return date.isEmpty()
                    ? Optional.empty()
                    : Optional.of(LocalDateTime.parse(date, HORODATAGE));
        } catch (DateTimeParseException illisible) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE, "Date de C2 illisible : " + date);
        }
    }

    /**
     * Lit les informations sur l'entreprise (commande 2B, paramètres I0 à I4).
     * @return les 5 champs, dans l'ordre du paramètre
     * @throws ErreurMcf MCF injoignable ou réponse inattendue
     */
    public synchronized List<String> entreprise() throws ErreurMcf {
        // Reads I0 to I4 one after another. The first reply that is not normal aborts the whole
        // read, so callers get all five values or an exception.
        List<String> valeurs = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            valeurs.add(exiger(executer(I_2B, "I" + i), "2B I" + i).donnees());
        }
        // Returned as an immutable copy, so index 0 always holds I0 and index 4 holds I4.
        return List.copyOf(valeurs);
    }

    /**
     * Certifie une facture (séquence C3–C0–31–36–33–35–38).
     * @throws ErreurMcf connecteur bloqué, MCF injoignable, délai dépassé, écart de montant,
     *     signature hors mode Test exigé ou issue incertaine
     */
    @Override
    public synchronized ReponseCertification certifier(TransactionMcf transaction) throws ErreurMcf {
        // Once set, the lock is never cleared by this class, so every later certification fails
        // here before any exchange.
        if (verrou != null) {
            throw new ErreurMcf(CategorieErreur.CERTIFICATION_BLOQUEE, verrou);
        }
        Preparation preparation;
        try {
            // Validation and formatting errors become a rejection marked as not sent, because no
            // frame has left at this point.
            preparation = preparer(transaction);
        } catch (IllegalArgumentException | ArithmeticException refus) {
            // Rien n'a été adressé au MCF.
            return ReponseCertification.rejetee("FASOFEC-CONTROLE",
                    "Facture non envoyée au MCF : " + refus.getMessage(), false);
        }
        // Runs only after preparation succeeds, so a refused transaction is answered at once
        // without waiting.
        espacer();
        try {
            return enchainer(transaction, preparation);
        } finally {
            // Recorded in finally, so a failed or uncertain attempt also delays the next invoice.
            finDerniereFacture = horlogeNanos.getAsLong();
        }
    }

    private ReponseCertification enchainer(TransactionMcf transaction, Preparation preparation) throws ErreurMcf {
        TransactionMcf.ContexteFacture facture = transaction.facture();

        // IFU ou taux différents de ceux du MCF : rien n'est envoyé.
        EtatFisNano etat = etat();
        Optional<String> incoherence = incoherence(etat, transaction);
        if (incoherence.isPresent()) {
            return ReponseCertification.rejetee("FASOFEC-MCF", incoherence.get(), false);
        }

        List<ReponseCertification.EcartTaxe> ecartsTaxe = new ArrayList<>();
        // Jusqu'à la clôture, tout rejet ou échec annule la facture ouverte par un C1.
        try {
            // The client step counts as accepted only when the device answers exactly "R". Any
            // other normal reply is a rejection followed by a cancelling C1.
            Optional<ReponseCertification> rejet = etape(C3, preparation.client(), "C3", r -> "R".equals(r.donnees()));
            if (rejet.isPresent()) {
                return annuler(rejet.get());
            }
            // Any normal, non-error reply to the header is accepted.
            rejet = etape(C0, preparation.ouverture(), "C0", r -> true);
            if (rejet.isPresent()) {
                return annuler(rejet.get());
            }
            // Article i of the prepared frames matches line i of the transaction, which
            // controlerArticle relies on to find the expected amounts.
            for (int i = 0; i < preparation.articles().size(); i++) {
                ReponseFisNano reponse = executer(ARTICLE, preparation.articles().get(i));
                Optional<ReponseCertification> refus = refus(reponse, "31");
                if (refus.isPresent()) {
                    return annuler(refus.get().avecEcartsTaxe(ecartsTaxe));
                }
                // Tax gaps that do not block are kept and attached to the final response, whether
                // it is accepted or rejected.
                ecartsTaxe.addAll(controlerArticle(i, transaction, reponse.donnees()));
            }
            // Vide si l'option des informations supplémentaires n'est pas activée.
            for (String information : preparation.informations()) {
                rejet = etape(INFORMATIONS, information, "36", r -> "R".equals(r.donnees()));
                if (rejet.isPresent()) {
                    return annuler(rejet.get().avecEcartsTaxe(ecartsTaxe));
                }
            }
            // The subtotal is sent only after all articles and informations, and it carries no
            // data.
            ReponseFisNano reponseSousTotal = executer(SOUS_TOTAL, "");
            Optional<ReponseCertification> refus = refus(reponseSousTotal, "33");
            if (refus.isPresent()) {
                return annuler(refus.get().avecEcartsTaxe(ecartsTaxe));
            }
            SousTotalFisNano sousTotal;
            try {
                // A parse failure becomes an ErreurMcf, which the catch below turns into a C1
                // cancellation.
                sousTotal = SousTotalFisNano.lire(reponseSousTotal.donnees());
            } catch (IllegalArgumentException illisible) {
                throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE, illisible.getMessage());
            }
            // A blocking gap throws ECART_MONTANT from bloquer, which also cancels through the
            // catch below.
            ecartsTaxe.addAll(controlerSousTotal(sousTotal, transaction));

            // Holds the data of the most recent payment reply. preparer refuses an invoice with no
            // payment, so the loop runs at least once.
            String solde = null;
            for (String paiement : preparation.paiements()) {
                ReponseFisNano reponse = executer(PAIEMENT, paiement);
                Optional<ReponseCertification> refusPaiement = refus(reponse, "35");
                if (refusPaiement.isPresent()) {
                    return annuler(refusPaiement.get().avecEcartsTaxe(ecartsTaxe));
                }
                solde = reponse.donnees();
            }
            // Le dernier paiement doit être répondu par R0 : facture soldée.
            if (!"R0".equals(solde)) {
                throw new ErreurMcf(CategorieErreur.ECART_MONTANT,
                        "Paiements non soldés par le MCF (réponse « " + solde + " ») : facture "
                                + transaction.numero() + " annulée (C1), rien n'est certifié.");
            }
        } catch (ErreurMcf echec) {
            annulerSansConclusion();
            throw echec;
        }

        // Clôture de la facture par le montant total à payer (38).
        String montant = FormatFisNano.montant(facture.attendus().totalAPayer());
        ReponseFisNano cloture;
        try {
            // Sans réponse à 38, la facture a pu être certifiée ou non : issue incertaine.
            cloture = executer(CERTIFICATION, montant);
        } catch (ErreurMcf perdue) {
            // This is outside the cancelling catch: after 38 is sent, no C1 cancellation is tried,
            // because the invoice may already be signed.
            throw incertaine(transaction, "réponse à 38 absente ou illisible (" + perdue.detail() + ")");
        }
        // Only an explicit error reply to 38 is treated as a refusal, so cancelling is still
        // allowed.
        if (cloture.erreur()) {
            // Refus explicite du MCF : la facture est annulée.
            return annuler(ReponseCertification.rejetee("MCF-38", cloture.messageErreur(), false)
                    .avecReponseMcf(cloture.donnees())
                    .avecEcartsTaxe(ecartsTaxe));
        }
        // A status that is neither an error nor normal leaves the outcome open. The invoice must
        // be reconciled and not cancelled.
        if (!cloture.normale()) {
            throw incertaine(transaction,
                    "réponse à 38 avec un statut anormal (" + cloture.statutHex() + ") « " + cloture.donnees() + " »");
        }
        // Réponse attendue : 8 champs, le type de facture en 3e, la signature (24 caractères) en 7e,
        // le numéro de facture en 8e.
        String[] champs = cloture.donnees().split(",", -1);
        // All four checks must hold: exactly 8 fields, the invoice number echoed in field 7, the
        // invoice type in field 2, and 24 uppercase letters or digits in field 6. Any other shape
        // is an uncertain outcome.
        if (champs.length == 8 && numeroRendu(champs[7], transaction)
                && transaction.typeFacture().equals(champs[2])
                && champs[6].matches("[A-Z0-9]{24}")) {
            // The security elements come straight from the reply fields. Fields 0, 1 and 2 are
            // joined as "f0/f1 f2".
            ElementsSecurite elements = new ElementsSecurite(
                    FormatFisNano.codeSecef(champs[6]),
                    champs[4],
                    champs[0] + "/" + champs[1] + " " + champs[2],
                    champs[3],
                    null);
            // Checked before the result is returned. An accepted signature without the test prefix
            // sets the lock, so this invoice and all later ones end in an error.
            if (reglages.modeTestExige() && !champs[6].startsWith(reglages.prefixeModeTest())) {
                // Signature hors mode Test exigé : le connecteur se bloque jusqu'au redémarrage.
                verrou = "Connecteur bloqué : la facture " + transaction.numero()
                        + " a reçu la signature " + champs[6] + " sans le préfixe "
                        + reglages.prefixeModeTest() + " du mode Test exigé. Plus rien n'est envoyé au MCF avant le redémarrage du connecteur.";
                JOURNAL.log(System.Logger.Level.ERROR, verrou);
                throw new ErreurMcf(CategorieErreur.MODE_TEST_NON_CONFIRME,
                        "Signature hors mode Test pour la facture " + transaction.numero()
                                + " : code " + elements.codeSecef()
                                + ", compteurs " + elements.compteurs()
                                + ", date " + elements.dateHeureMcf() + ". Connecteur bloqué.");
            }
            // C1 après la facture certifiée ; son échec ne change pas le résultat.
            try {
                // Sent only after a valid, accepted closure. A failure is logged and the
                // certification still succeeds.
                executer(C1, "");
            } catch (ErreurMcf ignoree) {
                JOURNAL.log(System.Logger.Level.WARNING, "C1 après certification sans réponse : " + ignoree.detail());
            }
            return ReponseCertification.acceptee(elements, false)
                    .avecReponseMcf(cloture.donnees())
                    .avecEcartsTaxe(ecartsTaxe);
        }
        // A normal reply to 38 that fails the shape checks is also treated as an uncertain
        // outcome.
        throw incertaine(transaction, "réponse à 38 inattendue « " + cloture.donnees() + " »");
    }

    /** Attente injectable entre deux factures. */
    @FunctionalInterface
    public interface Attente {
        /**
         * Receives the remaining milliseconds. An interruption is turned into an ERREUR_INTERNE by
         * espacer.
         */
        void attendre(long millis) throws InterruptedException;
    }

    // =========================================================================
    //  Préparation — validation et conversion de la transaction Facteria
    // =========================================================================

    /** Données des trames, dans l'ordre de la séquence de facturation. */
    private record Preparation(String client, String ouverture, List<String> articles,
                               List<String> informations, List<String> paiements) {
    }

    /** Réponse attendue du MCF à une étape. */
    @FunctionalInterface
    private interface Attendu {
        /**
         * Called only after refus has ruled out error and abnormal replies.
         */
        boolean accepte(ReponseFisNano reponse);
    }

    /**
     * Throws IllegalArgumentException or lets ArithmeticException pass on the first problem found.
     * certifier turns both into a rejection marked as not sent.
     */
    private Preparation preparer(TransactionMcf transaction) {
        TransactionMcf.ContexteFacture facture = transaction.facture();
        if (facture == null) {
            throw new IllegalArgumentException(
                    "le protocole FIS-NANO exige le contexte fiscal de la facture (client, "
                            + "opérateur, paiements, montants) : une transaction d'essai sans "
                            + "ce contexte n'est pas prise en charge");
        }
        exiger(transaction.numero(), "numéro de facture");
        exiger(transaction.typeFacture(), "type de facture");
        // HT is recognised as a price mode but refused by the next check, so the two cases give
        // different messages.
        if (!"TTC".equals(facture.modePrix()) && !"HT".equals(facture.modePrix())) {
            throw new IllegalArgumentException("mode de prix « " + facture.modePrix() + " » inconnu du MCF");
        }
        if (!"TTC".equals(facture.modePrix())) {
            throw new IllegalArgumentException("seul le mode TTC est pris en charge (périmètre déclaré : FV en TTC)");
        }
        if (transaction.lignes().isEmpty()) {
            throw new IllegalArgumentException("facture sans article");
        }
        if (facture.paiements().isEmpty()) {
            throw new IllegalArgumentException("facture sans paiement");
        }
        // Without the expected total, neither the 38 amount nor the subtotal check could be
        // computed.
        if (facture.attendus() == null || facture.attendus().totalAPayer() == null) {
            // Le sous-total du MCF ne peut pas être contrôlé sans attendus.
            throw new IllegalArgumentException("montants attendus absents : le sous-total du MCF ne peut pas être contrôlé");
        }

        // Client par défaut de type CC si la facture n'en porte pas.
        TransactionMcf.Client client = facture.client() == null
                ? new TransactionMcf.Client("CC", null, null, null, null, null, null) : facture.client();
        // Seven comma-separated fields. The telephone has its own formatter, and the other fields
        // go through the plain text formatter.
        String trameClient = String.join(",",
                FormatFisNano.texte(client.typeClient()),
                FormatFisNano.texte(client.ifu()),
                FormatFisNano.texte(client.nom()),
                FormatFisNano.texte(client.adresse()),
                FormatFisNano.telephone(client.telephone()),
                FormatFisNano.texte(client.email()),
                FormatFisNano.texte(client.rccm()));

        // Mutable list, because the PSVB group may be appended as an eighth field. With no
        // operator, identifier "1" and an empty name are sent.
        List<String> champsOuverture = new ArrayList<>(List.of(
                FormatFisNano.texte(facture.operateur() == null ? "1" : facture.operateur().identifiant(), FormatFisNano.OPERATEUR_IDENTIFIANT_MAX, "identifiant de l'opérateur"),
                FormatFisNano.texte(facture.operateur() == null ? "" : facture.operateur().nom(), FormatFisNano.OPERATEUR_NOM_MAX, "nom de l'opérateur"),
                FormatFisNano.texte(facture.ifuEmetteur()),
                FormatFisNano.texte(transaction.typeFacture()),
                facture.modePrix(),
                FormatFisNano.texte(facture.isf()),
                FormatFisNano.texte(transaction.numero(), FormatFisNano.NUMERO_MAX, "numéro de facture")));
        // Groupe PSVB : champ ajouté à l'entête seulement s'il est renseigné.
        if (facture.groupePsvb() != null && !facture.groupePsvb().isBlank()) {
            String groupe = facture.groupePsvb().strip();
            if (!GROUPES_PSVB.contains(groupe)) {
                throw new IllegalArgumentException("groupe PSVB « " + groupe + " » inconnu de l'annexe (A à D)");
            }
            champsOuverture.add(groupe);
        }
        String ouverture = String.join(",", champsOuverture);

        List<String> articles = new ArrayList<>();
        for (int index = 0; index < transaction.lignes().size(); index++) {
            LigneTransaction ligne = transaction.lignes().get(index);
            // Checked before the amounts, so a missing rate or group is reported clearly instead
            // of failing in signum or strip.
            if (ligne.taux() == null || ligne.groupe() == null || ligne.montant() == null) {
                throw new IllegalArgumentException("article « " + ligne.designation() + " » sans groupe, taux ou montant");
            }
            // Amount, unit price and quantity must all be strictly positive. Zero counts as
            // invalid.
            if (ligne.montant().signum() <= 0 || ligne.prixUnitaire().signum() <= 0 || ligne.quantite().signum() <= 0) {
                throw new IllegalArgumentException("article « " + ligne.designation() + " » à montant nul ou négatif");
            }
            // Frame layout: designation, a tab, type, a comma, group with rate and "%", then line
            // amount, a tab, unit price, "*" and quantity.
            articles.add(FormatFisNano.texte(ligne.designation(), FormatFisNano.NOM_ARTICLE_MAX, "nom de l'article " + (index + 1))
                    + "\t" + FormatFisNano.typeArticle(ligne.typeArticle())
                    + "," + ligne.groupe().strip()
                    + FormatFisNano.taux(ligne.taux()) + "%"
                    + FormatFisNano.montant(ligne.montant())
                    + "\t" + FormatFisNano.montant(ligne.prixUnitaire())
                    + "*" + FormatFisNano.quantite(ligne.quantite()));
        }

        List<String> informations = preparerInformations(transaction);

        List<String> paiements = new ArrayList<>();
        for (TransactionMcf.PaiementMcf paiement : facture.paiements()) {
            // Checked for every payment before any frame is sent, so one bad payment refuses the
            // whole invoice.
            if (paiement.montant() == null || paiement.montant().signum() <= 0) {
                throw new IllegalArgumentException("paiement nul ou négatif refusé (" + paiement.mode() + ")");
            }
            paiements.add(FormatFisNano.modePaiement(paiement.mode()) + FormatFisNano.montant(paiement.montant()));
        }

        // Chaque donnée doit tenir dans une trame avant tout envoi ; rien n'est tronqué.
        tenirDansUneTrame("C3", trameClient);
        tenirDansUneTrame("C0", ouverture);
        articles.forEach(a -> tenirDansUneTrame("31", a));
        informations.forEach(i -> tenirDansUneTrame("36", i));
        paiements.forEach(p -> tenirDansUneTrame("35", p));

        // Immutable copies, so the lists that are sent cannot change during the sequence.
        return new Preparation(trameClient, ouverture, List.copyOf(articles), List.copyOf(informations), List.copyOf(paiements));
    }

    /**
     * Prépare les données « identifiant,contenu » de la commande 36, dans l'ordre
     * de la facture. Vide tant que l'option n'est pas activée : les informations
     * sont alors journalisées et ignorées.
     */
    private List<String> preparerInformations(TransactionMcf transaction) {
        List<TransactionMcf.InformationSupplementaire> demandees =
                transaction.facture().informationsSupplementaires();
        // An empty list gives no 36 frames, whatever the setting.
        if (demandees.isEmpty()) {
            return List.of();
        }
        // When the option is off, the requested informations are logged and dropped instead of
        // being refused. The invoice still goes through without them.
        if (!reglages.informationsSupplementaires()) {
            JOURNAL.log(System.Logger.Level.INFO, "Facture " + transaction.numero() + " : "
                    + demandees.size() + " information(s) supplémentaire(s) ignorée(s), non transmise(s) au MCF : commande 36 non autorisée (mcf.fisnano.informations-supplementaires=false).");
            return List.of();
        }
        Set<String> vus = new HashSet<>();
        List<String> informations = new ArrayList<>();
        for (TransactionMcf.InformationSupplementaire information : demandees) {
            // A null identifier becomes "", which is not in the list and is refused by the next
            // check.
            String identifiant = information.identifiant() == null ? "" : information.identifiant().strip();
            if (!IDENTIFIANTS_INFORMATIONS.contains(identifiant)) {
                throw new IllegalArgumentException("information supplémentaire « " + identifiant
                        + " » inconnue de l'annexe (A à H, REGIMP, COMBAN, SERIMP)");
            }
            // Set.add returns false for an identifier already seen, so a second "A" refuses the
            // invoice.
            if (!vus.add(identifiant)) {
                throw new IllegalArgumentException("information supplémentaire " + identifiant + " en double");
            }
            String contenu = FormatFisNano.texte(information.contenu(), FormatFisNano.INFORMATION_MAX,
                    "contenu de l'information supplémentaire " + identifiant);
            // Checked after formatting, so content that the formatter reduces to empty is also
            // refused.
            if (contenu.isEmpty()) {
                throw new IllegalArgumentException("information supplémentaire " + identifiant + " sans contenu");
            }
            informations.add(identifiant + "," + contenu);
        }
        return informations;
    }

    /** Refuse une donnée de plus de 200 octets UTF-8 (jamais de troncature). */
    private static void tenirDansUneTrame(String commande, String donnees) {
        // The limit counts UTF-8 bytes, not characters. Example: 150 characters of which 60 are
        // "é" make 210 bytes and are refused.
        int octets = donnees.getBytes(StandardCharsets.UTF_8).length;
        if (octets > TrameFisNano.DONNEES_MAX) {
            throw new IllegalArgumentException("données de la commande " + commande + " trop longues pour une trame : "
                    + octets + " octets, " + TrameFisNano.DONNEES_MAX + " au plus (annexe « Protocoles MCF-SFE » § 3.2) ; rien n'est tronqué");
        }
    }

    /**
     * Null and blank strings are refused in the same way.
     */
    private static void exiger(String valeur, String nom) {
        if (valeur == null || valeur.isBlank()) {
            throw new IllegalArgumentException(nom + " absent");
        }
    }

    /**
     * Compare l'IFU de l'entreprise, les taux des groupes des articles et le taux
     * PSVB avec ceux du MCF. Le premier écart trouvé est décrit ; la facture n'est
     * alors pas envoyée.
     */
    private static Optional<String> incoherence(EtatFisNano etat, TransactionMcf transaction) {
        TransactionMcf.ContexteFacture facture = transaction.facture();
        // A null emitter IFU skips the check. Otherwise it is compared after strip and without
        // regard to case.
        if (facture.ifuEmetteur() != null && !facture.ifuEmetteur().strip().equalsIgnoreCase(etat.ifu())) {
            return Optional.of("L'IFU de l'entreprise (" + facture.ifuEmetteur()
                            + ") diffère de celui du MCF (" + etat.ifu() + ") : la facture n'est pas envoyée.");
        }
        for (LigneTransaction ligne : transaction.lignes()) {
            // compareTo ignores scale, so 18 and 18.00 count as equal. A group unknown to the
            // device is also a mismatch.
            BigDecimal taux = etat.taux().get(ligne.groupe().strip());
            if (taux == null || taux.compareTo(ligne.taux()) != 0) {
                return Optional.of("Taux du groupe " + ligne.groupe() + " : Facteria "
                        + ligne.taux().toPlainString() + " %, MCF " + (taux == null ? "inconnu" : taux.toPlainString() + " %")
                        + " : la facture n'est pas envoyée.");
            }
        }
        // The PSVB rate is compared only when both the group and its rate are set on the invoice.
        if (facture.groupePsvb() != null && facture.tauxPsvb() != null) {
            BigDecimal tauxPsvb = etat.tauxPsvb().get(facture.groupePsvb().strip());
            if (tauxPsvb == null || tauxPsvb.compareTo(facture.tauxPsvb()) != 0) {
                return Optional.of("Taux PSVB du groupe " + facture.groupePsvb() + " : Facteria "
                        + facture.tauxPsvb().toPlainString() + " %, MCF "
                        + (tauxPsvb == null ? "inconnu" : tauxPsvb.toPlainString() + " %")
                        + " : la facture n'est pas envoyée.");
            }
        }
        return Optional.empty();
    }

    // =========================================================================
    //  Contrôles des réponses du MCF
    // =========================================================================

    /**
     * Compare les montants rendus pour un article avec la ligne, et remonte les
     * écarts de taxe.
     */
    private List<ReponseCertification.EcartTaxe> controlerArticle(int rang, TransactionMcf transaction, String donnees) throws ErreurMcf {
        // The reply data is expected as three comma-separated amounts: article amount, taxable
        // amount and tax.
        LigneTransaction ligne = transaction.lignes().get(rang);
        String article = "l'article " + (rang + 1);
        // split always yields at least one element, so champs[0] exists. An empty reply fails in
        // BigDecimal as NumberFormatException.
        String[] champs = donnees.split(",", -1);     // montant de l'article, montant imposable, taxe
        List<String> bloquants = new ArrayList<>();
        List<ReponseCertification.EcartTaxe> taxes = new ArrayList<>();
        try {
            // A gap in the article amount always blocks, while taxable and tax gaps go into the
            // list returned to the caller.
            comparer(bloquants, "montant de " + article, new BigDecimal(champs[0]), ligne.montant());
            // When the device returns fewer than three fields, only the amount is checked.
            if (champs.length >= 3) {
                ecartTaxe(taxes, "montant imposable de " + article, new BigDecimal(champs[1]), ligne.montantImposable());
                ecartTaxe(taxes, "taxe de " + article, new BigDecimal(champs[2]), ligne.montantTaxe());
            }
        } catch (NumberFormatException illisible) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Article n° " + (rang + 1) + " : réponse du MCF illisible « " + donnees + " »");
        }
        // Throws when any gap blocks. Otherwise the tax gaps are returned for the final response.
        bloquer("Article n° " + (rang + 1), bloquants, taxes, transaction);
        return taxes;
    }

    /**
     * Contrôle le sous-total : total à payer, PSVB, taxe spécifique et total de
     * chaque groupe A à P bloquent en cas d'écart ; les écarts de taxe des groupes
     * sont remontés.
     */
    private List<ReponseCertification.EcartTaxe> controlerSousTotal(SousTotalFisNano sousTotal, TransactionMcf transaction) throws ErreurMcf {
        // Checks the total, PSVB, specific tax and each group. Groups missing from the invoice are
        // expected at zero.
        TransactionMcf.ContexteFacture facture = transaction.facture();
        List<String> bloquants = new ArrayList<>();
        List<ReponseCertification.EcartTaxe> taxes = new ArrayList<>();
        comparer(bloquants, "total à payer", sousTotal.totalAPayer(), facture.attendus().totalAPayer());
        // A null expected PSVB is compared as zero.
        comparer(bloquants, "PSVB", sousTotal.psvb(),
                facture.attendus().psvb() == null ? BigDecimal.ZERO : facture.attendus().psvb());
        // The specific tax is always expected to be zero.
        comparer(bloquants, "taxe spécifique", sousTotal.taxeSpecifique(), BigDecimal.ZERO);
        Map<String, TransactionMcf.MontantGroupe> attendus = new HashMap<>();
        // Keyed by group letter, so a later entry for the same group replaces an earlier one.
        facture.attendus().groupes().forEach(g -> attendus.put(g.groupe(), g));
        // Un groupe absent de la facture est attendu à zéro.
        for (char lettre : SousTotalFisNano.GROUPES.toCharArray()) {
            String groupe = String.valueOf(lettre);
            TransactionMcf.MontantGroupe montant = attendus.get(groupe);
            comparer(bloquants, "total du groupe " + groupe, sousTotal.total(groupe),
                    montant == null ? BigDecimal.ZERO : montant.montantTotal());
            ecartTaxe(taxes, "taxe du groupe " + groupe, sousTotal.taxe(groupe),
                    montant == null ? BigDecimal.ZERO : montant.montantTaxe());
        }
        bloquer("Sous-total", bloquants, taxes, transaction);
        return taxes;
    }

    /** Un écart de montant arrête la facture ; selon la consigne, un écart de taxe aussi. */
    private void bloquer(String etape, List<String> bloquants, List<ReponseCertification.EcartTaxe> taxes, TransactionMcf transaction) throws ErreurMcf {
        // Works on a copy, so the tax list returned by the caller stays unchanged even when it is
        // counted as blocking.
        List<String> ecarts = new ArrayList<>(bloquants);
        // With the setting on, a tax gap alone, for example a 1-unit gap with equal totals, stops
        // the invoice.
        if (reglages.ecartTaxeBloquant()) {
            taxes.forEach(t -> ecarts.add(t.objet() + " : MCF " + t.mcf() + ", Facteria " + t.fasofec()));
        }
        if (!ecarts.isEmpty()) {
            throw new ErreurMcf(CategorieErreur.ECART_MONTANT,
                    etape + " : montants du MCF différents de Facteria (" + String.join(" ; ", ecarts)
                            + ") ; facture " + transaction.numero() + " annulée (C1), rien n'est certifié.");
        }
    }

    /** Ajoute un écart bloquant si le montant attendu est connu et diffère de celui du MCF. */
    private static void comparer(List<String> ecarts, String objet, BigDecimal mcf, BigDecimal fasofec) {
        // A null expected amount skips the check. compareTo ignores scale, so 100 and 100.00 do
        // not count as a gap.
        if (fasofec != null && mcf.compareTo(fasofec) != 0) {
            ecarts.add(objet + " : MCF " + mcf.toPlainString() + ", Facteria " + fasofec.toPlainString());
        }
    }

    /** Ajoute un écart de taxe si le montant attendu est connu et diffère de celui du MCF. */
    private static void ecartTaxe(List<ReponseCertification.EcartTaxe> ecarts, String objet, BigDecimal mcf, BigDecimal fasofec) {
        if (fasofec != null && mcf.compareTo(fasofec) != 0) {
            ecarts.add(new ReponseCertification.EcartTaxe(objet, mcf.toPlainString(), fasofec.toPlainString()));
        }
    }

    /** Le numéro rendu par le MCF est admis tel que transmis ou sous sa forme formatée. */
    private static boolean numeroRendu(String rendu, TransactionMcf transaction) {
        // Accepts the number exactly as sent or as the text formatter would have sent it.
        return rendu.equals(transaction.numero()) || rendu.equals(FormatFisNano.texte(transaction.numero()));
    }

    /** Envoie une commande et vérifie sa réponse ; {@code empty} = la séquence continue. */
    private Optional<ReponseCertification> etape(int commande, String donnees, String nom, Attendu attendu) throws ErreurMcf {
        // Error and status checks come before the step-specific check, so attendu only ever sees
        // normal replies.
        ReponseFisNano reponse = executer(commande, donnees);
        Optional<ReponseCertification> refus = refus(reponse, nom);
        if (refus.isPresent()) {
            return refus;
        }
        if (!attendu.accepte(reponse)) {
            // A normal reply the step does not expect gets the step name as its code, with no
            // "-STATUT" suffix.
            return Optional.of(ReponseCertification.rejetee("MCF-" + nom,
                    "Réponse inattendue du MCF à " + nom + " : « " + reponse.donnees() + " »", false));
        }
        return Optional.empty();
    }

    /** Rejet si le MCF répond par une erreur ou un statut anormal. */
    private static Optional<ReponseCertification> refus(ReponseFisNano reponse, String nom) {
        // An error reply is checked first and keeps the device's own message. Other abnormal
        // statuses get a "-STATUT" code.
        if (reponse.erreur()) {
            return Optional.of(ReponseCertification.rejetee("MCF-" + nom, reponse.messageErreur(), false));
        }
        if (!reponse.normale()) {
            return Optional.of(ReponseCertification.rejetee("MCF-" + nom + "-STATUT",
                    "Statut anormal du MCF à " + nom + " : " + reponse.statutHex() + ".", false));
        }
        return Optional.empty();
    }

    /** Annule la facture ouverte (C1) puis rend le rejet. */
    private ReponseCertification annuler(ReponseCertification rejet) {
        // Returns the rejection unchanged, even when the cancelling C1 fails.
        annulerSansConclusion();
        return rejet;
    }

    /**
     * Annule la facture ouverte par un C1. Un échec est seulement journalisé :
     * le prochain C1 annulera la facture.
     */
    private void annulerSansConclusion() {
        // Any ErreurMcf is swallowed, so a cancellation never hides the original rejection or
        // error.
        try {
            executer(C1, "");
        } catch (ErreurMcf ignoree) {
            JOURNAL.log(System.Logger.Level.WARNING, "C1 d'annulation sans réponse (la facture ouverte sera annulée par le prochain C1) : " + ignoree.detail());
        }
    }

    /**
     * Erreur d'issue incertaine après l'envoi de 38, complétée par le résumé de
     * la dernière facture lu dans l'état du MCF (C1) quand il est disponible.
     */
    private ErreurMcf incertaine(TransactionMcf transaction, String raison) {
        String derniere;
        try {
            // Re-reads the state after the closing command. RuntimeException is caught as well, so
            // building this error never throws.
            derniere = etat().resumeDerniereFacture();
        } catch (ErreurMcf | RuntimeException sansEtat) {
            derniere = "état du MCF non relu";
        }
        return new ErreurMcf(CategorieErreur.ISSUE_INCERTAINE,
                "Facture " + transaction.numero() + " : demande de certification envoyée, " + raison
                        + " ; " + derniere
                        + ". Facture à réconcilier, jamais renvoyée.");
    }

    /** Attend que l'intervalle réglé entre deux factures soit écoulé depuis la dernière. */
    private void espacer() throws ErreurMcf {
        // Long.MIN_VALUE means no invoice has been tried since construction, so the first one
        // starts at once.
        if (finDerniereFacture == Long.MIN_VALUE) {
            return;
        }
        // Example: with a 500 ms interval and 200 ms elapsed since the last invoice, it waits 300
        // ms. At 600 ms elapsed, it does not wait.
        long ecouleMs = (horlogeNanos.getAsLong() - finDerniereFacture) / 1_000_000;
        long reste = reglages.intervalleFacturesMs() - ecouleMs;
        if (reste > 0) {
            try {
                attente.attendre(reste);
            } catch (InterruptedException interruption) {
                // Restores the interrupt flag before reporting, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE, "Attente entre deux factures interrompue.");
            }
        }
    }

    /**
     * Unlike refus, this throws on any reply that is not normal. It serves the read commands,
     * which have no invoice to reject.
     */
    private static ReponseFisNano exiger(ReponseFisNano reponse, String nom) throws ErreurMcf {
        if (!reponse.normale()) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Le MCF a refusé " + nom + " : " + (reponse.erreur() ? reponse.messageErreur() : reponse.toString()));
        }
        return reponse;
    }

    // =========================================================================
    //  Trame et échange
    // =========================================================================

    /** Commandes admises : liste fermée, lectures 2B limitées à I0–I4, 36 seulement si l'option est active. */
    private boolean permise(int commande, String donnees) {
        // Checked on every call to executer, so no path in this class can send a command outside
        // the list.
        if (!COMMANDES_PERMISES.contains(commande)) {
            return false;
        }
        if (commande == I_2B) {
            // 2B is allowed only with the exact data "I0" to "I4".
            return LECTURES_2B.contains(donnees);
        }
        if (commande == INFORMATIONS) {
            return reglages.informationsSupplementaires();
        }
        return true;
    }

    /**
     * Envoie une commande permise et attend sa réponse ; après un NAK, la même
     * trame est renvoyée, au plus {@link #REPETITIONS_NAK_MAX} fois.
     * @return la réponse de même séquence et de même commande que la requête
     * @throws ErreurMcf commande non permise, MCF injoignable, délai dépassé, NAK répété ou trame illisible
     */
    synchronized ReponseFisNano executer(int commande, String donnees) throws ErreurMcf {
        // The check runs before the counter moves, so a refused command uses no sequence number.
        if (!permise(commande, donnees)) {
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE,
                    commande == INFORMATIONS
                            ? "Commande 36 interdite par le connecteur : informations supplémentaires non autorisées (mcf.fisnano.informations-supplementaires=false ; commande jamais essayée sur l'appareil)."
                            : String.format("Commande %02X interdite par le connecteur (lecture et facture seulement).", commande));
        }
        int seqEnvoyee = seq;
        // Example: a frame sent with 255 leaves 32 for the next one. The number is taken once, so
        // resends after a NAK keep it.
        seq = seq >= TrameFisNano.SEQ_MAX ? TrameFisNano.SEQ_MIN : seq + 1;    // numéros de séquence de 0x20 à 0xFF
        byte[] requete = TrameFisNano.requete(seqEnvoyee, commande, donnees.getBytes(StandardCharsets.UTF_8));

        try {
            // Called on every exchange, including reads made during certification.
            transport.ouvrir();
            int envois = 0;
            while (true) {
                // Runs before each send, resends included, so late bytes from an earlier reply
                // cannot be matched to this request.
                vider();          // écarte les octets restés d'un échange précédent
                transport.ecrire(requete);
                envois++;
                ReponseFisNano reponse = attendreReponse(seqEnvoyee, commande);
                if (!reponse.nak()) {
                    return reponse;
                }
                // NAK : même trame renvoyée, même séquence.
                if (envois > REPETITIONS_NAK_MAX) {
                    throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                            String.format("Le MCF a signalé une erreur de réception (NAK) à chacun des %d envois de la commande %02X (même numéro de séquence %02X, annexe § 3.3.1) : liaison à vérifier (%s).",
                                    envois, commande, seqEnvoyee, transport.description()));
                }
                JOURNAL.log(System.Logger.Level.WARNING,
                        String.format("NAK du MCF à la commande %02X (séquence %02X) : même message répété (annexe § 3.3.1).", commande, seqEnvoyee));
            }
        } catch (ErreurTransport perte) {
            throw new ErreurMcf(CategorieErreur.MCF_INJOIGNABLE,
                    "MCF injoignable sur " + transport.description() + " : " + perte.getMessage(), perte);
        }
    }

    /** Vide le tampon de réception, en 50 lectures au plus. */
    private void vider() throws ErreurTransport {
        // Each read gets a 1 ms span, and there are at most 50 of them, so a device that keeps
        // sending cannot hold this loop forever.
        byte[] tampon = new byte[256];
        int tours = 0;
        while (tours++ < 50 && transport.lire(tampon, 1) > 0) {
            // octets ignorés
        }
    }

    /**
     * Attend la trame de réponse de même séquence et de même commande. Un octet
     * 0x16 reçu hors trame repousse le délai, sans dépasser l'attente occupée
     * maximale ; un 0x15 (NAK) est rendu comme tel ; les autres octets avant un
     * début de trame 0x01 sont ignorés.
     */
    private ReponseFisNano attendreReponse(int seqEnvoyee, int commande) throws ErreurTransport, ErreurMcf {
        // The deadline starts when the request has been written and is checked before every read.
        long maintenant = horlogeNanos.getAsLong();
        long limite = maintenant + millis(delaiReponseMs);
        // Plafond de l'attente prolongée par les octets 0x16.
        long limiteOccupe = maintenant + millis(reglages.attenteOccupeMaxMs());
        ByteArrayOutputStream trame = new ByteArrayOutputStream();
        byte[] tampon = new byte[256];
        while (true) {
            maintenant = horlogeNanos.getAsLong();
            if (maintenant >= limite) {
                throw new ErreurMcf(CategorieErreur.DELAI_DEPASSE,
                        String.format("Le MCF n'a pas répondu à la commande %02X en %d ms sur %s.", commande, delaiReponseMs, transport.description()));
            }
            // Each read waits at most 100 ms and at least 1 ms. Example: 40 ms left gives a 40 ms
            // read, and less than 1 ms left gives 1 ms.
            int lus = transport.lire(tampon, (int) Math.max(1, Math.min(TRANCHE_MS, (limite - maintenant) / 1_000_000)));
            // A negative count means the transport ended the stream, which is reported as a lost
            // link and not as a timeout.
            if (lus < 0) {
                throw new ErreurMcf(CategorieErreur.MCF_INJOIGNABLE,
                        "Liaison perdue avec le MCF pendant l'échange (" + transport.description() + ").");
            }
            for (int i = 0; i < lus; i++) {
                int octet = tampon[i] & 0xFF;
                // Busy, NAK and stray bytes are looked at only between frames. Inside a frame,
                // every byte is appended.
                if (trame.size() == 0) {
                    if (octet == TrameFisNano.SYN) {
                        // MCF occupé : le délai repart, borné par limiteOccupe.
                        limite = Math.min(horlogeNanos.getAsLong() + millis(delaiReponseMs), limiteOccupe);
                        continue;
                    }
                    if (octet == TrameFisNano.NAK) {
                        return ReponseFisNano.refus(seqEnvoyee, commande, new byte[0]);
                    }
                    if (octet != TrameFisNano.SOH) {
                        continue;     // octet hors trame
                    }
                }
                trame.write(octet);
                // Limits the buffer when a start byte is followed by data that never completes a
                // frame.
                if (trame.size() > REPONSE_MAX) {
                    throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE, "Réponse du MCF trop longue.");
                }
                byte[] octets = trame.toByteArray();
                // Completeness is checked after every byte, so the frame is parsed as soon as its
                // last byte arrives.
                if (TrameFisNano.complete(octets)) {
                    ReponseFisNano reponse;
                    try {
                        reponse = TrameFisNano.lire(octets);
                    } catch (TrameFisNano.TrameIllisible illisible) {
                        throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE, illisible.getMessage());
                    }
                    // A complete frame with another sequence or command is logged and dropped.
                    // Waiting then goes on with the same deadline.
                    if (reponse.seq() != seqEnvoyee || reponse.commande() != commande) {
                        JOURNAL.log(System.Logger.Level.WARNING, "Réponse d'un autre échange ignorée : " + reponse);
                        trame.reset();
                        continue;
                    }
                    return reponse;
                }
            }
        }
    }

    /**
     * Turns milliseconds into nanoseconds for comparison with the clock.
     */
    private static long millis(long millisecondes) {
        return millisecondes * 1_000_000L;
    }

    /**
     * Closes only the transport. The lock and the sequence counter are left as they are.
     */
    @Override
    public void close() {
        transport.close();
    }
}
