/*
 * Serves a simulated MCF over a byte stream. servir cuts the input into newline-terminated lines,
 * and traiter decodes each line's frame into JSON and dispatches on its commande field to the
 * McfSimule. servir then writes back the encoded JSON reply. Every reply to a readable frame
 * carries the request id and the simulated flag and mention, and failures are reported inside the
 * reply rather than thrown.
 */
package com.evveno.fasofec.connecteur.mcf.simulation;

import com.evveno.fasofec.connecteur.Json;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;
import com.evveno.fasofec.connecteur.mcf.Simulation;
import com.evveno.fasofec.connecteur.mcf.TransactionMcf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Émule un MCF sur un flux : chaque ligne reçue est une trame de simulation portant une commande
 * JSON, à laquelle le {@link McfSimule} répond. Toutes les réponses portent la mention simulée.
 */
public final class EmulateurMcf {

    /** Le MCF simulé qui répond aux commandes. */
    private final McfSimule mcf;

    public EmulateurMcf(McfSimule mcf) {
        this.mcf = Objects.requireNonNull(mcf, "mcf");
    }

    public McfSimule mcf() {
        return mcf;
    }

    /**
     * Répond sur {@code sortie} à chaque ligne reçue d'{@code entree}, jusqu'à la fin du flux.
     * Au-delà de 64 Kio, les octets d'une ligne sont ignorés.
     */
    public void servir(InputStream entree, OutputStream sortie) throws IOException {
        var ligne = new ByteArrayOutputStream();
        // A final line with no newline when the stream ends is never answered.
        for (int octet; (octet = entree.read()) >= 0;) {
            if (octet == '\n') {
                // The line is decoded as UTF-8 only once it is complete, so multi-byte characters
                // are never cut in half.
                var donnée = ligne.toString(StandardCharsets.UTF_8);
                sortie.write(TramesSimulation.encoder(traiter(donnée)));
                // Flushing after each reply lets the peer read it without waiting for more lines.
                sortie.flush();
                ligne.reset();
            } else if (ligne.size() < TramesSimulation.TAILLE_MAX) {
                // Once TAILLE_MAX bytes are held, the bytes up to the newline are dropped, so the
                // line is processed truncated.
                ligne.write(octet);
            }
        }
    }

    /**
     * Traite une ligne reçue et rend la réponse JSON. Une trame illisible, une commande inconnue ou
     * une transaction refusée donnent une réponse en erreur.
     */
    String traiter(String ligne) {
        ObjectNode objet = Json.MAPPEUR.createObjectNode();
        JsonNode donnée;
        try {
            donnée = Json.MAPPEUR.readTree(TramesSimulation.decoder(ligne));
        } catch (TramesSimulation.TrameInvalide | JacksonException erreur) {
            objet.put("ok", false);
            objet.put("erreur", "TRAME_INVALIDE");

            // A frame that cannot be decoded or parsed gets a reply with no id, simule or mention.
            return Json.MAPPEUR.writeValueAsString(objet);
        }
        objet.set("id", donnée.get("id"));
        objet.put("simule", true);
        objet.put("mention", Simulation.MENTION);

        try {
            // A missing commande reads as the empty string and falls through to COMMANDE_INCONNUE.
            switch (donnée.path("commande").asString("")) {
                case "ETAT" -> objet.set("informations", Json.MAPPEUR.valueToTree(mcf.informations()));
                case "CERTIFIER" -> {
                    var transaction = Json.MAPPEUR.treeToValue(donnée.get("transaction"), TransactionMcf.class);
                    // A transaction refused by the McfSimule rules comes back as a normal value,
                    // so the reply still has ok true with the refusal inside certification. Only
                    // thrown errors reach the catch below.
                    objet.set("certification", Json.MAPPEUR.valueToTree(mcf.certifier(transaction)));
                }
                case "DERNIERE_CONNEXION" -> objet.put("derniereConnexion",
                        mcf.derniereConnexionAdministration()
                                .map(Object::toString)
                                .orElse(null));
                default -> {
                    objet.put("ok", false);
                    objet.put("erreur", "COMMANDE_INCONNUE");

                    return Json.MAPPEUR.writeValueAsString(objet);
                }
            }
        } catch (ErreurMcf | JacksonException | IllegalArgumentException erreur) {
            // Une transaction absente ou mal formée est signalée comme trame invalide
            objet.put("ok", false);
            // An ErreurMcf, for example from an interrupted processing delay, is also reported as
            // TRAME_INVALIDE.
            objet.put("erreur", "TRAME_INVALIDE");

            return Json.MAPPEUR.writeValueAsString(objet);
        }
        // ok is added last, after the payload of the command.
        objet.put("ok", true);
        return Json.MAPPEUR.writeValueAsString(objet);
    }
}
