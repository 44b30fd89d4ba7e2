/*
 * Sends each command to the simulated MCF as a numbered JSON request inside a checksummed text
 * frame, then reads back the reply with the same number before a deadline. `requete` builds the
 * request from the counter `numero`. `echanger` opens the transport, writes the frame and reads
 * lines through `lireLigne` until the matching reply arrives. `lire` then turns one node of that
 * reply into the result type. The public operations are synchronized, so the counter and the
 * single link serve one exchange at a time. Link failures close the transport and become
 * `MCF_INJOIGNABLE`, bad frames or JSON become `REPONSE_ILLISIBLE`, and running out of time
 * becomes `DELAI_DEPASSE`.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import com.evveno.fasofec.connecteur.Json;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.InformationsMcf;
import com.evveno.fasofec.connecteur.mcf.ProtocoleMcf;
import com.evveno.fasofec.connecteur.mcf.ReponseCertification;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;
import com.evveno.fasofec.connecteur.transport.ErreurTransport;
import com.evveno.fasofec.connecteur.transport.TransportMcf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Protocole de dialogue du MCF simulé, parlé sur n'importe quel
 * {@link TransportMcf}.
 *
 * <p>Chaque commande est une requête JSON {@code {"id":N,"commande":"…",…}}
 * posée dans une trame {@link TramesSimulation} ; la réponse JSON
 * {@code {"id":N,"ok":true,…}} correspond par son numéro et est lue sur la même
 * liaison. Faute de réponse dans le délai imparti, la commande échoue en
 * {@link CategorieErreur#DELAI_DEPASSE} ; une liaison perdue est fermée et
 * rouverte à la commande suivante.</p>
 */
public final class ProtocoleSimulation implements ProtocoleMcf {

    /** Nom du protocole. */
    public static final String NOM = "SIMULATION";

    private final TransportMcf transport;
    private final int delaiReponseMs;
    /**
     * Request counter, changed only by `requete`, which the synchronized operations call; its
     * values let `echanger` tell the current reply from older ones.
     */
    private long numero;

    public ProtocoleSimulation(final TransportMcf transport,
                               final int delaiReponseMs) {
        this.transport = Objects.requireNonNull(transport, "transport");
        // A delay of zero would make `lireLigne` find no time left on its first pass and fail
        // before reading anything, so at least 1 ms is required.
        if (delaiReponseMs < 1) {
            throw new IllegalArgumentException("Délai de réponse ≥ 1 ms");
        }
        this.delaiReponseMs = delaiReponseMs;
    }

    @Override
    public String nom() {
        return NOM;
    }

    @Override
    public synchronized InformationsMcf informations() throws ErreurMcf {
        final JsonNode reponse = echanger(requete("ETAT"));
        // A reply without an `informations` node, or with a JSON null there, makes `lire` fail
        // with "incomplète" rather than return null.
        return lire(reponse.get("informations"), InformationsMcf.class);
    }

    @Override
    public synchronized ReponseCertification certifier(final TransactionMcf transaction)
            throws ErreurMcf {
        final ObjectNode requete = requete("CERTIFIER");
        // The transaction is converted to a JSON tree by the shared mapper and sent under the
        // `transaction` key of the same request.
        requete.set("transaction", Json.MAPPEUR.valueToTree(transaction));
        final JsonNode reponse = echanger(requete);
        return lire(reponse.get("certification"), ReponseCertification.class);
    }

    @Override
    public synchronized Optional<LocalDateTime> derniereConnexionAdministration()
            throws ErreurMcf {
        final JsonNode valeur = echanger(requete("DERNIERE_CONNEXION"))
            .get("derniereConnexion");
        // An absent field and a JSON null both mean no connection is known; any other value must
        // be ISO local date-time text for `LocalDateTime.parse`.
        return valeur == null || valeur.isNull()
            ? Optional.empty() : Optional.of(LocalDateTime.parse(valeur.asString()));
    }

    @Override
    public void close() {
        // Not synchronized, so it can close the link while another thread is waiting inside an
        // exchange.
        transport.close();
    }

    private ObjectNode requete(final String commande) {
        final ObjectNode requete = Json.MAPPEUR.createObjectNode();
        // Pre-increment makes the first id 1 and every later request distinct, so a reply carrying
        // -1 or an older id is never taken for the current one.
        requete.put("id", ++this.numero);
        requete.put("commande", commande);
        return requete;
    }

