/*
 * Validates and normalises a TCP target for the MCF when the record is built. A bad host or port
 * is rejected at construction, so any instance that exists holds a stripped host and a valid port.
 */
package com.evveno.fasofec.connecteur.transport;

import java.util.regex.Pattern;

/**
 * Liaison réseau TCP brute au MCF, décrite par un hôte et un port.
 */
public record LiaisonReseau(String hote, int port) implements Liaison {

    /** Hôte : nom d'hôte, adresse IPv4/IPv6 brute ou littéral IPv6 entre crochets. */
    private static final Pattern HOTE = Pattern.compile("^[A-Za-z0-9.:\\-\\[\\]]{1,253}$");

    public LiaisonReseau {
        // The host is stripped before the pattern test, so " hote-mcf " is accepted and stored as
        // "hote-mcf"; blank or null fails.
        if (hote == null || !HOTE.matcher(hote.strip()).matches()) {
            throw new IllegalArgumentException("Hôte du MCF invalide : nom ou adresse IP attendu.");
        }
        hote = hote.strip();
        // Port 0 and anything above 65535 fail here.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port TCP du MCF entre 1 et 65535.");
        }
    }

    @Override
    public String description() {
        return hote + ":" + port;
    }
}
