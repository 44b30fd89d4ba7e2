/*
 * Simulates an MCF in memory. certifier checks the state, then the transaction, then records it in
 * shared counters and builds security elements: a hashed code, a counter string and a QR text. The
 * state is never stored as a final value; etat derives it on each call from the base state, the
 * clock, the test period and the blocking limits, so the passing of time alone can make the
 * simulator DESACTIVE or BLOQUE. Every method that touches the counters is synchronized on the
 * instance, so only one certification, including its delay, runs at a time.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ElementsSecurite;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.EtatMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.LigneTransaction;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.Simulation;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Un MCF simulé, pour tester le connecteur seul
 *
 * <p>Il applique ces règles :
 * <ul>
 *   <li>il n'accepte une facture qu'à l'état {@code ACTIF} ;
 *   <li>il rejette une transaction sans numéro, sans article ou d'un type de facture inconnu ;
 *   <li>il rejette un montant de facture ou d'article nul ou négatif ;
 *   <li>il refuse le numéro de la dernière facture certifiée ;
 *   <li>il se bloque après {@code paramBlock} jours sans audit ou au-delà de {@code paramBlock2}
 *       factures non envoyées ;
 *   <li>en mode test, il se désactive à la fin de la période de test.
 * </ul>
 */
public final class McfSimule implements ProtocoleMcf {

    public static final String NOM_INTEGRE = "SIMULATION_INTEGREE";

    /** Le fuseau horaire des dates du MCF. */
    public static final ZoneId FUSEAU = ZoneId.of("Africa/Ouagadougou");

    /** Le format des dates et heures rendues par le MCF. */
    public static final DateTimeFormatter FORMAT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * identifiant joins this value to the NIM, giving nim followed by "-1".
     */
    public static final int ACNT = 1;

    /** L'alphabet base 32 de Crockford, pour les caractères du code SECeF. */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private final ReglagesSimulation réglages;

    private final Clock horloge;

    /** L'instant de l'activation, origine de la période de test. */
    private final Instant activéLe;
    /** Le dernier audit reçu de l'administration fiscale. */
    private Instant dernierAuditAdministration;

    /**
     * Base state before the time-based rules are applied. It is never BLOQUE, because blocking is
     * computed in bloque, and once it is set to DESACTIVE nothing resets it.
     */
    private EtatMcf étatBase;

    /**
     * Set when the settings start the simulator blocked; only simulerAuditDistant clears it.
     */
    private boolean bloqueForcé;

    /** Le nombre de factures certifiées depuis le dernier audit. */
    private long transactionsNonEnvoyées;

    /**
     * Global invoice counter across all families. It is incremented before codeSecef reads it, so
     * the first certified invoice is hashed with the value 1.
     */
    private long fdoc;

    private long totalFactures;

    /** Les familles de types de facture, chacune avec son compteur. */
    enum Famille {
        VENTE, AVOIR, VENTE_EXPORT, AVOIR_EXPORT
    }

    /**
     * Every family is set to 0 in the constructor, so merge always adds to an existing count.
     */
    private final Map<Famille, Long> compteurs = new EnumMap<>(Famille.class);

    /**
     * Only the most recent number is kept, so the sequence A, B, A is accepted while A, A is
     * refused.
     */
    private String dernierNuméroCertifié;

    public McfSimule(ReglagesSimulation réglages, Clock horloge) {
        this.réglages = Objects.requireNonNull(réglages, "reglages");
        this.horloge = Objects.requireNonNull(horloge, "horloge");
        // The activation instant anchors the test period. A configured last DGI connection is read
        // as local time in FUSEAU; without one, the audit delay starts at activation.
        this.activéLe = horloge.instant();
        // Sans dernière connexion imposée, le délai de blocage part de l'activation
        this.dernierAuditAdministration = réglages.derniereConnexionDgi() == null
                ? activéLe
                : réglages.derniereConnexionDgi().atZone(FUSEAU).toInstant();
        // A blocked start becomes ACTIF plus the forced flag, so a later audit returns the
        // simulator to ACTIF.
        this.étatBase = réglages.etatInitial() == EtatMcf.BLOQUE ? EtatMcf.ACTIF : réglages.etatInitial();
        this.bloqueForcé = réglages.etatInitial() == EtatMcf.BLOQUE;

        for (Famille famille : Famille.values()) {
            this.compteurs.put(famille, 0L);
        }
    }

    @Override
    public String nom() {
        return NOM_INTEGRE;
    }

    @Override
    public synchronized InformationsMcf informations() {
        return new InformationsMcf(
                etat(),
                réglages.modeTest(),
                réglages.nim(),
                ACNT,
                identifiant(),
                dateHeure(horloge.instant()),
                true,
                Simulation.MENTION);
    }