    /** Un échange JSON sur le transport, dans le délai imparti. */
    private JsonNode echanger(final ObjectNode requete) throws ErreurMcf {
        final long id = requete.get("id").asLong();
        // One deadline covers writing, skipped replies and reading; the long factor avoids int
        // overflow, e.g. 3000 ms gives 3 000 000 000 ns, above the int range.
        final long limite = System.nanoTime()
            + this.delaiReponseMs * 1_000_000L;
        try {
            // Called before every write, so each command first goes through `ouvrir`, even after
            // an earlier failure closed the link.
            this.transport.ouvrir();
            this.transport.ecrire(TramesSimulation.encoder(
                Json.MAPPEUR.writeValueAsString(requete)));
            JsonNode reponse;
            // Replies with another id, such as a late answer to a request that timed out, are
            // decoded and dropped; all tries share the same `limite`.
            do {
                reponse = Json.MAPPEUR.readTree(TramesSimulation.decoder(lireLigne(limite)));
            } while (reponse.path("id").asLong(-1L) != id);
            // A reply that lacks `ok` counts as a refusal, because `asBoolean(false)` defaults to
            // false.
            if (!reponse.path("ok").asBoolean(false)) {
                throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Le MCF a refusé la trame ("
                        + reponse.path("erreur").asString("erreur inconnue")
                        + ") : vérifiez les paramètres du port (vitesse, parité).");
            }
            return reponse;
        } catch (final ErreurTransport liaison) {
            // Closing here covers both write failures and the end-of-stream case raised by
            // `lireLigne`, so the next command starts from a closed transport.
            this.transport.close();
            throw new ErreurMcf(CategorieErreur.MCF_INJOIGNABLE,
                "Le MCF ne répond pas sur " + this.transport.description()
                    + " : " + liaison.getMessage(), liaison);
        } catch (final TramesSimulation.TrameInvalide | JacksonException illisible) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                "Réponse illisible du MCF sur " + this.transport.description()
                    + " : vérifiez le câble et les paramètres du port (vitesse, parité).",
                illisible);
        }
    }

    /** Lit une ligne (sans sa fin de trame) avant {@code limite}. */
    private String lireLigne(final long limite) throws ErreurTransport, ErreurMcf {
        final ByteArrayOutputStream ligne = new ByteArrayOutputStream();
        final byte[] tampon = new byte[1];
        while (true) {
            // Integer division rounds down, so less than 1 ms left counts as no time left.
            final long resteMs = (limite - System.nanoTime()) / 1_000_000L;
            if (resteMs <= 0) {
                throw new ErreurMcf(CategorieErreur.DELAI_DEPASSE,
                    "Le MCF n'a pas répondu en " + this.delaiReponseMs
                        + " ms sur " + this.transport.description() + ".");
            }
            // One byte per call, each call waiting at most 200 ms or whatever time is left, so the
            // deadline is checked often; e.g. 450 ms left gives a 200 ms wait.
            final int lus = this.transport.lire(tampon, (int) Math.min(resteMs, 200L));
            // A negative count means end of stream; `echanger` turns it into `MCF_INJOIGNABLE` and
            // closes the transport.
            if (lus < 0) {
                throw new ErreurTransport("liaison perdue pendant l'échange (MCF débranché ?)");
            }
            if (lus == 0) {
                continue;
            }
            // The end byte is not kept, so `decoder` gets the frame without its final newline; a
            // trailing carriage return stays and is removed by `decoder`.
            if (tampon[0] == TramesSimulation.FIN) {
                return ligne.toString(StandardCharsets.UTF_8);
            }
            ligne.write(tampon[0]);
            // Caps the buffered line: after `TAILLE_MAX` bytes with no newline the reply is
            // rejected instead of growing without bound.
            if (ligne.size() >= TramesSimulation.TAILLE_MAX) {
                throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                    "Réponse du MCF trop longue.");
            }
        }
    }

    private static <T> T lire(final JsonNode noeud, final Class<T> type) throws ErreurMcf {
        if (noeud == null || noeud.isNull()) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                "Réponse du MCF incomplète.");
        }
        try {
            return Json.MAPPEUR.treeToValue(noeud, type);
        } catch (final JacksonException | IllegalArgumentException | NullPointerException illisible) {
            throw new ErreurMcf(CategorieErreur.REPONSE_ILLISIBLE,
                "Réponse du MCF illisible.", illisible);
        }
    }
}
