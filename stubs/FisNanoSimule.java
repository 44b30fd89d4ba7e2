/*
 * STAND-IN FOR THE FISCAL DEVICE (the MCF spoken to with mcf.protocole=FISNANO) — not the device,
 * and never a certification. It answers, on 127.0.0.1 and one connection at a time, the frames
 * that the connector's ProtocoleFisNano sends, with a frame code of its own:
 *   request  SOH LEN SEQ CODE DATA 05 CHK(4) ETX
 *   reply    SOH LEN SEQ CODE DATA 04 STATUS(6) 05 CHK(4) ETX, same SEQ and CODE, status 80 x 6
 * LEN is 32 plus the byte count from LEN to the 05 (cut to one byte in a reply); CHK is the 16-bit
 * sum of those same bytes, written as four nibbles each added to 0x30. A request whose checksum
 * is wrong gets a lone NAK (0x15); an error reply carries the data "E:<message>".
 * Fixed identity: NIM-ACNT FN01000001-1, IFU 00012345A. Rates A 0, B 18, C to P 0; PSVB rates A
 * to D 0. Prices are TTC: an article's taxable amount is amount x 100 / (100 + rate).
 * Signatures are 24 characters A-Z 0-9 that start with TESTFACT, unless --production.
 * Run it with the JDK's source launcher:
 *   java stubs/FisNanoSimule.java --tcp 9200 [--production]
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MCF FIS-NANO simulé, joignable en TCP. */
public final class FisNanoSimule {

    private static final int SOH = 0x01, ETX = 0x03, EOT = 0x04, ENQ = 0x05, NAK = 0x15;
    private static final String IDENTIFICATEUR = "FN01000001-1";
    private static final String IFU = "00012345A";
    private static final String GROUPES = "ABCDEFGHIJKLMNOP";
    /** Taux des groupes A à P, en pour cent. */
    private static final BigDecimal[] TAUX = new BigDecimal[GROUPES.length()];
    private static final String TAUX_PSVB = "0.0,0.0,0.0,0.0";
    private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    static {
        Arrays.fill(TAUX, BigDecimal.ZERO);
        TAUX[1] = new BigDecimal("18");
    }

    private final boolean production;
    private final LocalDateTime derniereConnexion = LocalDateTime.now();
    private final SecureRandom aleatoire = new SecureRandom();

    /** Compteurs : factures de vente, avoirs, total. */
    private int ventes, avoirs, total;
    /** Date, type, signature, nombre et montant de la dernière facture signée ; vides avant. */
    private List<String> derniere = Collections.nCopies(5, "");

    /** Facture ouverte par C0, ou {@code null}. */
    private Facture ouverte;

    private static final class Facture {
        String type, numero;
        BigDecimal[] totaux = zeros(), taxes = zeros();
        BigDecimal paye = BigDecimal.ZERO;

