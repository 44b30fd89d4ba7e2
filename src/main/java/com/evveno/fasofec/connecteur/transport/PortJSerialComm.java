/*
 * Drives a real serial port through jSerialComm. ouvrir configures and opens the port and keeps it
 * in a field that every other method reads. All methods share one lock, so an open, a read, a
 * write or a close never overlap. While the port is closed, lire returns -1 and ecrire throws.
 */
package com.evveno.fasofec.connecteur.transport;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;

/**
 * Accès au port série via jSerialComm ; la lecture utilise un délai de garde.
 */
public final class PortJSerialComm implements PortSerie {

    private SerialPort port;
    private String nom;

    @Override
    public synchronized void ouvrir(LiaisonSerie liaison) throws ErreurTransport {
        // Any port already held is released first, so calling ouvrir twice never leaves two ports
        // open.
        fermer();
        SerialPort candidat;
        try {
            // An unknown port name can surface here as a runtime exception; it is turned into the
            // same plain message as a failed open.
            candidat = SerialPort.getCommPort(liaison.port());
        } catch (RuntimeException absent) {
            throw new ErreurTransport(introuvable(liaison.port()), absent);
        }
        candidat.setComPortParameters(liaison.vitesse(), liaison.bitsDonnees(),
                bitsArret(liaison.bitsArret()), parite(liaison.parite()));
        candidat.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        // The field is set only after openPort succeeds, so a failed open leaves the instance
        // closed.
        if (!candidat.openPort()) {
            throw new ErreurTransport(introuvable(liaison.port()));
        }
        port = candidat;
        nom = liaison.port();
    }

    @Override
    public synchronized int lire(byte[] tampon, int delaiMs) throws ErreurTransport {
        if (port == null) {
            return -1;
        }
        // In semi-blocking mode the read returns once some bytes arrive or the delay ends. A zero
        // or negative delay is raised to 1 ms.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, Math.max(1, delaiMs), 0);
        int lus = port.readBytes(tampon, tampon.length);
        // A negative count from the library becomes -1. Zero passes through and means nothing
        // arrived in time.
        return lus < 0 ? -1 : lus;
    }

    @Override
    public synchronized void ecrire(byte[] octets) throws ErreurTransport {
        if (port == null) {
            throw new ErreurTransport("Port série fermé.");
        }
        int ecrits = port.writeBytes(octets, octets.length);
        // A short write counts as a failure, because the caller expects the whole frame to be
        // sent.
        if (ecrits != octets.length) {
            throw new ErreurTransport("Écriture impossible sur " + nom
                    + " : le MCF a-t-il été débranché ? Vérifiez le câble puis réessayez.");
        }
    }

    @Override
    public synchronized boolean ouvert() {
        return port != null && port.isOpen();
    }

    @Override
    public synchronized void fermer() {
        if (port != null) {
            port.closePort();
            port = null;
        }
    }

    /** Ports série présents sur le poste. */
    public static List<String> portsDisponibles() {
        // Each entry reads "system path — description", for picking a port in the portal.
        return Arrays.stream(SerialPort.getCommPorts())
                .map(p -> p.getSystemPortPath() + " — " + p.getPortDescription())
                .toList();
    }

    static int parite(Parite parite) {
        return switch (parite) {
            case AUCUNE -> SerialPort.NO_PARITY;
            case PAIRE -> SerialPort.EVEN_PARITY;
            case IMPAIRE -> SerialPort.ODD_PARITY;
        };
    }

    static int bitsArret(int bitsArret) {
        // Any value other than 2 maps to one stop bit; LiaisonSerie only lets 1 or 2 through.
        return bitsArret == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
    }

    private static String introuvable(String port) {
        return "Port " + port + " introuvable ou occupé par un autre logiciel : "
                + "vérifiez que le MCF est branché au poste et que le nom du port est le bon "
                + "(commande « ports » du connecteur).";
    }
}