    @Override
    public synchronized ReponseCertification certifier(TransactionMcf transaction) throws ErreurMcf {
        // The delay runs before any check, so even a refused transaction waits, and it holds the
        // instance lock while it sleeps.
        pause();

        // etat may switch the base state to DESACTIVE as a side effect.
        var état = etat();
        if (état != EtatMcf.ACTIF) {
            return rejet(
                    "MCF_NON_ACTIF",
                    "Le MCF est à l'état « " + état.libelle() + " » : il n'enregistre de facture qu'à l'état Actif (ST SECeF §2.5.7).");
        }

        // The family is looked up first so that the check below also treats an unknown type as
        // incomplete.
        Optional<Famille> famille =
                transaction == null ? Optional.empty() : famille(transaction.typeFacture());
        // The order of the checks decides the code returned: a transaction with no number and a
        // zero total reports TRANSACTION_INVALIDE.
        if (transaction == null
                || estVide(transaction.numero())
                || transaction.lignes().isEmpty()
                || famille.isEmpty()) {
            return rejet("TRANSACTION_INVALIDE", "Transaction incomplète : numéro, type de facture connu et au moins un article sont exigés.");
        }
        if (nonPositif(transaction.total())) {
            return rejet("MONTANT_FACTURE_NON_POSITIF", "Le montant de la facture est inférieur ou égal à zéro (ST SECeF §2.10.2 d i).");
        }
        // A null line is refused with the same code as a non-positive amount.
        for (LigneTransaction ligne : transaction.lignes()) {
            if (ligne == null || nonPositif(ligne.montant())) {
                return rejet("MONTANT_ARTICLE_NON_POSITIF", "Le montant d'un article est inférieur ou égal à zéro (ST SECeF §2.10.2 d ii).");
            }
        }
        if (transaction.numero().equals(dernierNuméroCertifié)) {
            return rejet(
                    "NUMERO_DEJA_CERTIFIE",
                    "Le numéro " + transaction.numero() + " est celui de la dernière facture certifiée (ST SECeF §2.10.2 d iii).");
        }

        // One instant serves both the displayed date and the hashed code.
        var maintenant = horloge.instant();
        fdoc++;
        totalFactures++;
        // merge returns the family's new count: after three earlier FV invoices, the next FV or FT
        // gets 4.
        long compteur = compteurs.merge(famille.get(), 1L, Long::sum);
        // This count feeds the paramBlock2 rule, which takes effect at the next call to etat.
        transactionsNonEnvoyées++;
        dernierNuméroCertifié = transaction.numero();

        var dateHeure = dateHeure(maintenant);
        var code = codeSecef(transaction, dateHeure);
        // Example: the fourth sale with a global count of 12 gives "4/12 FV". This local name
        // hides the compteurs field.
        var compteurs = compteur + "/" + fdoc + " " + transaction.typeFacture();
        // The total cannot be null here, because nonPositif has already refused a null amount.
        var qr = String.join(";", "SIMULE-NON-CONFORME", "BFSECEF", réglages.nim(), code, transaction.numero(), transaction.total().toPlainString(), dateHeure);

        return ReponseCertification.acceptee(new ElementsSecurite(code, identifiant(), compteurs, dateHeure, qr), true);
    }

    @Override
    public synchronized Optional<LocalDateTime> derniereConnexionAdministration() {
        // Always present, since the constructor sets the audit instant.
        return Optional.of(LocalDateTime.ofInstant(dernierAuditAdministration, FUSEAU));
    }

    /**
     * Simule un audit de l'administration : les factures non envoyées repartent à zéro et le blocage
     * forcé est levé.
     */
    public synchronized void simulerAuditDistant() {
        // Restarts the day count used by the paramBlock rule.
        dernierAuditAdministration = horloge.instant();
        transactionsNonEnvoyées = 0;
        // Does not undo a DESACTIVE or NON_ACTIVE state.
        bloqueForcé = false;
    }

    /** L'état du simulateur à l'instant courant (la fin du mode test le désactive). */
    public synchronized EtatMcf etat() {
        // NON_ACTIVE is checked first, so the test period never applies to a simulator that was
        // never activated.
        if (étatBase == EtatMcf.NON_ACTIVE) {
            return EtatMcf.NON_ACTIVE;
        }

        var maintenant = horloge.instant();
        // Example: with joursTest 30 and activation at T, at exactly T plus 30 days isBefore is
        // false and the simulator turns DESACTIVE for good.
        if (réglages.modeTest() && !maintenant.isBefore(activéLe.plus(Duration.ofDays(réglages.joursTest())))) {
            étatBase = EtatMcf.DESACTIVE;
        }
        if (étatBase == EtatMcf.DESACTIVE) {
            return EtatMcf.DESACTIVE;
        }

        // This point is reached only when the base state is ACTIF.
        return bloque(maintenant) ? EtatMcf.BLOQUE : EtatMcf.ACTIF;
    }