        BigDecimal aPayer() {
            return Arrays.stream(totaux).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    private FisNanoSimule(boolean production) {
        this.production = production;
    }

    public static void main(String[] arguments) throws IOException {
        List<String> options = List.of(arguments);
        int port = options.contains("--tcp") ? Integer.parseInt(options.get(options.indexOf("--tcp") + 1)) : 9200;
        var mcf = new FisNanoSimule(options.contains("--production"));
        try (var ecoute = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("FIS-NANO SIMULÉ (stand-in, mode " + (mcf.production ? "production" : "Test")
                    + ") : écoute sur 127.0.0.1:" + ecoute.getLocalPort() + ", IFU " + IFU + ", " + IDENTIFICATEUR);
            while (true) {
                try (Socket client = ecoute.accept()) {
                    mcf.servir(client.getInputStream(), client.getOutputStream());
                } catch (IOException rompue) {
                    // connexion perdue : la suivante est acceptée
                }
            }
        }
    }

    private void servir(InputStream entree, OutputStream sortie) throws IOException {
        for (int octet; (octet = entree.read()) >= 0;) {
            if (octet != SOH) {
                continue;
            }
            int len = entree.read();
            if (len < 32 + 4) {
                sortie.write(NAK);
                continue;
            }
            // Du LEN à l'ENQ, puis la somme et l'ETX.
            byte[] corps = new byte[len - 32];
            corps[0] = (byte) len;
            byte[] reste = entree.readNBytes(corps.length - 1 + 5);
            if (reste.length < corps.length - 1 + 5) {
                return;
            }
            System.arraycopy(reste, 0, corps, 1, corps.length - 1);
            byte[] somme = Arrays.copyOfRange(reste, corps.length - 1, corps.length + 3);
            if ((corps[corps.length - 1] & 0xff) != ENQ || (reste[reste.length - 1] & 0xff) != ETX
                    || !Arrays.equals(somme, somme(corps))) {
                System.out.println("trame refusée : NAK");
                sortie.write(NAK);
                continue;
            }
            int seq = corps[1] & 0xff, code = corps[2] & 0xff;
            String donnees = new String(corps, 3, corps.length - 4, StandardCharsets.UTF_8);
            String reponse;
            try {
                reponse = traiter(code, donnees);
            } catch (RuntimeException refus) {
                reponse = "E:" + refus.getMessage();
            }
            System.out.printf("%02X « %s » -> « %s »%n", code, donnees, reponse);
            sortie.write(reponse(seq, code, reponse.getBytes(StandardCharsets.UTF_8)));
            sortie.flush();
        }
    }

    private String traiter(int code, String donnees) {
        return switch (code) {
            case 0xC1 -> {
                ouverte = null;
                yield String.join(",", IDENTIFICATEUR, IFU, LocalDateTime.now().format(DATE),
                        String.valueOf(ventes), String.valueOf(avoirs), String.valueOf(total), String.join(",", derniere),
                        String.join(",", Arrays.stream(TAUX).map(t -> t.setScale(1).toPlainString()).toList()), TAUX_PSVB);
            }
            case 0xC2 -> IDENTIFICATEUR + "," + total + "," + derniereConnexion.format(HORODATAGE);
            case 0xC3 -> "R";
            case 0xC0 -> {
                String[] champs = donnees.split(",", -1);
                if (ouverte != null || champs.length < 7) {
                    throw new IllegalArgumentException(ouverte != null ? "facture déjà ouverte" : "entête incomplet");
                }
                ouverte = new Facture();
                ouverte.type = champs[3];
                ouverte.numero = champs[6];
                yield "R";
            }
            case 0x31 -> article(facture(), donnees);
            case 0x36 -> {
                facture();
                yield "R";
            }
            case 0x33 -> {
                Facture f = facture();
                List<String> champs = new ArrayList<>();
                champs.add(montant(f.aPayer()));
                Arrays.stream(f.totaux).map(FisNanoSimule::montant).forEach(champs::add);
                Arrays.stream(f.taxes).map(FisNanoSimule::montant).forEach(champs::add);
                champs.add("0.00");
                champs.add("0.00");
                yield String.join(",", champs);
            }
            case 0x35 -> {
                Facture f = facture();
                f.paye = f.paye.add(new BigDecimal(donnees.substring(1)));
                BigDecimal solde = f.aPayer().subtract(f.paye);
                yield solde.signum() <= 0 ? "R0" : "R" + montant(solde);
            }
            case 0x38 -> signer(facture());
            default -> throw new IllegalArgumentException(String.format("commande %02X inconnue", code));
        };
    }

    /** Article {@code nom\tTYPE,<groupe><taux>%<montant>\t<prix>*<quantité>}. */
    private static String article(Facture f, String donnees) {
        String[] parties = donnees.split("\t", -1);
        String taxation = parties.length == 3 ? parties[1].substring(parties[1].indexOf(',') + 1) : "";
        int groupe = taxation.isEmpty() ? -1 : GROUPES.indexOf(taxation.charAt(0));
        if (groupe < 0 || taxation.indexOf('%') < 0) {
            throw new IllegalArgumentException("article illisible");
        }
        BigDecimal montant = new BigDecimal(taxation.substring(taxation.indexOf('%') + 1));
        BigDecimal imposable = montant.multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(100).add(TAUX[groupe]), 2, RoundingMode.HALF_UP);
        BigDecimal taxe = montant.subtract(imposable);
        f.totaux[groupe] = f.totaux[groupe].add(montant);
        f.taxes[groupe] = f.taxes[groupe].add(taxe);
        return montant(montant) + "," + montant(imposable) + "," + montant(taxe);
    }

    /** Clôture : la facture signée devient la dernière que C1 rapporte. */
    private String signer(Facture f) {
        StringBuilder signature = new StringBuilder(production ? "" : "TESTFACT");
        while (signature.length() < 24) {
            signature.append(CARACTERES.charAt(aleatoire.nextInt(CARACTERES.length())));
        }
        boolean avoir = f.type.endsWith("A");
        int famille = avoir ? ++avoirs : ++ventes;
        total++;
        String date = LocalDateTime.now().format(DATE);
        derniere = List.of(date, f.type, signature.toString(), String.valueOf(total), montant(f.aPayer()));
        ouverte = null;
        return String.join(",", String.valueOf(famille), String.valueOf(total), f.type, date, IDENTIFICATEUR,
                montant(f.aPayer()), signature, f.numero);
    }

    private Facture facture() {
        if (ouverte == null) {
            throw new IllegalArgumentException("aucune facture ouverte");
        }
        return ouverte;
    }

    private static byte[] reponse(int seq, int code, byte[] donnees) {
        var corps = new ByteArrayOutputStream();
        corps.write((32 + donnees.length + 11) & 0xff);
        corps.write(seq);
        corps.write(code);
        corps.writeBytes(donnees);
        corps.write(EOT);
        for (int i = 0; i < 6; i++) {
            corps.write(0x80);
        }
        corps.write(ENQ);
        var trame = new ByteArrayOutputStream();
        trame.write(SOH);
        trame.writeBytes(corps.toByteArray());
        trame.writeBytes(somme(corps.toByteArray()));
        trame.write(ETX);
        return trame.toByteArray();
    }

    private static byte[] somme(byte[] corps) {
        int somme = 0;
        for (byte octet : corps) {
            somme += octet & 0xff;
        }
        byte[] chiffres = new byte[4];
        for (int i = 0; i < 4; i++) {
            chiffres[i] = (byte) (((somme >> (12 - 4 * i)) & 0xf) + 0x30);
        }
        return chiffres;
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] valeurs = new BigDecimal[GROUPES.length()];
        Arrays.fill(valeurs, BigDecimal.ZERO);
        return valeurs;
    }

    private static String montant(BigDecimal valeur) {
        return valeur.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
