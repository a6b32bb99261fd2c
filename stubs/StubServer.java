/*
 * Stand-in for the two servers the app calls and that can't be reached from here: the APS
 * location server (POST /APS/r) and the update server (POST /tvapp/version, then a GET of the
 * package it names). It listens on loopback; runs and tests reach it through the JVM's standard
 * proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so no URL in the code changes.
 * Its tables are access_points.csv and releases.csv beside it; it serves the files releases.csv
 * names from this folder. Start it from the project's root: java stubs/StubServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** The placeholder key that APS.java holds. */
    private static final String DES_KEY = "PLACEHOLDER_DES_KEY_24BY";
    private static final Charset GBK = Charset.forName("GBK");
    private static final Path DIR = Paths.get("stubs");

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on loopback; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/APS/r", StubServer::locate);
        server.createContext("/tvapp/version", StubServer::version);
        server.createContext("/", StubServer::download);
        server.start();
        return server;
    }

    private static void locate(HttpExchange exchange) throws IOException {
        String saps = new String(exchange.getRequestBody().readAllBytes(), GBK);
        String reply;
        try {
            String request = new String(cipher(Cipher.DECRYPT_MODE, hex(find(saps, "sreq"))), StandardCharsets.UTF_8);
            String location = position(find(request, "macs"));
            reply = "<?xml version=\"1.0\" encoding=\"GBK\" ?><saps><sres>"
                    + hex(cipher(Cipher.ENCRYPT_MODE, location.getBytes(GBK))) + "</sres></saps>";
        } catch (Exception e) {
            reply = "";
        }
        send(exchange, 200, reply.getBytes(GBK));
    }

    /** The signal-weighted mean of the known access points among "BSSID,level*" pairs. */
    static String position(String macs) throws IOException {
        double weights = 0, cenx = 0, ceny = 0, best = 0;
        String[] place = null;
        List<String[]> known = new ArrayList<>();
        Map<String, String[]> table = table("access_points.csv", 0);
        for (String pair : macs == null ? new String[0] : macs.split("\\*")) {
            String[] bssidLevel = pair.split(",");
            String[] ap = table.get(bssidLevel[0].toLowerCase());
            if (ap == null || bssidLevel.length < 2) {
                continue;
            }
            double weight = Math.max(1, 100 + Double.parseDouble(bssidLevel[1]));
            weights += weight;
            cenx += weight * Double.parseDouble(ap[1]);
            ceny += weight * Double.parseDouble(ap[2]);
            known.add(ap);
            if (weight > best) {
                best = weight;
                place = ap;
            }
        }
        if (place == null) {
            return "<?xml version=\"1.0\" ?><location><result>false</result>"
                    + "<rdesc>no known access point</rdesc></location>";
        }
        cenx /= weights;
        ceny /= weights;
        double spread = 0;
        for (String[] ap : known) {
            double dx = (Double.parseDouble(ap[1]) - cenx) * 111320 * Math.cos(Math.toRadians(ceny));
            double dy = (Double.parseDouble(ap[2]) - ceny) * 110540;
            spread = Math.max(spread, Math.hypot(dx, dy));
        }
        return String.format("<?xml version=\"1.0\" ?><location><result>true</result><cenx>%.6f</cenx>"
                + "<ceny>%.6f</ceny><radius>%.0f</radius><citycode>%s</citycode><desc>%s</desc>"
                + "<adcode>%s</adcode></location>", cenx, ceny, 30 + spread, place[3], place[5], place[4]);
    }

    private static void version(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        // the app sends its form as it is, unencoded: values are taken as they come
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = field.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String[] release = table("releases.csv", 0).get(String.valueOf(form.get("clientid")).toLowerCase());
        String reply = release == null ? "" : release[1] + ":" + release[2] + "#http://"
                + exchange.getRequestHeaders().getFirst("Host") + "/" + release[3];
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write(body);
            }
            body = gzipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, body);
    }

    private static void download(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(1);
        boolean released = table("releases.csv", 3).containsKey(file.toLowerCase());
        send(exchange, released ? 200 : 404, released ? Files.readAllBytes(DIR.resolve(file)) : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The rows of a CSV table of this folder, keyed by one column; '#' lines are comments. */
    private static Map<String, String[]> table(String name, int key) throws IOException {
        Map<String, String[]> rows = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.split(",");
                rows.put(row[key].toLowerCase(), row);
            }
        }
        return rows;
    }

    private static String find(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static byte[] cipher(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
        return cipher.doFinal(input);
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