    public synchronized long fdoc() {
        return fdoc;
    }

    public synchronized long totalFactures() {
        return totalFactures;
    }

    /** Les factures certifiées depuis le dernier audit. */
    public synchronized long transactionsNonEnvoyees() {
        return transactionsNonEnvoyées;
    }

    @Override
    public void close() {
        // Rien à libérer
    }

    private boolean bloque(Instant maintenant) {
        if (bloqueForcé) {
            return true;
        }
        // toDays truncates, so 7 days and 23 hours counts as 7.
        long joursSansAudit = Duration.between(dernierAuditAdministration, maintenant).toDays();
        // With paramBlock 7, the block starts once 8 whole days have passed; 0 disables the rule.
        boolean tropAncien = réglages.paramBlock() != 0 && joursSansAudit > réglages.paramBlock();
        // With paramBlock2 100, certifications 1 to 101 are accepted, since the state is checked
        // before the increment, and the count of 101 then blocks. 0 disables the rule.
        boolean tropDeFactures = réglages.paramBlock2() != 0 && transactionsNonEnvoyées > réglages.paramBlock2();
        return tropAncien || tropDeFactures;
    }

    private String identifiant() {
        return réglages.nim() + "-" + ACNT;
    }

    private void pause() throws ErreurMcf {
        // A delay of 0 skips the sleep entirely.
        if (réglages.delaiTraitementMs() == 0) {
            return;
        }
        try {
            Thread.sleep(réglages.delaiTraitementMs());
        } catch (InterruptedException interruption) {
            // Restoring the interrupt flag lets the calling thread still see the interruption.
            Thread.currentThread().interrupt();
            throw new ErreurMcf(CategorieErreur.ERREUR_INTERNE, "Traitement interrompu.");
        }
    }

    private static ReponseCertification rejet(String code, String motif) {
        return ReponseCertification.rejetee(code, motif, true);
    }

    /** La famille d'un type de facture, vide si le type est inconnu. */
    static Optional<Famille> famille(String type) {
        // A null type maps to empty, which certifier reports as TRANSACTION_INVALIDE.
        if (type == null) {
            return Optional.empty();
        }
        return switch (type) {
            // FV and FT share one counter, as do EV and ET.
            case "FV", "FT" -> Optional.of(Famille.VENTE);
            case "FA" -> Optional.of(Famille.AVOIR);
            case "EV", "ET" -> Optional.of(Famille.VENTE_EXPORT);
            case "EA" -> Optional.of(Famille.AVOIR_EXPORT);
            default -> Optional.empty();
        };
    }

    private static boolean estVide(String texte) {
        return texte == null || texte.isBlank();
    }

    private static boolean nonPositif(BigDecimal montant) {
        // A null amount counts as non-positive, and since signum ignores scale, 0.00 is also
        // refused.
        return montant == null || montant.signum() <= 0;
    }

    private static String dateHeure(Instant instant) {
        return LocalDateTime.ofInstant(instant, FUSEAU).format(FORMAT_DATE);
    }

    /** Le code SECeF simulé, tiré de l'empreinte SHA-256 de la facture. */
    private String codeSecef(TransactionMcf transaction, String dateHeure) {
        // fdoc has already been incremented, so two identical invoices still hash to different
        // codes.
        var donnees = String.join("|", réglages.nim(), Long.toString(fdoc), transaction.numero(), transaction.total().toPlainString(), dateHeure);
        final byte[] empreinte;
        try {
            empreinte = MessageDigest.getInstance("SHA-256")
                    .digest(donnees.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException absent) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(absent);
        }

        // The result has the form SIM-XXXX-XXXX-XXXX-XXXX and uses the first 16 bytes of the hash.
        var code = new StringBuilder(SEGMENT);
        for (int i = 0; i < 16; i++) {
            if (i % 4 == 0) {
                code.append('-');
            }
            // Each byte from 0 to 255 taken modulo 32 picks a character: 0xFF gives 31, the last
            // character Z. Since 256 is a multiple of 32, all 32 characters are equally likely.
            code.append(ALPHABET.charAt((empreinte[i] & 0xff) % ALPHABET.length()));
        }
        return code.toString();
    }

    /** Le préfixe des codes SECeF simulés. */
    private static final String SEGMENT = "SIM";
}
