/*
 * Gives the connector's version: the Implementation-Version that the build writes into the jar
 * manifest, or a plain fallback when the classes run outside the jar.
 */
package com.evveno.fasofec.connecteur;

/**
 * Version du connecteur, tirée du manifeste du jar.
 */
public final class VersionConnecteur {

    /** Version annoncée hors du jar (classes compilées, tests). */
    private static final String HORS_JAR = "dev";

    private VersionConnecteur() {
    }

    /** La version du connecteur. */
    public static String valeur() {
        String version = VersionConnecteur.class.getPackage().getImplementationVersion();
        return version == null ? HORS_JAR : version;
    }
}
