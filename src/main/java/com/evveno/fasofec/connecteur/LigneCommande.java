/*
 * Splits raw arguments into a command word, which is the first argument kept as is, an immutable
 * map of --key value options and a set of flags. It also provides typed lookups that fail with
 * IllegalArgumentException carrying a message ready for the user.
 */
package com.evveno.fasofec.connecteur;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Analyse minimaliste des arguments : une commande suivie d'options {@code --cle valeur} et de drapeaux
 * {@code --nom}.
 */
public record LigneCommande(String commande, Map<String, String> options, Set<String> drapeaux) {

    /** Options sans valeur : leur présence vaut {@code vrai}. */
    static final Set<String> DRAPEAUX = Set.of("mode-test", "aide");

    public static LigneCommande lire(String... arguments) {
        // With no arguments at all the command becomes "aide", so the help is shown.
        if (arguments.length == 0) {
            return new LigneCommande("aide", Map.of(), Set.of());
        }
        Map<String, String> options = new HashMap<>();
        Set<String> drapeaux = new HashSet<>();
        for (int i = 1; i < arguments.length; i++) {
            String argument = arguments[i];
            // Every argument after the command must start with "--" and carry at least one name
            // character, so a bare "--" or a positional word is rejected.
            if (!argument.startsWith("--") || argument.length() < 3) {
                throw new IllegalArgumentException("Option inattendue : " + argument);
            }
            String nom = argument.substring(2);
            if (DRAPEAUX.contains(nom)) {
                drapeaux.add(nom);
            } else {
                // A next argument starting with "--" counts as a missing value, so a value can
                // never begin with "--", although "-5" is accepted.
                if (i + 1 >= arguments.length || arguments[i + 1].startsWith("--")) {
                    throw new IllegalArgumentException("Valeur manquante pour --" + nom);
                }
                // Pre-increment consumes the value. When an option is repeated, the last value
                // wins.
                options.put(nom, arguments[++i]);
            }
        }
        // The copies make the record's collections immutable.
        return new LigneCommande(arguments[0], Map.copyOf(options), Set.copyOf(drapeaux));
    }

    public Optional<String> option(String nom) {
        return Optional.ofNullable(options.get(nom));
    }

    public String exiger(String nom) {
        return option(nom)
                .orElseThrow(() -> new IllegalArgumentException("Option obligatoire : --" + nom));
    }

    public int entier(String nom, int defaut) {
        String valeur = options.get(nom);
        if (valeur == null) {
            return defaut;
        }
        try {
            // Accepts a leading sign. Text outside the int range also throws NumberFormatException
            // and is reported as a bad number.
            return Integer.parseInt(valeur);
        } catch (NumberFormatException illisible) {
            throw new IllegalArgumentException(
                    "Nombre attendu pour --" + nom + " : " + valeur, illisible);
        }
    }

    public boolean drapeau(String nom) {
        return drapeaux.contains(nom);
    }
}
