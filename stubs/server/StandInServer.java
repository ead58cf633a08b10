/*
 * Stand-in for the servers the app calls, which can't be reached here: its tracking server (under
 * both names, navigacija.example and tracking-server.example), OGN's api.glideandseek.com and the
 * ADS-B feed of data-live.flightradar24.com. One HTTPS server on 127.0.0.1:443: it keeps each user's
 * latest update.php report and the chat messages in memory, serves stubs/airfield.data, and filters
 * the aircraft of stubs/ogn.data and stubs/adsb.data (read on each request) to the box asked for.
 * The app's JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store that
 * android-res.sh makes beside this server's key pair (target/truststore.p12, target/stub.p12).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Each user's latest report, by Username. */
    public static final Map<String, Map<String, String>> reports = new LinkedHashMap<>();
    /** The chat; message id N is at N - 1: Username;Message;Avatar;Name;Time. */
    public static final List<String> messages = new ArrayList<>();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 (Ctrl-C stops it)");
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        synchronized (StandInServer.class) {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/update.php":
                    reports.put(query.get("Username"), query);
                    answer = lastMessage();
                    break;
                case "/api/get_last_msg_nr.php":
                    answer = lastMessage();
                    break;
                case "/api/get_airplanes.php":
                    answer = airplanes(query);
                    break;
                case "/api/addmsg.php":
                    messages.add(String.join(";", query.get("Username"), query.get("Message"), query.get("Avatar"),
                            query.get("Name"), LocalTime.now().withNano(0).toString()));
                    answer = lastMessage();
                    break;
                case "/api/get_msg_rows.php":
                    StringBuilder rows = new StringBuilder();
                    for (int id = Math.max(1, number(query, "First")); id <= Math.min(messages.size(), number(query, "Last")); id++) {
                        rows.append('~').append(id).append(';').append(messages.get(id - 1));
                    }
                    answer = rows.toString();
                    break;
                case "/api/airfield.data":
                    answer = Files.readString(Path.of("stubs/airfield.data"));
                    break;
                case "/v2/aircraft":
                    answer = ogn(query);
                    break;
                case "/zones/fcgi/feed.js":
                    answer = adsb(query);
                    break;
                default:
                    answer = null;
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int number(Map<String, String> query, String name) {
        return (int) Double.parseDouble(query.get(name));
    }

    private static String lastMessage() {
        return messages.isEmpty() ? "last;" : "last;" + messages.size();
    }

    private static boolean inside(String lat, String lon, String north, String south, String west, String east) {
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
        return la <= Double.parseDouble(north) && la >= Double.parseDouble(south)
                && lo >= Double.parseDouble(west) && lo <= Double.parseDouble(east);
    }

    /** One ~Lat;Lon;Altitude;Bearing;Speed;Time;Name;Avatar;Username per user inside the box. */
    private static String airplanes(Map<String, String> q) {
        StringBuilder answer = new StringBuilder();
        for (Map<String, String> r : reports.values()) {
            if (!inside(r.get("Lat"), r.get("Lon"), q.get("North"), q.get("South"), q.get("West"), q.get("East"))) continue;
            answer.append('~').append(String.join(";", r.get("Lat"), r.get("Lon"), r.get("Altitude"), r.get("Bearing"),
                    r.get("Speed"), r.get("Time"), r.get("Name"), r.get("Avatar"), r.get("Username")));
        }
        return answer.toString();
    }

    /** The data file's aircraft lines, split at ';' (blank lines and # comments left out). */
    private static List<String[]> aircraft(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim().split(";"));
        }
        return lines;
    }

    /** stubs/ogn.data: lat;lon;track;altitude m;registration;speed km/h;aircraft type;seconds since seen. */
    private static String ogn(Map<String, String> q) throws IOException {
        List<String> objects = new ArrayList<>();
        for (String[] a : aircraft("stubs/ogn.data")) {
            if (!inside(a[0], a[1], q.get("a"), q.get("c"), q.get("d"), q.get("b"))) continue;
            long seen = System.currentTimeMillis() - Long.parseLong(a[7]) * 1000;
            objects.add("{\"track\":" + a[2] + ",\"alt\":" + a[3] + ",\"climb\":0,\"turn\":0,\"lat\":" + a[0]
                    + ",\"lon\":" + a[1] + ",\"id\":" + objects.size() + ",\"model\":\"\",\"reg\":\"" + a[4]
                    + "\",\"speed\":" + a[5] + ",\"seen\":" + seen + ",\"type\":" + a[6] + ",\"source\":\"ogn\"}");
        }
        return "{\"aircraft\":[" + String.join(",", objects) + "]}";
    }

    /** stubs/adsb.data: lat;lon;track;altitude ft;registration;flight;speed kt;seconds since seen. */
    private static String adsb(Map<String, String> q) throws IOException {
        String[] box = q.get("bounds").split(","); // north, south, west, east
        StringBuilder feed = new StringBuilder();
        int count = 0;
        for (String[] a : aircraft("stubs/adsb.data")) {
            if (!inside(a[0], a[1], box[0], box[1], box[2], box[3])) continue;
            long seen = System.currentTimeMillis() / 1000 - Long.parseLong(a[7]);
            feed.append(",\"a" + count + "\":[\"4B00" + count + "\"," + a[0] + "," + a[1] + "," + a[2] + "," + a[3] + ","
                    + a[6] + ",\"0000\",\"stand-in\",\"\",\"" + a[4] + "\"," + seen + ",\"\",\"\",\"" + a[5] + "\",0,0]");
            count++;
        }
        return "{\"full_count\":" + count + ",\"version\":4" + feed + "}";
    }
}
