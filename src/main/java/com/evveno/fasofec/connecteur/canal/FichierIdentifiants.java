/*
 * Saves and loads the pairing credentials (platform address, token and name) as a UTF-8 properties
 * file in a given folder. ecrire creates a temporary file whose access is already limited to its
 * owner, writes the properties into it and then atomically renames it over the real file, so a
 * reader sees either the old credentials or the new ones. lire turns the file back into
 * Identifiants, or into an empty result when no pairing has been done.
 */
package com.evveno.fasofec.connecteur.canal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Stockage local du secret de connexion, accessible au seul compte qui a fait
 * l'appairage.
 *
 * <p>Le secret porte tout : quiconque lit ce fichier émet vers la plateforme
 * comme le connecteur. D'où deux lignes de défense, l'une par système :</p>
 * <ul>
 *   <li><b>POSIX</b> (Linux, macOS) — le fichier est créé avec le mode
 *       {@code rw-------} à l'ouverture, jamais d'écriture puis {@code chmod}.</li>
 *   <li><b>Windows</b> — la liste de droits du fichier est remplacée par une
 *       seule entrée réservée à son propriétaire.</li>
 * </ul>
 */
public final class FichierIdentifiants {

    public static final String NOM = "identifiants.properties";

    private FichierIdentifiants() {
    }

    /** Écrit les identifiants dans {@code dossier}, en préservant l'existant jusqu'au bout. */
    public static Path ecrire(Path dossier, Identifiants identifiants) throws IOException {
        Files.createDirectories(dossier);
        Path fichier = dossier.resolve(NOM);
        // Écriture atomique : jamais de fichier d'identifiants à demi écrit.
        Path provisoire = dossier.resolve(NOM + ".tmp");
        // Removes a temporary file left by an earlier failed write, because createFile below fails
        // if the file already exists.
        Files.deleteIfExists(provisoire);
        boolean posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        // Permissions are set in the same call that creates the file, so the token is never on
        // disk with wider rights.
        if (posix) {
            Files.createFile(provisoire, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(provisoire);
            // Restricts the still-empty file before anything secret is written into it.
            restreindreWindows(provisoire);
        }
        Properties proprietes = new Properties();
        proprietes.setProperty("plateforme", identifiants.plateforme().toString());
        proprietes.setProperty("jeton", identifiants.jeton());
        proprietes.setProperty("nom", identifiants.nom());
        // The file is opened without CREATE, so the already restricted file is reused, and the
        // write fails instead of creating a new file with default rights if it has vanished.
        try (OutputStream sortie = Files.newOutputStream(provisoire,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            proprietes.store(new OutputStreamWriter(sortie, StandardCharsets.UTF_8),
                    "Identifiants du connecteur Facteria : secret, ne pas copier ni versionner");
        }
        // With ATOMIC_MOVE the old file is replaced in one step; where the file system cannot do
        // that, the move throws and the previous credentials stay untouched.
        Files.move(provisoire, fichier, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        return fichier;
    }

    /** Lit les identifiants présents dans {@code dossier}, ou rien si non appairé. */
    public static Optional<Identifiants> lire(Path dossier) throws IOException {
        Path fichier = dossier.resolve(NOM);
        // A missing file, or a directory with that name, means "not paired" rather than an error.
        if (!Files.isRegularFile(fichier)) {
            return Optional.empty();
        }
        Properties proprietes = new Properties();
        try (InputStream entree = Files.newInputStream(fichier)) {
            proprietes.load(new InputStreamReader(entree, StandardCharsets.UTF_8));
        }
        try {
            return Optional.of(new Identifiants(
                    URI.create(proprietes.getProperty("plateforme", "")),
                    proprietes.getProperty("jeton"),
                    proprietes.getProperty("nom")));
        } catch (IllegalArgumentException illisible) {
            // A malformed plateforme value, or anything else rejected with
            // IllegalArgumentException while building Identifiants, is reported as an unreadable
            // file that calls for a new pairing.
            throw new IOException("Fichier " + fichier + " illisible : refaites l'appairage.",
                    illisible);
        }
    }

    private static void restreindreWindows(Path fichier) throws IOException {
        AclFileAttributeView acl = Files.getFileAttributeView(fichier, AclFileAttributeView.class);
        // Nothing is changed on a file system that offers no ACL view.
        if (acl == null) {
            return;
        }
        UserPrincipal proprietaire = Files.getOwner(fichier);
        AclEntry seul = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(proprietaire)
                .setPermissions(EnumSet.of(AclEntryPermission.READ_DATA,
                        AclEntryPermission.WRITE_DATA, AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.READ_ACL, AclEntryPermission.WRITE_ACL,
                        AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE))
                .build();
        // Replaces the whole list, inherited entries included, with the single owner entry; the
        // granted rights cover reading, writing, deleting and changing the ACL, but not execution.
        acl.setAcl(List.of(seul));
    }
}
